package com.dralenia.env;

import com.dralenia.common.util.StringUtils;
import com.dralenia.util.CoreUtils;
import com.dralenia.util.encoding.URLDecoder;
import com.dralenia.util.encoding.URLEncoder;

import java.util.HashMap;

/**
 * URL split into the part before '?' and its query parameters. In a HashMap, a repeated name keeps
 * its last value and stringValue emits them in hash order.
 */
public final class UrlEntity {
    
    /**
     * Stays "" unless splitting on '?' yields exactly two parts.
     */
    private String prefix = "";
    private String origin;
    private HashMap<String, String> params = new HashMap<String, String>();

    private UrlEntity(){
        super();
    }

    public String getPrefix() {
        return prefix;
    }
    
    public HashMap<String, String> getParams() {
        return params;
    }
    
    public boolean containsParam(String name) {
        return params.containsKey(name);
    }
    
    public void removeParam(String name){
        params.remove(name);
    }

    public String stringValue() {

        StringBuffer sb = new StringBuffer();

        if (params != null && !params.isEmpty()) {
            for (String key : params.keySet()) {
                // Values are URL-encoded, names are written as stored.
                sb.append(sb.length() == 0 ? '?' : '&').append(key).append("=").append(URLEncoder.encode(params.get(key)));
            }
        }
        sb.insert(0, prefix.length() == 0 && sb.length() == 0 && origin != null ? origin : prefix);
        return sb.toString();
    }
    
    public static UrlEntity parse(String url) {
        
        UrlEntity out = new UrlEntity();
        out.origin = url;
        
        // Any exception is swallowed and the entity is returned as filled so far.
        try {
            
            String[] sss = StringUtils.split(url, "?");
            if ( sss.length == 2 ) {
                out.prefix = sss[0];
                
                sss = StringUtils.split(sss[1] , "&");
                for ( String entry : sss ) {
                    String name;
                    String val;
                    
                    // Only the first '=' splits: "a=b=c" gives a with "b=c". A bare "a" gets "".
                    int index = entry.indexOf("=");
                    if ( index == -1 ) {
                        name = entry;
                        val = "";
                    }
                    else {
                        name = entry.substring(0, index);
                        val = entry.substring(index + 1);
                    }
                    
                    // decoding turns '+' into spaces; restore them
                    val = URLDecoder.decode(val, "UTF-8");
                    // This also turns an encoded space into '+'.
                    val = CoreUtils.replaceAll(val, " ", "+");
                    
                    out.params.put(name, val);
                }
                
            }
            
            
        }
        catch (Exception e) {
        }

        return out;
    }
    
    /**
     * Same as parse, but the decoded value is kept as is, so '+' is not restored.
     */
    public static UrlEntity parseNew(String url) {
        
        UrlEntity out = new UrlEntity();
        out.origin = url;
        
        try {
            
            String[] sss = StringUtils.split(url, "?");
            if ( sss.length == 2 ) {
                out.prefix = sss[0];
                
                sss = StringUtils.split(sss[1] , "&");
                for ( String entry : sss ) {
                    String name;
                    String val;
                    
                    int index = entry.indexOf("=");
                    if ( index == -1 ) {
                        name = entry;
                        val = "";
                    }
                    else {
                        name = entry.substring(0, index);
                        val = entry.substring(index + 1);
                    }

                    val = URLDecoder.decode(val, "UTF-8");

                    out.params.put(name, val);
                }
                
            }
            
            
        }
        catch (Exception e) {
        }

        return out;
    }
    
}
