/*
 * Stand-in for the host application's model class SettingValue (the value of a setting).
 */
package com.obnozo.labimage.core.model.datamodelBasics;

import com.obnozo.labimage.core.model.LIModelObject;

public abstract class SettingValue extends LIModelObject {
}
