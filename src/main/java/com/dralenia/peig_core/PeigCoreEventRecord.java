/*
 * Holds one event as an id, an optional SPID, a timestamp, an index, a type and a confirmed flag.
 * map writes these into a MappedObject under fixed keys, and unmap reads them back, passing each
 * field's current value as the default. The type travels as the enum's string value, not its
 * constant name, and is turned back into a constant by the nested enum's create.
 */
package com.dralenia.peig_core;

import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.MapingUtils;
import com.dralenia.mapping.MappedObject;

import java.io.Serializable;

public class PeigCoreEventRecord implements Serializable, Mapable {
	
	
	/** serial version UID */
	private static final long serialVersionUID = -7384546614073599361L;
	
	private char[] id;
	
	private char[] spid;
	
	private long timeStamp = Long.MIN_VALUE;
	
	private int index = 0;
	
	private PeigCoreEventType type = PeigCoreEventType.PEIG_EVENT_TYPE_UNKNOWN; 
	
	private boolean confirmed = false;
	
	/**
	 * The constructor stores the given id array by reference and does not set spid, which stays
	 * null until setSpid or unmap assigns it.
	 */
	public PeigCoreEventRecord(char[] eventId, long timeStampLong, PeigCoreEventType type,int indexInt) {
		this.id = eventId;
		this.timeStamp = timeStampLong;
		this.type = type;
		this.index = indexInt;
		confirmed = false;
	}

	@Override
	public void map(MappedObject o) {
	    o.add("id",MapingUtils.asString(this.id));
	    o.add("spid",MapingUtils.asString(this.spid));
	    o.add("timeStamp",this.timeStamp);
        o.add("index",this.index);
        // The type is written as its value string, such as "LF_SYNC", because that is the form
        // create matches in unmap.
        o.add("type",this.type.getValue());
        o.add("confirmed",this.confirmed);
	}

	@Override
	public void unmap(MappedObject o) {
	    this.id = MapingUtils.asCharArray(o.getString("id",MapingUtils.asString(this.id)));
	    this.spid = MapingUtils.asCharArray(o.getString("spid",MapingUtils.asString(this.spid))); 
	    this.timeStamp = o.getLong("timeStamp", this.timeStamp);
	    this.index = o.getInt("index", this.index);
	    // Unlike the other fields, the default here is UNKNOWN's value rather than the current
	    // type, so an unmap with no "type" key resets the type to PEIG_EVENT_TYPE_UNKNOWN.
	    this.type = PeigCoreEventType.create(o.getString("type", PeigCoreEventType.PEIG_EVENT_TYPE_UNKNOWN.getValue()));
	    this.confirmed = o.getBoolean("confirmed", this.confirmed);
	}

	/**
	 * Returns the internal array itself, so changes the caller makes to it show up in this record.
	 */
	public char[] getId() {
		return id;
	}

	public char[] getSpid() {
		return spid;
	}

	public void setSpid(char[] spid) {
		this.spid = spid;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public int getIndex() {
		return index;
	}

	public PeigCoreEventType getType() {
		return type;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}

	public static enum PeigCoreEventType{
		
		PEIG_EVENT_TYPE_UNKNOWN ("UNKNOWN"),
		PEIG_EVENT_TYPE_AIM_DELETE("AIM_DELETE"),
		
		PEIG_EVENT_TYPE_LF_SYNC("LF_SYNC"),
		PEIG_EVENT_TYPE_PEIG_REFRESH_SYNC("PEIG_REFRESH_SYNC"),	
		
		PEIG_EVENT_TYPE_BROWSER_CONTROL_SYNC("BROWSER_CONTROL_SYNC"),
		
		PEIG_EVENT_TYPE_BROWSER_VARIABLE_SYNC("BROWSER_VARIABLE_SYNC"),
		
		PEIG_EVENT_TYPE_BROWSER_CSS_SYNC("BROWSER_CSS_SYNC"),
		PEIG_EVENT_TYPE_REDUNDANT_HOMEAIM_SYNC("PEIG_REDUNDANT_HOMEAIM_SYNC");
			
		private String value;
		
		private PeigCoreEventType(String value) {
			this.value = value;
		}
		
		/**
		 * Private but still reachable from the enclosing record class, which uses it in map and
		 * unmap.
		 */
		private String getValue() {
			return value;
		}
		
		/**
		 * Matches against each constant's value string, ignoring case, and falls back to UNKNOWN
		 * for null or unmatched input. For example, "lf_sync" gives PEIG_EVENT_TYPE_LF_SYNC, but
		 * "REDUNDANT_HOMEAIM_SYNC" gives UNKNOWN because that constant's value is
		 * "PEIG_REDUNDANT_HOMEAIM_SYNC".
		 */
		private static PeigCoreEventType create(String value) {
			if (value != null) {
				PeigCoreEventType[] enumValues = values();
				for (PeigCoreEventType enumValue : enumValues) {
					if (value.equalsIgnoreCase(enumValue.getValue())) {
						return enumValue;
					}
				}
			}
			return PEIG_EVENT_TYPE_UNKNOWN;
		}
		
	}
			

}
