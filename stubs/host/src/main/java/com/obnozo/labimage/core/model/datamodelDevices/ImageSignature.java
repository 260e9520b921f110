/*
 * Stand-in for the host application's model class ImageSignature (the signature of an image).
 */
package com.obnozo.labimage.core.model.datamodelDevices;

import com.obnozo.labimage.core.model.LIModelObject;

public class ImageSignature extends LIModelObject {
}
