/*
 * Stand-in for the host application's model class SettingValueInteger (a int setting value).
 */
package com.obnozo.labimage.core.model.datamodelBasics;

public class SettingValueInteger extends SettingValue {

	public int getValueInteger() {
		return (Integer) get("valueInteger"); //$NON-NLS-1$
	}

	public void setValueInteger(int valueInteger) {
		set("valueInteger", valueInteger); //$NON-NLS-1$
	}
}
