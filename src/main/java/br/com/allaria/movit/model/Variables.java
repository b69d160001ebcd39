/*
 * Carries per-vehicle display settings, four on/off flags, five text values and one int, each with
 * a plain getter and setter and no checks.
 */
package br.com.allaria.movit.model;

/**
 * Classe que define parâmetros do veículo para política
 */
public class Variables {
	/**
	 * Flags start false, so an instance that was never filled shows no fence, trail or direction
	 * icon and does not hide events.
	 */
	private boolean showFence;
	private boolean showTrail;
	private boolean showIconDirectionVehicle;
	private boolean hideEvents;
	private String direction;
	/**
	 * Held as free text; nothing here limits it to a fixed set of values, so callers decide how to
	 * read it.
	 */
	private String showLicensePlateOrLabel;
	private String color;
	/**
	 * Text fields such as this start null rather than empty until a setter runs.
	 */
	private String hourmeter;
	private String internalBattery;
	/**
	 * Starts at 0 until set; the meaning of each number is left to callers.
	 */
	private int report;

	public String getInternalBattery() {
		return internalBattery;
	}

	public void setInternalBattery(String internalBattery) {
		this.internalBattery = internalBattery;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getHourmeter() {
		return hourmeter;
	}

	public void setHourmeter(String hourmeter) {
		this.hourmeter = hourmeter;
	}

	public int getReport() {
		return report;
	}

	public void setReport(int report) {
		this.report = report;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public boolean isShowFence() {
		return showFence;
	}

	public void setShowFence(boolean showFence) {
		this.showFence = showFence;
	}

	public boolean isShowIconDirectionVehicle() {
		return showIconDirectionVehicle;
	}

	public void setShowIconDirectionVehicle(boolean showIconDirectionVehicle) {
		this.showIconDirectionVehicle = showIconDirectionVehicle;
	}

	public boolean isShowTrail() {
		return showTrail;
	}

	public void setShowTrail(boolean showTrail) {
		this.showTrail = showTrail;
	}

	public boolean isHideEvents() {
		return hideEvents;
	}

	public void setHideEvents(boolean hideEvents) {
		this.hideEvents = hideEvents;
	}

	public String getShowLicensePlateOrLabel() {
		return showLicensePlateOrLabel;
	}

	public void setShowLicensePlateOrLabel(String showLicensePlateOrLabel) {
		this.showLicensePlateOrLabel = showLicensePlateOrLabel;
	}
}
