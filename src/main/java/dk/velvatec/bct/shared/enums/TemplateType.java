/*
 * Identifies the three template kinds and maps each one to a stored integer, a default duration
 * from Constants, the PropertyType that holds its duration and a localized label. Each mapping is
 * a switch over the constant, so adding a kind needs a case in every method here.
 */
package dk.velvatec.bct.shared.enums;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.model.Constants;

public enum TemplateType {

	Dance(0),
	Pause(1),
	Interval(2);
	
	private int mTemplateType;
	
	private TemplateType(int templateType) {
		this.mTemplateType = templateType;
	}
	
	public int getInt() {
		return mTemplateType;
	}
	
	/**
	 * Any value outside 0 to 2 returns null.
	 */
	public static TemplateType fromInt(int templateTypeInt) {
		switch (templateTypeInt) {
			case 0: return Dance;
			case 1: return Pause;
			case 2: return Interval;
			default: return null;
		}
	}
	
	/**
	 * Every current constant returns inside the switch, so the -1 after it is reached only by a
	 * constant that has no case here.
	 */
	public int getDefaultDuration() {
		switch (this) {
			case Dance: return Constants.DefaultDanceDuration; 
			case Pause: return Constants.DefaultPauseDuration; 
			case Interval: return Constants.DefaultIntervalDuration; 
		}
		return -1;
	}

	public PropertyType getDurationPropertyType() {
		switch (this) {
			case Dance: return PropertyType.ElementDance;
			case Pause: return PropertyType.ElementPause;
			case Interval: return PropertyType.ElementInterval;
		}
		return null;
	}

	public String getText() {
		switch (this) {
			case Dance: return SharedApplication.getContext().getString(R.string.dance);
			case Pause: return SharedApplication.getContext().getString(R.string.pause);
			case Interval: return SharedApplication.getContext().getString(R.string.interval);
		}
		return null;
	}

}
