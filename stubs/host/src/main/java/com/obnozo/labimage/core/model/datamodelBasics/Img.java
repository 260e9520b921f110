/*
 * Stand-in for the host application's model class Img (an image's bytes).
 */
package com.obnozo.labimage.core.model.datamodelBasics;

import com.obnozo.labimage.core.model.LIModelObject;

public class Img extends LIModelObject {

	public byte[] getBytes() {
		return (byte[]) get("bytes"); //$NON-NLS-1$
	}

	public void setBytes(byte[] bytes) {
		set("bytes", bytes); //$NON-NLS-1$
	}
}
