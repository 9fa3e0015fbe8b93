/*
 * Serializable, mappable record of one browser control: value, id, URL, a char-array shortcut id
 * and an index within search results. map and unmap write and read the same five keys. The char
 * array is converted through strings on the way out and back.
 */
package com.dralenia.env;

import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.MapingUtils;
import com.dralenia.mapping.MappedObject;
import com.dralenia.tools.Arrays;

import java.io.Serializable;

/**
 * BrowserControlSet
 * 
 */
public class BrowserControlSet implements Serializable, Mapable{

	private static final long serialVersionUID = 1729919294753469085L;
	private String bcValue;
	private String bcId;
	private String bcUrl;
	// for page shortcut
	private char[] bcSpid = null;
	// index in search result to make unique
	private int index = 0; 
	
	/**
	 * Leaves every field at its default: null strings, a null bcSpid and index 0.
	 */
	public BrowserControlSet(){}
	
	/**
	 * Goes through the setters, which for these three fields only assign.
	 */
	public BrowserControlSet(String bcValue, String bcId, String bcUrl) {
		super();
		setBcValue(bcValue);
		setBcId(bcId);
		setBcUrl(bcUrl);
	}

        @Override
        public void map(MappedObject cfg) {
                cfg.add("bcValue", bcValue);
                cfg.add("bcId", bcId );
                cfg.add("bcUrl", bcUrl);
                cfg.add("bcSpid", MapingUtils.asString(bcSpid) );
                cfg.add("index", index );
        }
        
        /**
         * Each key falls back to the current field value when absent, so unmapping a partial
         * object keeps the data already there. bcSpid is turned into a string to serve as that
         * default, then back into an array.
         */
        @Override
        public void unmap(MappedObject mappedObject) {
            bcValue = mappedObject.getString("bcValue", bcValue);
            bcId = mappedObject.getString("bcId", bcId);
            bcUrl = mappedObject.getString("bcUrl", bcUrl);
            bcSpid = MapingUtils.asCharArray(mappedObject.getString("bcSpid", MapingUtils.asString(bcSpid)));
            index = mappedObject.getInt("index", index);                
        }
	
	public String getBcValue() {
		return bcValue;
	}
	public void setBcValue(String bcValue) {
		this.bcValue = bcValue;
	}
	public String getBcId() {
		return bcId;
	}
	public void setBcId(String bcId) {
		this.bcId = bcId;
	}
	public String getBcUrl() {
		return bcUrl;
	}
	public void setBcUrl(String bcUrl) {
		this.bcUrl = bcUrl;
	}
	/**
	 * Returns the internal array, so a caller's changes reach this object, whereas setBcSpid
	 * stores a copy.
	 */
	public char[]  getBcSpid() {
		return bcSpid;
	}
	public void setBcSpid(char[] p) {
		this.bcSpid = Arrays.clone(p);
	}

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }
        
	/**
	 * Prints only the length of bcValue and leaves out bcSpid and index.
	 */
	@Override
	public String toString() {
            StringBuilder ret = new StringBuilder();
            if (bcValue != null) {
                ret.append("BrowserControlSet [bcValue(length)=").append(bcValue.length());
            } else {
                ret.append("BrowserControlSet [bcValue=null");
            }
            ret.append(", bcId=").append(bcId).append(", bcUrl=").append(bcUrl).append("]");
            return ret.toString();
	}
}
