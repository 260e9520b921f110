/*
 * Stand-in for the host application's model class Setting (a key and its value).
 */
package com.obnozo.labimage.core.model.datamodelBasics;

import com.obnozo.labimage.core.model.LIModelObject;

public class Setting extends LIModelObject {

	public String getKey() {
		return (String) get("key"); //$NON-NLS-1$
	}

	public void setKey(String key) {
		set("key", key); //$NON-NLS-1$
	}

	public SettingValue getValue() {
		return (SettingValue) get("value"); //$NON-NLS-1$
	}

	public void setValue(SettingValue value) {
		set("value", value); //$NON-NLS-1$
	}
}
