/*
 * Stand-in for the host application's setting helpers (LIHelperBasics).
 */
package com.obnozo.labimage.core.model.external.helper;

import com.obnozo.labimage.core.model.datamodelBasics.Setting;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValue;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValueBoolean;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValueInteger;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValueList;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValueString;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValueStringLarge;

import java.util.List;

public class LIHelperBasics {

	private static Setting createSetting(String key, SettingValue value) {
		Setting setting = new Setting();
		setting.setKey(key);
		setting.setValue(value);
		return setting;
	}

	public static Setting createSettingAndSettingValue(String key, String value) {
		SettingValueString settingValue = new SettingValueString();
		settingValue.setValueString(value);
		return createSetting(key, settingValue);
	}

	public static Setting createSettingAndSettingValue(String key, boolean value) {
		SettingValueBoolean settingValue = new SettingValueBoolean();
		settingValue.setValueBoolean(value);
		return createSetting(key, settingValue);
	}

	public static Setting createSettingAndSettingValue(String key, int value) {
		SettingValueInteger settingValue = new SettingValueInteger();
		settingValue.setValueInteger(value);
		return createSetting(key, settingValue);
	}

	public static Setting createSettingAndSettingValue(String key, List<String[]> value) {
		SettingValueList settingValue = new SettingValueList();
		settingValue.setValueList(value);
		return createSetting(key, settingValue);
	}

	/** @return the first setting with the key, null when there is none */
	public static Setting getSetting(List<Setting> settings, String key) {
		for (Setting setting : settings) {
			if (setting.getKey().equals(key)) {
				return setting;
			}
		}
		return null;
	}

	/** @return the value of the first setting with the key, null when there is none */
	public static SettingValue getSettingsValue(List<Setting> settings, String key) {
		Setting setting = getSetting(settings, key);
		return setting == null ? null : setting.getValue();
	}

	/** @return the value as text, empty for none */
	public static String getSettingsValueAsString(SettingValue value) {
		if (value instanceof SettingValueString) {
			return ((SettingValueString) value).getValueString();
		}
		if (value instanceof SettingValueStringLarge) {
			return ((SettingValueStringLarge) value).getValueStringLarge();
		}
		if (value instanceof SettingValueBoolean) {
			return String.valueOf(((SettingValueBoolean) value).isValueBoolean());
		}
		if (value instanceof SettingValueInteger) {
			return String.valueOf(((SettingValueInteger) value).getValueInteger());
		}
		return value == null ? "" : String.valueOf(((SettingValueList) value).getValueList()); //$NON-NLS-1$
	}

	/** @return the boolean of the setting with the key, false when there is none */
	public static boolean getBooleanValueFromSettingValueBoolean(List<Setting> settings, String key) {
		SettingValue value = getSettingsValue(settings, key);
		return value instanceof SettingValueBoolean && ((SettingValueBoolean) value).isValueBoolean();
	}

	/** @return the string of the setting with the key, null when there is none */
	public static String getStringValueFromSettingValueString(List<Setting> settings, String key) {
		SettingValue value = getSettingsValue(settings, key);
		return value instanceof SettingValueString ? ((SettingValueString) value).getValueString() : null;
	}
}
