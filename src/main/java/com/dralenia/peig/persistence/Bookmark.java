package com.dralenia.peig.persistence;

import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.MappedObject;

import java.util.UUID;

/**
 * A starred page or a history entry of the built-in browser. The id is made when the entry is
 * created and names it in the GUI's remove links; count is how many times a history entry was
 * visited. Null values are left out of the mapping and read back as null.
 */
public class Bookmark implements Mapable {

	private static final String KEY_ID = "id";
	private static final String KEY_URL = "url";
	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_IMAGE = "image";
	private static final String KEY_COUNT = "count";

	private String id = UUID.randomUUID().toString();
	private String url;
	private String description;
	/** Base64 of a PNG icon, or null. */
	private String image;
	private int count = 1;

	public Bookmark() {
	}

	Bookmark(String url, String description) {
		this.url = url;
		this.description = description;
	}

	@Override
	public void map(MappedObject mappedObject) {
		mappedObject.add(KEY_ID, id);
		if (url != null) {
			mappedObject.add(KEY_URL, url);
		}
		if (description != null) {
			mappedObject.add(KEY_DESCRIPTION, description);
		}
		if (image != null) {
			mappedObject.add(KEY_IMAGE, image);
		}
		mappedObject.add(KEY_COUNT, count);
	}

	@Override
	public void unmap(MappedObject mappedObject) {
		id = mappedObject.getString(KEY_ID);
		url = mappedObject.getString(KEY_URL, null);
		description = mappedObject.getString(KEY_DESCRIPTION, null);
		image = mappedObject.getString(KEY_IMAGE, null);
		count = mappedObject.getInt(KEY_COUNT, 1);
	}

	public String getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public int getCount() {
		return count;
	}

	void visited() {
		count++;
	}
}
