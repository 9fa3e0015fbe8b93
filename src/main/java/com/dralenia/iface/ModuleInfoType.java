package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

/**
 * Four optional string properties.
 */
public class ModuleInfoType {

	protected String technologyName;
	protected String moduleName;
	protected String moduleVersion;
	protected String moduleStatus;

	/**
	 * Gets the value of the technologyName property.
	 * 
	 */
	public String getTechnologyName() {
		return technologyName;
	}

	/**
	 * Sets the value of the technologyName property.
	 * 
	 */
	public void setTechnologyName(String value) {
		this.technologyName = value;
	}

	/**
	 * Gets the value of the moduleName property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getModuleName() {
		return moduleName;
	}

	/**
	 * Sets the value of the moduleName property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setModuleName(String value) {
		this.moduleName = value;
	}

	/**
	 * Gets the value of the moduleVersion property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getModuleVersion() {
		return moduleVersion;
	}

	/**
	 * Sets the value of the moduleVersion property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setModuleVersion(String value) {
		this.moduleVersion = value;
	}

	/**
	 * moduleStatus is written and read the same way as the other three fields.
	 */
	public String getModuleStatus() {
		return moduleStatus;
	}

	public void setModuleStatus(String moduleStatus) {
		this.moduleStatus = moduleStatus;
	}

	/**
	 * Emits only non-null fields, in the order technologyName, moduleName, moduleVersion,
	 * moduleStatus. An instance with all fields null serializes to an element with no children.
	 */
	public SOAPElement serialize (String rootTagName) {
		SOAPElement rootTag = new SOAPElement(rootTagName);
		if (technologyName != null)
			rootTag.addChild(new SOAPElement("technologyName", technologyName));
		if (moduleName != null)
			rootTag.addChild(new SOAPElement("moduleName", moduleName));
		if (moduleVersion != null)
			rootTag.addChild(new SOAPElement("moduleVersion", moduleVersion));
		if (moduleStatus != null)
			rootTag.addChild(new SOAPElement("moduleStatus", moduleStatus));
		return rootTag;
	}
	
	/**
	 * Reads every child as text. A missing child leaves its field as it was, so a fresh instance
	 * keeps null there. Null or empty input returns at once.
	 */
	public void deserialize (SOAPElement rootTag) {
		if (rootTag == null)
			return;
		if (rootTag.isEmpty())
			return;
		if (rootTag.getElementTextValue("technologyName") != null)
			technologyName = rootTag.getElementTextValue("technologyName");
		if (rootTag.getElementTextValue("moduleName") != null)
			moduleName = rootTag.getElementTextValue("moduleName");
		if (rootTag.getElementTextValue("moduleVersion") != null)
			moduleVersion = rootTag.getElementTextValue("moduleVersion");
		if (rootTag.getElementTextValue("moduleStatus") != null)
			moduleStatus = rootTag.getElementTextValue("moduleStatus");
	}

}
