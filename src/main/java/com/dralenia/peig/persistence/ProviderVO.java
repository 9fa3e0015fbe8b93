package com.dralenia.peig.persistence;

/**
 * The service provider that an engine dialog names: the service's name, the provider's name and
 * address, the path of its icon and its security level (0 until the engine tells one).
 */
public class ProviderVO {

	private String name;
	private String providerName;
	private String providerUrl;
	private String image;
	private int securityLevel;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProviderName() {
		return providerName;
	}

	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	public void setProviderUrl(String providerUrl) {
		this.providerUrl = providerUrl;
	}

	/**
	 * Path of the icon file, or null.
	 */
	public String getImage() {
		return image;
	}

	public int getSecurityLevel() {
		return securityLevel;
	}
}
