/*
 * Stand-in for the host application's model class SettingValueStringLarge (a String setting value).
 */
package com.obnozo.labimage.core.model.datamodelBasics;

public class SettingValueStringLarge extends SettingValue {

	public String getValueStringLarge() {
		return (String) get("valueStringLarge"); //$NON-NLS-1$
	}

	public void setValueStringLarge(String valueStringLarge) {
		set("valueStringLarge", valueStringLarge); //$NON-NLS-1$
	}
}
