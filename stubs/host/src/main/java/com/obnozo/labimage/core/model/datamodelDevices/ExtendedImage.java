/*
 * Stand-in for the host application's model class ExtendedImage (a captured image).
 */
package com.obnozo.labimage.core.model.datamodelDevices;

import com.obnozo.labimage.core.model.LIModelObject;
import com.obnozo.labimage.core.model.datamodelBasics.Img;

import org.eclipse.emf.common.util.EList;

public class ExtendedImage extends LIModelObject {

	public EList<Img> getImages() {
		return list("images"); //$NON-NLS-1$
	}
}
