/*
 * Stand-in for the host application's model class SettingValueString (a String setting value).
 */
package com.obnozo.labimage.core.model.datamodelBasics;

public class SettingValueString extends SettingValue {

	public String getValueString() {
		return (String) get("valueString"); //$NON-NLS-1$
	}

	public void setValueString(String valueString) {
		set("valueString", valueString); //$NON-NLS-1$
	}
}
