/*
 * Value object holding a session's id, url, title and active flag, which writes itself into a
 * MappedObject and reads itself back using the same four string keys both ways.
 */
package com.dralenia.peig.persistence;

import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.MappedObject;

public final class SessionVO implements Mapable
{
	public SessionVO()
	{
	}
	
	/**
	 * Leaves the active flag at its false default.
	 */
	public SessionVO(String id, String url, String title)
	{
		mId = id;
		mUrl = url;
		mTitle = title;
	}
	
	public SessionVO(String id, String url, String title, boolean active)
	{
		mId = id;
		mUrl = url;
		mTitle = title;
		mActive = active;
	}
	
	@Override
	public void map(MappedObject mappedObject)
	{
		mappedObject.add(KEY_ID, mId);
		mappedObject.add(KEY_URL, mUrl);
		// A null title is left out of the mapped data rather than written.
		if (mTitle != null)
		{
			mappedObject.add(KEY_TITLE, mTitle);
		}
		mappedObject.add(KEY_ACTIVE, mActive);
	}
	
	@Override
	public void unmap(MappedObject mappedObject)
	{
		mId = mappedObject.getString(KEY_ID);
		mUrl = mappedObject.getString(KEY_URL);
		// The defaults make a title or active flag that is absent from the data read back as null
		// and false.
		mTitle = mappedObject.getString(KEY_TITLE, null);
		mActive = mappedObject.getBoolean(KEY_ACTIVE, false);
	}
	
	public String getId()
	{
		return mId;
	}
	
	public String getUrl()
	{
		return mUrl;
	}

	public String getTitle()
	{
		return mTitle;
	}
	
	public boolean isActive()
	{
		return mActive;
	}
	
	private String mId;
	private String mUrl;
	private String mTitle;
	private boolean mActive = false;
	private static final String KEY_ID = "id";
	private static final String KEY_URL = "url";
	private static final String KEY_TITLE = "title";
	private static final String KEY_ACTIVE = "active";
}
