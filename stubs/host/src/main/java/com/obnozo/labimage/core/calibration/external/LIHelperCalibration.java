/*
 * Stand-in for the host application's calibration helpers (LIHelperCalibration).
 * A calibration file is plain "key=value" text: the name line, "rois" (x,y,width,height in pixels
 * of the scan, separated by ';'), the reference values "values" (comma separated), the reference
 * gray values "grays" (comma separated, 8 bit scale), and optionally "function" (an ImageJ fit
 * name) and "media".
 */
package com.obnozo.labimage.core.calibration.external;

import com.obnozo.labimage.core.model.datamodelCalibration.Calibration;
import com.obnozo.labimage.core.model.datamodelCalibration.CalibrationDevice;
import com.obnozo.labimage.core.model.datamodelCalibration.Function;
import com.obnozo.labimage.core.model.datamodelBasics.Setting;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValueStringLarge;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.measure.CurveFitter;
import ij.process.ImageProcessor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.hibernate.Session;

public class LIHelperCalibration {

	/** The key of the setting that keeps the calibration file's text in a calibration. */
	public static final String CALIBRATION_FILE_KEY = "calibrationFile"; //$NON-NLS-1$

	private static final Map<Long, Calibration> calibrations = new HashMap<>();

	/** @return the path of the calibration file the user gives, null on cancel */
	public static String openDialogCalibrationLrcal() {
		InputDialog dialog = new InputDialog(Display.getDefault().getActiveShell(), "Calibration file", //$NON-NLS-1$
				"Path of the calibration file:", "", null); //$NON-NLS-1$ //$NON-NLS-2$
		return dialog.open() == Window.OK ? dialog.getValue() : null;
	}

	public static StringBuffer readStringBufferFromOriginal(String path) throws LIExceptionCalibration {
		try {
			return new StringBuffer(new String(Files.readAllBytes(Paths.get(path))));
		} catch (IOException e) {
			throw new LIExceptionCalibration(e.getMessage());
		}
	}

	/** @return the value of the file's line for the key, null when there is none */
	public static String readValue(StringBuffer buffer, String key) {
		for (String line : buffer.toString().split("\n")) { //$NON-NLS-1$
			if (line.startsWith(key + "=")) { //$NON-NLS-1$
				return line.substring(key.length() + 1).trim();
			}
		}
		return null;
	}

	/** @return the comma separated numbers of the file's line for the key */
	public static double[] readValues(StringBuffer buffer, String key) {
		return toNumbers(readValue(buffer, key));
	}

	private static double[] toNumbers(String commaSeparated) {
		String[] parts = commaSeparated.split(","); //$NON-NLS-1$
		double[] values = new double[parts.length];
		for (int i = 0; i < parts.length; i++) {
			values[i] = Double.parseDouble(parts[i].trim());
		}
		return values;
	}

	public static Roi[] getRoisFromStringBuffer(StringBuffer buffer) {
		String[] parts = readValue(buffer, "rois").split(";"); //$NON-NLS-1$ //$NON-NLS-2$
		Roi[] rois = new Roi[parts.length];
		for (int i = 0; i < parts.length; i++) {
			double[] r = toNumbers(parts[i]);
			rois[i] = new Roi(r[0], r[1], r[2], r[3]);
		}
		return rois;
	}

	/** @return the file's reference gray values, scaled from 8 bit to the image's bit depth */
	public static double[] getGrayValuesFromStringBuffer(StringBuffer buffer, ImageProcessor processor) {
		double[] grays = readValues(buffer, "grays"); //$NON-NLS-1$
		double scale = processor.getBitDepth() == 16 ? 65535 / 255.0 : 1;
		for (int i = 0; i < grays.length; i++) {
			grays[i] *= scale;
		}
		return grays;
	}

	/** @return the mean gray of the image in each ROI */
	public static double[] getGrayValues(ImagePlus imagePlus, Roi[] rois) {
		double[] grays = new double[rois.length];
		ImageProcessor processor = imagePlus.getProcessor();
		for (int i = 0; i < rois.length; i++) {
			processor.setRoi(rois[i]);
			grays[i] = processor.getStats().mean;
		}
		return grays;
	}

	/** @return the file's function, by default a second degree polynomial for a histogram calibration, else a line */
	public static Function readFunction(StringBuffer buffer, boolean histogramCalibration) {
		String name = readValue(buffer, "function"); //$NON-NLS-1$
		Function function = new Function();
		function.setName(name != null ? name : CurveFitter.fitList[histogramCalibration ? CurveFitter.POLY2 : CurveFitter.STRAIGHT_LINE]);
		return function;
	}

	public static String getCalibrationMediaInformation(StringBuffer buffer) {
		return readValue(buffer, "media"); //$NON-NLS-1$
	}

	/**
	 * Creates a calibration whose values pair each gray value (x) with its reference value (y), keeping
	 * the calibration file's text, and keeps it under a new id.
	 */
	public static CalibrationDevice createCalibrationDevice(double[] referenceValues, double[] grayValues, Function function,
			String calibrationFile, Roi[] rois, byte[][] images) {
		CalibrationDevice calibration = new CalibrationDevice();
		for (int i = 0; i < Math.min(referenceValues.length, grayValues.length); i++) {
			calibration.getValues().add(grayValues[i]);
			calibration.getValues().add(referenceValues[i]);
		}
		SettingValueStringLarge text = new SettingValueStringLarge();
		text.setValueStringLarge(calibrationFile);
		Setting setting = new Setting();
		setting.setKey(CALIBRATION_FILE_KEY);
		setting.setValue(text);
		calibration.getSettings().add(setting);
		calibration.setFunction(function);
		calibration.setDate(new Date());
		calibration.setUser(System.getProperty("user.name")); //$NON-NLS-1$
		synchronized (calibrations) {
			calibration.setId(calibrations.size() + 1);
			calibrations.put(calibration.getId(), calibration);
		}
		return calibration;
	}

	public static Calibration getCalibration(Session session, long id) {
		synchronized (calibrations) {
			return calibrations.get(id);
		}
	}

	/** Fits the calibration's function to its values (least squares) and keeps the coefficients. */
	public static void updateCoefficients(Calibration calibration) {
		double[][] xy = getXY(calibration);
		CurveFitter fitter = new CurveFitter(xy[0], xy[1]);
		fitter.doFit(LIHelperFunction.getFunction(calibration.getFunction()).getFitCode());
		List<Double> coefficients = calibration.getFunction().getCoefficients();
		coefficients.clear();
		for (int i = 0; i < fitter.getNumParams(); i++) {
			coefficients.add(fitter.getParams()[i]);
		}
	}

	/** @return the smallest and the largest x value */
	public static double[] getCalibrationMinMaxValues(Calibration calibration) {
		double[] x = getXY(calibration)[0];
		double[] minMax = {Double.MAX_VALUE, -Double.MAX_VALUE};
		for (double value : x) {
			minMax[0] = Math.min(minMax[0], value);
			minMax[1] = Math.max(minMax[1], value);
		}
		return minMax;
	}

	/** @return the coefficient of determination of the function with its coefficients on the values */
	public static double calculateRSquared(Calibration calibration) {
		double[][] xy = getXY(calibration);
		int fitCode = LIHelperFunction.getFunction(calibration.getFunction()).getFitCode();
		double[] coefficients = calibration.getFunction().getCoefficients().stream().mapToDouble(Double::doubleValue).toArray();
		double mean = 0, residual = 0, total = 0;
		for (double y : xy[1]) {
			mean += y / xy[1].length;
		}
		for (int i = 0; i < xy[0].length; i++) {
			residual += Math.pow(xy[1][i] - CurveFitter.f(fitCode, coefficients, xy[0][i]), 2);
			total += Math.pow(xy[1][i] - mean, 2);
		}
		return 1 - residual / total;
	}

	private static double[][] getXY(Calibration calibration) {
		List<Double> values = calibration.getValues();
		double[][] xy = new double[2][values.size() / 2];
		for (int i = 0; i < values.size() / 2; i++) {
			xy[0][i] = values.get(2 * i);
			xy[1][i] = values.get(2 * i + 1);
		}
		return xy;
	}
}
