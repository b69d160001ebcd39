/*
 * Holds six display and map settings as plain strings with getters and setters, and does no
 * parsing or checking of its own.
 */
package br.com.allaria.movit.model;

@SuppressWarnings("unused")
public class Setup {
	private String type;
	private String map;
	private String appMap;
	/**
	 * Even settings that read as switches, such as this one, are stored as text, so callers must
	 * compare or parse the string themselves; a field that is never set stays null.
	 */
	private String showStreetView;
	private String orig;
	private String enableLGPD;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMap() {
		return map;
	}

	public void setMap(String map) {
		this.map = map;
	}

	public String getAppMap() {
		return appMap;
	}

	public void setAppMap(String appMap) {
		this.appMap = appMap;
	}

	public String getShowStreetView() {
		return showStreetView;
	}

	public void setShowStreetView(String showStreetView) {
		this.showStreetView = showStreetView;
	}

	public String getOrig() {
		return orig;
	}

	public void setOrig(String orig) {
		this.orig = orig;
	}

	public String getEnableLGPD() {
		return enableLGPD;
	}

	public void setEnableLGPD(String enableLGPD) {
		this.enableLGPD = enableLGPD;
	}
}
