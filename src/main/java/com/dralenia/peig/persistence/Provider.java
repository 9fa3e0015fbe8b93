package com.dralenia.peig.persistence;

/**
 * A workspace application that the browser control of the server offers: shown as an icon on
 * the home screen and in the search suggestions. The key is the server command's name, the name
 * its display name, and the scope the service provider id whose browser variables it uses.
 */
public class Provider {

	private String name;
	private String key;
	private String url;
	/** Base64 of a PNG icon, or null. */
	private String image;
	private String scope;
	private String description;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	/**
	 * Null: the server commands carry no description, and the search skips a null one.
	 */
	public String getDescription() {
		return description;
	}
}
