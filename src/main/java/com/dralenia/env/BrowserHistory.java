/*
 * Plain record of one visited page: URL, title, vertical offset and icon, plus a confirmation flag
 * that starts true. toString yields just the URL, which may be null.
 */
package com.dralenia.env;

public class BrowserHistory {
	private String url;
	private String title;
	/**
	 * Boxed, so an unset offset stays null rather than 0.
	 */
	private Integer yOffset;
	private String icon;
	private boolean confimred = true; // for unknown sites 
	
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public Integer getyOffset() {
		return yOffset;
	}
	public void setyOffset(Integer yOffset) {
		this.yOffset = yOffset;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}

        public boolean isConfimred() {
            return confimred;
        }

        public void setConfimred(boolean confimred) {
            this.confimred = confimred;
        }
        
	@Override
	public String toString() {
		return url;
	}
}
