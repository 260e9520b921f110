/*
 * Stand-in for the base of the host application's EMF model. The model's EPackage is
 * built here in code: an EClass per model class, a feature per getter, and a factory that creates
 * the Java classes, so that EcoreUtil.copy and eContainer() work on the model objects.
 */
package com.obnozo.labimage.core.model;

import com.obnozo.labimage.core.model.datamodelBasics.Img;
import com.obnozo.labimage.core.model.datamodelBasics.Setting;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValue;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValueBoolean;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValueInteger;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValueList;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValueString;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValueStringLarge;
import com.obnozo.labimage.core.model.datamodelCalibration.Calibration;
import com.obnozo.labimage.core.model.datamodelCalibration.CalibrationDevice;
import com.obnozo.labimage.core.model.datamodelCalibration.Function;
import com.obnozo.labimage.core.model.datamodelDevices.Device;
import com.obnozo.labimage.core.model.datamodelDevices.DeviceInstance;
import com.obnozo.labimage.core.model.datamodelDevices.ExtendedImage;
import com.obnozo.labimage.core.model.datamodelDevices.ImageSignature;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

public abstract class LIModelObject extends DynamicEObjectImpl {

	private static final List<Class<?>> CLASSES = Arrays.asList(Setting.class, SettingValue.class, SettingValueString.class,
			SettingValueBoolean.class, SettingValueStringLarge.class, SettingValueInteger.class, SettingValueList.class, Img.class,
			Calibration.class, CalibrationDevice.class, Function.class, Device.class, DeviceInstance.class, ExtendedImage.class,
			ImageSignature.class);

	/** References that point to an object held elsewhere; all others contain their objects. */
	private static final List<String> NON_CONTAINMENT = Arrays.asList("device", "currentCalibration"); //$NON-NLS-1$ //$NON-NLS-2$

	private static final EPackage PACKAGE = createPackage();

	protected LIModelObject() {
		eSetClass((EClass) PACKAGE.getEClassifier(getClass().getSimpleName()));
	}

	protected Object get(String feature) {
		return eGet(eClass().getEStructuralFeature(feature));
	}

	protected void set(String feature, Object value) {
		eSet(eClass().getEStructuralFeature(feature), value);
	}

	@SuppressWarnings("unchecked")
	protected <T> EList<T> list(String feature) {
		return (EList<T>) get(feature);
	}

	private static EPackage createPackage() {
		EcoreFactory ecore = EcoreFactory.eINSTANCE;
		EPackage ePackage = ecore.createEPackage();
		ePackage.setName("model"); //$NON-NLS-1$
		ePackage.setNsPrefix("model"); //$NON-NLS-1$
		ePackage.setNsURI("http://labimage.obnozo.com/stand-in/model"); //$NON-NLS-1$
		for (Class<?> javaClass : CLASSES) {
			EClass eClass = ecore.createEClass();
			eClass.setName(javaClass.getSimpleName());
			eClass.setInstanceClass(javaClass);
			eClass.setAbstract(Modifier.isAbstract(javaClass.getModifiers()));
			ePackage.getEClassifiers().add(eClass);
		}
		for (Class<?> javaClass : CLASSES) {
			EClass eClass = (EClass) ePackage.getEClassifier(javaClass.getSimpleName());
			if (CLASSES.contains(javaClass.getSuperclass())) {
				eClass.getESuperTypes().add((EClass) ePackage.getEClassifier(javaClass.getSuperclass().getSimpleName()));
			}
			for (Method getter : javaClass.getDeclaredMethods()) {
				String name = getter.getName().replaceFirst("^(get|is)", ""); //$NON-NLS-1$ //$NON-NLS-2$
				if (!Modifier.isPublic(getter.getModifiers()) || getter.getParameterCount() > 0 || name.equals(getter.getName())) {
					continue;
				}
				name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
				Type type = getter.getGenericReturnType();
				boolean many = type instanceof ParameterizedType;
				Class<?> typeClass = (Class<?>) (many ? ((ParameterizedType) type).getActualTypeArguments()[0] : type);
				if (typeClass.isArray() && many) {
					many = false;
					typeClass = Object.class;
				}
				EStructuralFeature feature;
				if (CLASSES.contains(typeClass)) {
					EReference reference = ecore.createEReference();
					reference.setEType(ePackage.getEClassifier(typeClass.getSimpleName()));
					reference.setContainment(!NON_CONTAINMENT.contains(name));
					feature = reference;
				} else {
					feature = ecore.createEAttribute();
					feature.setEType(EcorePackage.eINSTANCE.getEJavaObject());
					for (EClassifier classifier : EcorePackage.eINSTANCE.getEClassifiers()) {
						if (classifier instanceof EDataType && classifier.getInstanceClass() == typeClass) {
							feature.setEType(classifier);
						}
					}
				}
				feature.setName(name);
				feature.setUpperBound(many ? -1 : 1);
				eClass.getEStructuralFeatures().add(feature);
			}
		}
		ePackage.setEFactoryInstance(new EFactoryImpl() {
			@Override
			public EObject create(EClass eClass) {
				try {
					return (EObject) eClass.getInstanceClass().getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException e) {
					throw new IllegalArgumentException(e);
				}
			}
		});
		return ePackage;
	}
}
