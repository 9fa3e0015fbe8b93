package com.dralenia.env;

import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.MappedObject;

import java.util.ArrayList;

/**
 * Server method entry: type, URLs and the script to inject, plus three parallel per-slot lists
 * (script, element name, attribute) for slots 0 = login, 1 = password and 2 = click.
 */
public class ServerMethod implements Mapable {
    
    private CommandType type;
    private String url;
    private String urlCheck;
    private String urlRedirect;
    /**
     * Starts as "" so map writes an empty script rather than null until one is set.
     */
    private String script = "";
    
    private long sessionTime = 0;
    private String cachedScript = null;
    private long cachedScriptTime = 0;
    private int level = 0;
    private long sessionExpiration = 0;
 
    private ArrayList<String> customEl = null;
    private ArrayList<String> customAttr = null;
    private ArrayList<String> customScript = null;
    
    public CommandType getType() {
        return type;
    }
    
    public void setType(CommandType type) {
        this.type = type;
    }
    
    public String getUrl() {
        return url;
    }
    
    public void setUrl(String url) {
        this.url = url;
    }
    
    public String getUrlCheck() {
        return urlCheck;
    }
    
    public void setUrlCheck(String urlCheck) {
        this.urlCheck = urlCheck;
    }
    public String getUrlRedirect() {
            return urlRedirect;
        }
        
        public void setUrlRedirect(String urlRedirect) {
            this.urlRedirect = urlRedirect;
        }
        
    public String getScript() {
        return script;
    }
    
    public void setScript(String script) {
        this.script = script;
    }
    
    public String getCachedScript() {
        return cachedScript;
    }

    public void setCachedScript(String cachedScript) {
        this.cachedScript = cachedScript;
    }
    
    public long getCachedScriptTime() {
        return cachedScriptTime;
    }
    
    public void resetCachedScriptTime() {
        // Sets the cache expiry one hour ahead: 1000 * 3600 = 3,600,000 ms, added to the current
        // time.
        cachedScriptTime = System.currentTimeMillis() + 1000 * 3600;
    }
    
    public void setCachedScriptTime(long cachedScriptTime) {
        this.cachedScriptTime = cachedScriptTime;
    }
    
    public int getLevel() {
        return level;
    }
    
    public void setLevel(int level) {
        this.level = level;
    }
    
    public long getSessionTime() {
        return sessionTime;
    }
    
    public void setSessionTime(long sessionTime) {
        this.sessionTime = sessionTime;
    }
    
    public long getSessionExpiration() {
        return sessionExpiration;
    }

    public void setSessionExpiration(long sessionExpiration) {
        this.sessionExpiration = sessionExpiration;
    }
    
    public ArrayList<String> getCustomScript() {
        return customScript;
    }
    
    public ArrayList<String> getCustomEl() {
        return customEl;
    }
    
    public ArrayList<String> getCustomAttr() {
        return customAttr;
    }

    /**
     * The lists must be created before the calls below, because setCustomScript calls back into
     * this method while customScript is null. Each call with a null name only pads one "" entry,
     * so all three lists end with three entries.
     */
    public void initCustomScript() {
        customScript = new ArrayList<String>();
        customEl = new ArrayList<String>();
        customAttr = new ArrayList<String>();
        
        setCustomScript(0, null, null);
        setCustomScript(1, null, null);
        setCustomScript(2, null, null);
    }
    
    public void setCustomScript(int id, String name, String attr) {

        if (customScript == null) {
            initCustomScript();
        }
        
        // Pads at most one entry per call. Only ids 0..2 ever write a slot, so larger ids just
        // grow the lists and return.
        if (customScript.size() < id + 1) {
            customScript.add("");
            customEl.add("");
            customAttr.add("");
        }

        // A null or empty name leaves any existing slot unchanged.
        if ( name == null || "".equals(name) ) {
            return;
        }
        
        String script = null;
        String getEl = "document.getElementById('" + name + "')";
        // Without attr, the element is looked up by id and "id" is recorded. With attr, the first
        // element whose attr equals name is used. Example: name "user", attr null, id 0 gives
        // document.getElementById('user').value='{login}';
        if ( attr != null ) {
            getEl = "document.querySelectorAll('[" + attr + "=\"" + name + "\"]')[0]";
        }
        else {
            attr = "id";
        }
        
        if (id == 0) {
            script = getEl + ".value='{login}';";
        }
        else if (id == 1) {
            script = getEl + ".value='{password}';";
        }
        else if (id == 2) {
            script = getEl + ".click();";
        }
        
        if ( script != null ) {
            customScript.set(id, script);
            customEl.set(id, name);
            customAttr.set(id, attr);
        }
    }
 
    /**
     * Concatenates the slots in id order, so fill, fill, click. Empty slots add nothing. Needs the
     * lists to exist (initCustomScript or setCustomScript first).
     */
    public void processCustomScript() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < customScript.size(); i++) {
            sb.append(customScript.get(i));
        }
        script = sb.toString();
    }
    
    /**
     * Replaces only the script list; the element and attribute lists stay as they are.
     */
    public void setCustomScript(ArrayList<String> customScript) {
            this.customScript = customScript;
        }
    
    /**
     * Only url and script are always written. Level, expiration, cached script and the custom
     * lists are not mapped.
     */
    @Override
    public void map(MappedObject mappedObject) {
        
        if ( type != null ) {            
            mappedObject.add("type", type.name());
        }
        
        mappedObject.add("url", url);
        
        if ( urlCheck != null ) {
            mappedObject.add("urlCheck", urlCheck);
        }
        
        if ( urlRedirect != null) {
            mappedObject.add("urlRedirect", urlRedirect);
        }
        mappedObject.add("script", script);
        
        // Written under "loginTime" and only when positive.
        if ( sessionTime > 0 ) {
            mappedObject.add("loginTime", sessionTime);
        }
        
    }

    @Override
    public void unmap(MappedObject mappedObject) {
        
        type = CommandType.create( mappedObject.getString("type", null) );
        url = mappedObject.getString("url", null);
        urlCheck = mappedObject.getString("urlCheck", null);
        // Unlike the other fields, urlRedirect keeps its current value when the key is absent.
        urlRedirect = mappedObject.getString("urlRedirect", urlRedirect);
        script = mappedObject.getString("script", null);
        // Defaults to -1 when the key is missing.
        sessionTime = mappedObject.getLong("sessionTime", Long.valueOf(-1L) );
    }
    
}
