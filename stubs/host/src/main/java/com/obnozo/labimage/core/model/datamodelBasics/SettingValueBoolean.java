/*
 * Stand-in for the host application's model class SettingValueBoolean (a boolean setting value).
 */
package com.obnozo.labimage.core.model.datamodelBasics;

public class SettingValueBoolean extends SettingValue {

	public boolean isValueBoolean() {
		return (Boolean) get("valueBoolean"); //$NON-NLS-1$
	}

	public void setValueBoolean(boolean valueBoolean) {
		set("valueBoolean", valueBoolean); //$NON-NLS-1$
	}
}
