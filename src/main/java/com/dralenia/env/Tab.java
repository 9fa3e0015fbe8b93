package com.dralenia.env;

import com.dralenia.common.log.Log;
import com.dralenia.common.util.StringUtils;

import java.util.ArrayList;

/**
 * One browser tab with its own history. historyIndex points at the current entry, and -1 means
 * before the first entry.
 */
public class Tab {
    private volatile Object browser;
    private String index;
    private TabControl tabControl;
    private boolean shadow = false;
    private PeigCommand screenType = null;
    
    private ArrayList<BrowserHistory> history = new ArrayList<BrowserHistory>();
    private int historyIndex = 0;
    
    
    public String getIndex() {
        return index;
    }
    public void setIndex(String index) {
        this.index = index;
    }
    
    public boolean isShadow() {
        return shadow;
    }
    public void setShadow(boolean shadow) {
        this.shadow = shadow;
    }
    
    public BrowserHistory getCurrent() {
        // historyIndex reaches -1 after going back past the first entry.
        if ( history.isEmpty() || historyIndex < 0 ) {
            return null;
        }
        return history.get(historyIndex);
    }
    
    public String getUrl() {
        if ( getCurrent() == null ) {
            return null;
        }
                
        return getCurrent().getUrl();
    }
    
    public String getTitle() {
        // Settings and downloads screens report a fixed title regardless of history.
        if ( screenType == PeigCommand.SETTINGS ) {
            return "Settings";
        }
        if ( screenType == PeigCommand.DOWNLOADS ) {
            return "Downloads";
        }
        
        if ( getCurrent() == null ) {
            return null;
        }
        
        return getCurrent().getTitle();
    }
    
    public String getIcon() {
        if ( getCurrent() == null ) {
            return null;
        }
        
        return getCurrent().getIcon();
    }
    
    public Object getBrowser() {
        return browser;
    }
    
    public void setBrowser(Object browser) {
        this.browser = browser;
    }
    
    public TabControl getTabControl() {
        return tabControl;
    }
    public void setTabControl(TabControl tabControl) {
        this.tabControl = tabControl;
    }
    
    
    public PeigCommand getScreenType() {
        return screenType;
    }
    
    public void setScreenType(PeigCommand screenType) {
        this.screenType = screenType;
    }
    
    
    public boolean addHistory(String title, String url, boolean confirmed) {
        // Passes "" as requestUrl, so a matched entry's icon is overwritten with "".
        return addHistory( title, url, "", confirmed);
        
        
    }
    /**
     * requestUrl is stored as the entry's icon. Returns false for null, empty or "http(s)://peig"
     * urls. Returns true when an entry is appended or reused. For the current url, returns whether
     * title or icon changed.
     */
    public boolean addHistory(String title, String url, String requestUrl, boolean confirmed) {        
        Log.d("Tab", "addHistory, " + title + " / " + url);
        BrowserHistory bh = null;
        boolean out = false;
        int size;
        
        if ( title == null ) {
            // Keeps the title non-null for the string calls below.
            title = "Loading...";
        }
        
        if ( url == null ) {
            return false;
        }
        
        if ( "".equals(url) ) {
            return false;
        }

        if ( url.startsWith("https://peig") ) {
            return false;
        }
        if ( url.startsWith("http://peig") ) {
            return false;
        }
        
        title = StringUtils.replace( StringUtils.replace( title, "https://", ""), "http://", "");
        
        String urlBase = null;
        if (url != null && StringUtils.contains(url, "#") ) {
            urlBase = StringUtils.split(url, "#")[0];
        }
        
        if ( title.endsWith("/")) {
            title = title.substring(0, title.length() - 1);
        }
        
        // Confirmed loads are reported to the web GUI history even when they only update the
        // current entry.
        if (tabControl != null && confirmed) {
            tabControl.getWebGui().addBrowserHistory(index, url, title);
        }
        
        if (url != null) {
            if ( getUrl() != null && ( getUrl().equals(url) || getUrl().equals(urlBase) ) ) {
                // same page (possibly differing only by the fragment): update the current entry
                BrowserHistory h = getCurrent();
                
                // A null requestUrl always counts as a change.
                if ( title == null || !title.equals(h.getTitle()) || requestUrl == null || !requestUrl.equals(h.getIcon()) ) {
                    out = true;
                }
                
                h.setUrl(url);
                h.setTitle(title);
                h.setIcon(requestUrl);
                // a late title of a finished page keeps it confirmed
                h.setConfimred(h.isConfimred() || confirmed);
                return out;
            }
            else {
                
                // update title and icon of existing entries with the same url
                for ( BrowserHistory h : history ) {
                    // Stored urls are never null, since a null url returns early.
                    if ( h.getUrl().equals(url) ) {
                        h.setTitle(title);
                        
                        if ( requestUrl != null ) {
                            h.setIcon(requestUrl);
                        }
                    }
                }
                
                size = history.size();
                // A new page after going back drops the forward entries. Example: size 5, index 1
                // keeps 2 entries. Index -1 empties the list.
                if ( historyIndex < size - 1 ) {
                    history = new ArrayList<BrowserHistory>(history.subList(0, historyIndex + 1));
                    size = history.size();
                }
                // An unconfirmed last entry is overwritten instead of appending, so provisional
                // loads do not pile up.
                if ( size > 0 && !history.get(size - 1).isConfimred() ) {
                    bh = history.get(size - 1);
                }
                
                if ( bh == null ) {
                    bh = new BrowserHistory();
                    history.add(bh);
                    historyIndex = history.size() - 1;
                }
                
                bh.setUrl(url);
                bh.setTitle(title);
                if ( requestUrl != null ) {
                    bh.setIcon(requestUrl);
                }
                bh.setConfimred(confirmed);
            }
        }
        return true;
    }
    
    public void switchPreviousHistory() {
        
        if ( screenType != null ) {
            screenType = null;
        }
        
        // May go to -1, where getCurrent returns null. Leaving a settings or downloads screen also
        // clears screenType.
        --historyIndex;
            if ( historyIndex < -1) {
            historyIndex = -1;
        }
            
    }
    
    public void switchNextHistory() {
        ++historyIndex;
        // On an empty history this clamps to -1.
        if ( historyIndex >= history.size() ) {
            historyIndex = history.size() - 1;
        }
    }
    
    public boolean canGoBack() {
        // Index 0 is the first entry, so there is only something to go back to above it.
        return historyIndex > 0;
    }
    
    public String getPreviousUrl() {
        if ( history.isEmpty() || historyIndex <= 0 ) {
            return null;
        }
        return history.get(historyIndex-1).getUrl();
    }
    
    public String getNextUrl() {
        if ( history.isEmpty() ) {
            return null;
        }
                
        if ( historyIndex >= history.size() - 1) {
            return null;
        }
        return history.get(historyIndex+1).getUrl();
    }
    
    public void clear() {
        // Only the entries are dropped; historyIndex is left unchanged until the next addHistory.
        history = new ArrayList<BrowserHistory>();
    }

}
