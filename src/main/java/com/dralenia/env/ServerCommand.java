/*
 * Describes one server command (URL, methods, variables, security, certificate, icon, groups) and
 * converts it to and from a MappedObject. getType and getName normalize what is stored: a null
 * type reads as BROWSER, and a USER command reports its type name instead of its own name. Because
 * ServerCommands.insertOrUpdate matches commands by getName, every USER command matches every
 * other. spid is not part of map or unmap, so it is lost when a command is saved and loaded.
 */
package com.dralenia.env;

import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.MappedObject;

import java.util.List;

/**
 * Command in server vocabulary
 */
public class ServerCommand implements Mapable {
	/**
	 * BROWSER until setType or unmap replaces it.
	 */
	private ControlType type = ControlType.BROWSER;
	private String name;
	private String displayName;
	private List<String> groups;
	private String url;
	private ServerMethods methods;
	private ServerVars variables;
	private int security;
	private String certificate;
	private String icon;
	private int version;
	private String spid;
	private boolean disabled = false;

	public String getSpid() {
		return spid;
	}

	public void setSpid(String spid) {
		this.spid = spid;
	}

	public String getName() {
		// For a USER command the name is the constant "USER", so the stored name is ignored,
		// including when ServerCommands matches commands.
		if (type == ControlType.USER) {
			return type.name();
		}
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public ControlType getType() {
		// A type cleared by setType(null) or by unmap still reads as BROWSER.
		if (type == null) {
			return ControlType.BROWSER;
		}
		return type;
	}

	public void setType(ControlType type) {
		this.type = type;
	}

	public List<String> getGroups() {
		return this.groups;
	}

	public void setGroups(List<String> groups) {
		this.groups = groups;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public ServerMethods getMethods() {
		return methods;
	}

	public void setMethods(ServerMethods methods) {
		this.methods = methods;
	}

	public ServerVars getVariables() {
		return variables;
	}

	public void setVariables(ServerVars variables) {
		this.variables = variables;
	}

	public int getSecurity() {
		return security;
	}

	public void setSecurity(int security) {
		this.security = security;
	}

	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	@Override
	public void map(MappedObject obj) {
		obj.add("name", name);
		obj.add("displayName", displayName);
		// The type is written by its enum name and only when set, so a null type leaves the key
		// absent.
		if (type != null) {
			obj.add("type", type.name());
		}
		obj.add("groups", groups);
		obj.add("url", url);
		obj.add("methods", methods);
		obj.add("variables", variables);
		obj.add("security", security);
		obj.add("certificate", certificate);
		obj.add("icon", icon);
		obj.add("version", version);
		obj.add("disabled", disabled);
	}

	@Override
	public void unmap(MappedObject obj) {
		// Each missing key falls back to null, 0 or false; the type is rebuilt from its stored
		// name through ControlType.create, and spid keeps whatever value it held before.
		name = obj.getString("name", null);
		displayName = obj.getString("displayName", null);
		type = ControlType.create(obj.getString("type", null));
		groups =  obj.getList("groups", String.class, null);
		url =  obj.getString("url", null);
		security =  obj.getInt("security", 0);
		methods =  obj.getObject("methods", ServerMethods.class, null);
		variables =  obj.getObject("variables", ServerVars.class, null);
		certificate =  obj.getString("certificate", null);
		icon =  obj.getString("icon", null);
		version =  obj.getInt("version", 0);
		disabled =  obj.getBoolean("disabled", false);
	}

}
