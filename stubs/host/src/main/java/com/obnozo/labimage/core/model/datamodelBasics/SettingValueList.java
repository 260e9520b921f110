/*
 * Stand-in for the host application's model class SettingValueList (a list setting value).
 */
package com.obnozo.labimage.core.model.datamodelBasics;

import java.util.List;

public class SettingValueList extends SettingValue {

	public List<String[]> getValueList() {
		return (List<String[]>) get("valueList"); //$NON-NLS-1$
	}

	public void setValueList(List<String[]> valueList) {
		set("valueList", valueList); //$NON-NLS-1$
	}
}
