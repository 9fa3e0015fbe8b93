package com.dralenia.env;

/**
 * What the WebView does with a URL that the GUI has processed: the action and the URL to load.
 */
public class WebGuiAction {

    private WebGuiActionType actionType;
    private String url;
    private String xUrl;

    public WebGuiActionType getActionType() {
        return actionType;
    }

    public void setActionType(WebGuiActionType actionType) {
        this.actionType = actionType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setXUrl(String xUrl) {
        this.xUrl = xUrl;
    }
}
