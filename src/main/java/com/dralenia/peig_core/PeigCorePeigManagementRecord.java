/*
 * Holds a name, type and colour, writes them to a MappedObject in map and reads them back in
 * unmap, and lets doPeigIdUpdate overlay the non-null values of a PeigCorePeigId.
 */
package com.dralenia.peig_core;

import com.dralenia.env.Color;
import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.MappedObject;

import java.io.Serializable;

public class PeigCorePeigManagementRecord implements Serializable, Mapable {

	public static final long serialVersionUID = 4693384152749567645L;

	private String peigName = null;
	private String peigType = null;
	private Color peigColor = null;

	public void map(MappedObject mo) {
		mo.add("peigName", peigName);
		mo.add("peigType", peigType);
		// The colour is written as its RGB integer, or null when unset, which matches how unmap
		// rebuilds it.
		mo.add("peigColor", peigColor==null ? null : peigColor.getRGB());
	}

	public void unmap(MappedObject mo) {
		peigName = mo.getString("peigName", peigName);
		peigType = mo.getString("peigType", peigType);
		// A null result clears the colour instead of building a Color.
		Integer rgb = mo.getInt("peigColor", peigColor==null ? null : peigColor.getRGB());
		peigColor = rgb==null ? null : new Color(rgb);
	}

	public void setPeigName(String peigName) {
		this.peigName = peigName;
	}

	public String getPeigName() {
		return peigName;
	}

	public void setPeigColor(Color peigColor) {
		this.peigColor = peigColor;
	}

	public Color getPeigColor() {
		return peigColor;
	}

	/**
	 * Only non-null pcpi values overwrite fields, so a partial id keeps the rest; a null pcpi
	 * changes nothing, and this is returned either way.
	 */
	PeigCorePeigManagementRecord doPeigIdUpdate(PeigCorePeigId pcpi) {
		if (pcpi == null) return this;

		if (pcpi.getPeigColor() != null) setPeigColor(pcpi.getPeigColor());
		if (pcpi.getPeigName() != null) setPeigName(pcpi.getPeigName());
		if (pcpi.getPeigType() != null) setPeigType(pcpi.getPeigType());

		return this;
	}

	public void setPeigType(String peigType) {
		this.peigType = peigType;
	}

	public String getPeigType() {
		return peigType;
	}
}
