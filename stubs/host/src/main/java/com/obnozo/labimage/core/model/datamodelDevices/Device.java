/*
 * Stand-in for the host application's model class Device (a device and its instances).
 */
package com.obnozo.labimage.core.model.datamodelDevices;

import com.obnozo.labimage.core.model.LIModelObject;

import org.eclipse.emf.common.util.EList;

public class Device extends LIModelObject {

	public String getId() {
		return (String) get("id"); //$NON-NLS-1$
	}

	public void setId(String id) {
		set("id", id); //$NON-NLS-1$
	}

	public String getName() {
		return (String) get("name"); //$NON-NLS-1$
	}

	public void setName(String name) {
		set("name", name); //$NON-NLS-1$
	}

	public EList<DeviceInstance> getInstances() {
		return list("instances"); //$NON-NLS-1$
	}
}
