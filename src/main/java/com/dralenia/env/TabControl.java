package com.dralenia.env;

import com.dralenia.common.log.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tabs keyed by a counter that only grows, so keys are never reused. LinkedHashMap insertion order
 * drives next, previous and last selection. Key "0" is never created (the counter is incremented
 * first), so getCurrent is null until a tab is added.
 */
public class TabControl {    
    private String currentTabKey = "0";   
    LinkedHashMap<String, Tab> tabs = new LinkedHashMap<String, Tab>();    
    private int tabIndex = 0;
    
    private WebGuiPrototype webGui;

    
    public TabControl(WebGuiPrototype webGui) {
        super();
        this.webGui = webGui;
    }
    
    public WebGuiPrototype getWebGui() {
        return webGui;
    }
    public void setWebGui(WebGuiPrototype webGui) {
        this.webGui = webGui;
    }

    public LinkedHashMap<String, Tab> getTabs() {
        return tabs;
    }

    public Tab getTab(String key) {
        return tabs.get(key);
    }
    
    public String getCurrentTab() {
        return currentTabKey;
    }
    
    public Tab getCurrent() {
        return tabs.get(currentTabKey);
    }
    
    public String getLastUrl() {
        if ( getCurrent() == null ) {
            return null;
        }
        
        return getCurrent().getUrl();
    }
    
    public Tab addTab() {
        return addTab(null);
    }

    
    /**
     * Like addTab, but flagged shadow. The url doubles as title and is unconfirmed, so it is not
     * reported to the web GUI history.
     */
    public synchronized Tab addShadowTab(String url) {
            ++tabIndex;
            Tab tb = new Tab();
            tb.setTabControl(this);
            tb.setIndex("" + tabIndex);
            tabs.put("" + tabIndex, tb);
            
            currentTabKey = "" + tabIndex;
            
            if (url != null) {
                tb.addHistory(url, url, false);
            }
            
            tb.setShadow(true);
                    
            return tb;
        }
    
    /**
     * The new tab always becomes current.
     */
    public synchronized Tab addTab(String url) {
        ++tabIndex;
        Tab tb = new Tab();
        tb.setTabControl(this);
        tb.setIndex("" + tabIndex);
        tabs.put("" + tabIndex, tb);
        
        currentTabKey = "" + tabIndex;
        
        if (url != null) {
            tb.addHistory(url, url, false);
        }
                
        return tb;
    }    
    
    public Tab selectTab(String key) {
        Tab tab = getTab(key);
        
        // Falls back to the first tab in order. With no tabs, tab stays null and getIndex throws.
        if ( tab == null ) {
            Log.d("TabControl", "Selected non existing tab!");
            
            // fall back to the first tab
            for ( Map.Entry<String, Tab> e : tabs.entrySet() ) {
                tab = e.getValue();
                break;
            }
        }
        currentTabKey = tab.getIndex();
        return tab;
    }
    
    /**
     * currentTabKey is not changed, so closing the current tab leaves getCurrent null unless the
     * map was emptied, in which case a fresh tab is added and made current.
     */
    public Tab closeTab(String key) {
        Tab tb = tabs.remove(key);
        if ( count() == 0 ) {
            addTab();
        }
        return tb;
    }
    
    public int count() {
        return tabs.size();
    }
    
    public boolean isCurrent(Tab tab) {
        return currentTabKey.equals(tab.getIndex());
    }
    
    /**
     * Requires a current tab; getCurrent returning null throws here and in getNextUrl.
     */
    public String getPreviousUrl() {
        return getCurrent().getPreviousUrl();
    }
    
    public String getNextUrl() {
        return getCurrent().getNextUrl();
    }
    
    public boolean canGoBack() {
        if ( getCurrent() == null ) {
            return false;
        }
        return getCurrent().canGoBack();
    }

    public boolean canGoForward() {
        if ( getCurrent() == null ) {
            return false;
        }
        return getNextUrl() != null;
    }

    /**
     * Picks the last inserted tab; with no tabs, tb is null and getIndex throws.
     */
    public void selectLastTab() {
        Tab tb = null;
        for ( Map.Entry<String, Tab> e : tabs.entrySet() ) {
            tb = e.getValue();
        }
        selectTab( tb.getIndex() );
    }

    /**
     * Only returns a key; the selection is not changed. Example: tabs 1, 3, 4 with current 4 gives
     * "1". An unknown current or no tabs returns current.
     */
    public String nextTab() {
        String current = getCurrentTab();
        String last = null;
        String first = null;
        
        boolean isNext = false;
        for ( Map.Entry<String, Tab> e : tabs.entrySet() ) {
            last = e.getValue().getIndex();

            if ( first == null ) {
                first = last;
            }
            
            if ( isNext ) {
                return last;
            }
            
            if ( last.equals(current) ) {
                isNext = true;
            }
        }
        
        // current is the last tab: wrap around to the first one
        if ( last != null ) {
            if ( last.equals(current) ) {
                return first; 
            }
        }
        
        return current;
    }

    /**
     * Example: tabs 1, 3, 4 with current 1 wraps to "4". With a single tab, that tab is returned.
     */
    public String previousTab() {
        String current = getCurrentTab();
        

        String last = null;
        String first = null;
        String last_pr = null;
        
        for ( Map.Entry<String, Tab> e : tabs.entrySet() ) {
            last = e.getValue().getIndex();
            
            if ( first == null ) {
                    first = last;
            }
            if ( last.equals(current) && last.equals(first) == false ) {                
                return last_pr;
            } 
            last_pr = last;
        }
        
        // current is the first tab: wrap around to the last one
        if ( last_pr != null ) {
            if ( first.equals(current) ) {
                return last_pr; 
            }
        }
        
        return current;
    }

    public Tab findByScrenType(PeigCommand type) {
        // A null type never matches, even though tabs default to a null screenType.
        if ( type == null ) {
            return null;
        }
        for ( Map.Entry<String, Tab> e : tabs.entrySet() ) {
            Tab tb = e.getValue();
            if (  tb.getScreenType() == type ) {
                return tb;
            }
        }
        return null;
    }
    


}
