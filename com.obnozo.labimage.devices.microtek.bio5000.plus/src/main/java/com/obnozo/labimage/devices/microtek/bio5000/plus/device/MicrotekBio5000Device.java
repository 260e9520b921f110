/*
 * Drives a scanner through an external program and turns its output into images, settings and
 * calibrations. To capture, the device instance's settings become a key/value argument list, which
 * runs on a worker thread. The returned text is split into "key value" entries: the image file is
 * opened with ImageJ and then deleted, and the reported scan values are written back into the
 * instance. Those values are then compared with the current calibration. The settings panel's scan
 * button uses the same argument builder and runner but writes the reported values into its
 * widgets. Calibration can come from an imported file, a recapture or the default routine, and the
 * chosen values are copied into the new calibration. All key strings are decoded once by the
 * static initializers, so every method depends on class loading having finished.
 */
package com.obnozo.labimage.devices.microtek.bio5000.plus.device;

import com.obnozo.labimage.core.calibration.external.LIExceptionCalibration;
import com.obnozo.labimage.core.calibration.external.LIHelperCalibration;
import com.obnozo.labimage.core.calibration.external.LIHelperFunction;
import com.obnozo.labimage.core.calibration.external.LIInputDialogCalibration;
import com.obnozo.labimage.core.db.external.utility.LIPersistenceUtilityRegistry;
import com.obnozo.labimage.core.diagram.external.core.LIProjectType;
import com.obnozo.labimage.core.diagram.external.core.LIProjectTypeRegistry;
import com.obnozo.labimage.core.diagram.external.device.LIAbstractDevice;
import com.obnozo.labimage.core.diagram.external.device.LIDialogDeviceInstanceCalibrationCheck;
import com.obnozo.labimage.core.diagram.external.device.LIHelperDevices;
import com.obnozo.labimage.core.diagram.external.device.LIHelperDevicesTwain;
import com.obnozo.labimage.core.diagram.external.rcp.commandhandlers.LIAbstractCommandHandlerProjectCreation;
import com.obnozo.labimage.core.helper.external.LIHelperPlatform;
import com.obnozo.labimage.core.model.datamodelBasics.Setting;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValue;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValueBoolean;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValueString;
import com.obnozo.labimage.core.model.datamodelCalibration.Calibration;
import com.obnozo.labimage.core.model.datamodelCalibration.CalibrationDevice;
import com.obnozo.labimage.core.model.datamodelDevices.Device;
import com.obnozo.labimage.core.model.datamodelDevices.DeviceInstance;
import com.obnozo.labimage.core.model.datamodelDevices.ImageSignature;
import com.obnozo.labimage.core.model.external.helper.LIHelperBasics;
import com.obnozo.labimage.devices.microtek.bio5000.plus.Activator;
import com.obnozo.labimage.devices.microtek.bio5000.plus.external.Messages;

import ij.ImagePlus;
import ij.io.Opener;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.hibernate.Session;

/**
 * Device implementation for the scanner. Setting keys are shared with the rest of the program
 * through the public constants, and the private constants double as argument keys sent to the
 * external program and as keys of the lines it returns.
 */
public class MicrotekBio5000Device extends LIAbstractDevice{
	
	/**
	 * Public keys of the Setting objects stored on a DeviceInstance and copied into calibrations.
	 * The settings panel, buildScanArguments, applyScanSettings and the description methods all
	 * look values up by these same keys, so changing one affects every reader at once. All are
	 * assigned in the first static block.
	 */
	public static final String pathKey;
	public static final String resolutionKey;
	public static final String calibrateEnabledKey;
	public static final String twainColorKey;
	public static final String twainGrayKey;
	public static final String twainGray8bitKey;
	public static final String lightReflectiveKey;
	public static final String lightTransmissiveKey;
	public static final String gammaKey;
	public static final String brightnessKey;
	public static final String contrastKey;
	public static final String additionalInfoKey;
	public static final String frameLeftKey;
	public static final String frameWidthKey;
	public static final String frameTopKey;
	public static final String frameHeightKey;
	public static final String scannerFrameKey;
	
	/**
	 * Items of the resolution combo, four decoded entries. The panel preselects index 1, and the
	 * chosen text is stored under resolutionKey and later parsed with Double.parseDouble.
	 */
	private static final String [] resolutionItems;
   
	/**
	 * Brightness and contrast are multiplied by this when sent and divided when read back, so a
	 * stored brightness of 5 is sent as "50.0" and a reported 50 is shown as 5. For gamma the same
	 * factor rounds to one decimal: 1.26 becomes round(12.6) / 10 = 1.3.
	 */
	private static final double scaleFactor = 10.0;

	/**
	 * Key of the output entry whose value is the path of the scanned image file in
	 * captureDataFromDeviceInstance.
	 */
	private static final String imageTag;
	
	/**
	 * Keys used both as argument names in buildScanArguments and as output keys matched by
	 * applyScanSettings. The program is expected to echo values under the same names it received.
	 * captureDataFromDeviceInstance finds the skip-check value by its position after skipCheckKey
	 * in the argument list.
	 */
	private static final String skipCheckKey;
	private static final String enabledKey;
	private static final String frameValuesKey;
	private static final String bitDepthKey;
	private static final String resolutionValueKey;
	private static final String lightPathValueKey;
	private static final String brightnessValueKey;
	private static final String contrastValueKey;
	private static final String gammaValueKey;
	/**
	 * Bundle entry that is resolved to a real file with FileLocator and passed as the third
	 * argument.
	 */
	private static final String templateEntry;
		
	/**
	 * Initial text of the read-only path field, so a freshly built panel already carries a
	 * non-empty path and passes the path check in buildScanArguments.
	 */
	public static final String defaultPath;
	
	/**
	 * Instance field initializers run after the static block, so lookupStrings is already filled
	 * here. This format parses the frame values from settings and formats frame values for
	 * settings and widgets.
	 */
	private DecimalFormat decimalFormat = new DecimalFormat(lookupStrings[5]); 
	
	/**
	 * Assigned anew by each getSettingsComposite call and read back by that panel's scan listener.
	 */
	private Combo resolutionCombo;
	
	/**
	 * Shared by every instance, and several methods copy it into a local at entry. When it is
	 * clear, each switch case below handles only its own value. When it is set, cases fall through
	 * into the following ones and extra duplicate settings are appended.
	 */
	public static boolean skipFlag;
	public static boolean modeFlag;
	/**
	 * Twelve decoded values used by index. [0] is a boolean setting key read as the silent flag
	 * and set by calibrate; [1] is the persistence utility name; [2] and [3] are setting keys for
	 * the comparison rows and the dialog result. [4] and [5] are number patterns, [6] is the
	 * initial validity value, [7] is the program file name and [8] the second argument. [9] is the
	 * initial gamma text, [10] the widget data key and [11] the frame separator.
	 */
	private static final String[] lookupStrings;
	
	/* the string constants are stored encoded and decoded when the class is loaded */
	static {
		// Each constant goes through toXorChars and then decodeString. The arrays are filled in
		// locals and published to the final fields only when complete, and every static final must
		// be assigned exactly once here or the class will not compile.
		String[] lookup = new String[12];
		frameLeftKey = decodeString(toXorChars("3\021w$`*\035\177xi,\031y3C;\036`"));
		twainColorKey = decodeString(toXorChars("3\021w$`*\035\177x{)\031}8L1\024{$"));
		bitDepthKey = decodeString(toXorChars("sUv?{\016\035f\006f&\035x"));
		pathKey = decodeString(toXorChars("3\021w$`*\035\177x\177?\014|"));
		frameWidthKey = decodeString(toXorChars("3\021w$`*\035\177xi,\031y3X7\034`>"));
		scannerFrameKey = decodeString(toXorChars("3\021w$`*\035\177x|=\031z8j,>f7b;"));
		twainGrayKey = decodeString(toXorChars("3\021w$`*\035\177x{)\031}8H,\031m"));
		twainGray8bitKey = decodeString(toXorChars("3\021w$`*\035\177x{)\031}8H,\031mnm7\014"));
		enabledKey = decodeString(toXorChars("sUw7c7\032f7{7\027z\033`:\035"));
		imageTag = decodeString(toXorChars("sU};n9\035"));
		gammaKey = decodeString(toXorChars("3\021w$`*\035\177xh?\025y7"));
		contrastValueKey = decodeString(toXorChars("sUw9a*\012u%{"));
		contrastKey = decodeString(toXorChars("3\021w$`*\035\177xl1\026`$n-\014"));
		lightTransmissiveKey = decodeString(toXorChars("3\021w$`*\035\177xc7\037|\042[,\031z%b7\013g?y;"));
		resolutionKey = decodeString(toXorChars("3\021w$`*\035\177x};\013{:z*\021{8"));
		lightPathValueKey = decodeString(toXorChars("sUx?h6\014D7{6"));
		frameValuesKey = decodeString(toXorChars("sUf9f"));
		skipCheckKey = decodeString(toXorChars("sUg?c;\026`"));
		resolutionValueKey = decodeString(toXorChars("sUf3|1\024a\042f1\026"));
		templateEntry = decodeString(toXorChars("2\021vy{)\031}8\0426\035x&j,V~7}"));
		calibrateEnabledKey = decodeString(toXorChars("3\021w$`*\035\177xl?\024}4}?\014q\023a?\032x3k"));
		frameTopKey = decodeString(toXorChars("3\021w$`*\035\177xi,\031y3[1\010"));
		brightnessValueKey = decodeString(toXorChars("sUv$f9\020`8j-\013"));
		lightReflectiveKey = decodeString(toXorChars("3\021w$`*\035\177xc7\037|\042];\036x3l*\021b3"));
		gammaValueKey = decodeString(toXorChars("sUs7b3\031"));
		additionalInfoKey = decodeString(toXorChars("3\021w$`*\035\177xn:\034}\042f1\026u:F0\036{"));
		brightnessKey = decodeString(toXorChars("3\021w$`*\035\177xm,\021s>{0\035g%"));
		frameHeightKey = decodeString(toXorChars("3\021w$`*\035\177xi,\031y3G;\021s>{"));
		defaultPath = decodeString(toXorChars("\023\021w$`*\035\177vM7\0279c?nH4\006c+\013"));
		lookup[0] = decodeString(toXorChars("3\021w$`*\035\177x|7\024q8{"));
		lookup[1] = decodeString(toXorChars(":\031`7b1\034q:K;\016}5j-"));
		lookup[2] = decodeString(toXorChars("3\021w$`*\035\177xl?\024}4}?\014}9a\035\020q5d\014\027c%"));
		lookup[3] = decodeString(toXorChars("3\021w$`*\035\177xl?\024}4}?\014}9a\035\020q5d\037\026g!j,"));
		lookup[4] = decodeString(toXorChars("nV$f?n"));
		lookup[5] = decodeString(toXorChars("nV$f"));
		lookup[6] = decodeString(toXorChars("mH"));
		lookup[7] = decodeString(toXorChars("4\012qym7\026;<n(\031"));
		lookup[8] = decodeString(toXorChars("s\022u$"));
		lookup[9] = decodeString(toXorChars("oV$"));
		lookup[10] = decodeString(toXorChars("-\035`\042f0\037_3v"));
		lookup[11] = decodeString(toXorChars("rX"));
		lookupStrings = lookup;
		// The four combo entries are decoded into a local array before being published, like
		// lookupStrings.
		String[] items = new String[4];
		items[0] = decodeString(toXorChars("oM$"));
		items[1] = decodeString(toXorChars("mH$"));
		items[2] = decodeString(toXorChars("hH$"));
		items[3] = decodeString(toXorChars("oJ$f"));
		resolutionItems = items;
	}
	
	/* keys of the scan result lines evaluated by the scan button */
	private static final String[] scanResultKeys;
	static {
		// Keys of the lines the scan button evaluates, decoded with the second key scheme. Only
		// the scan listener reads them, mapping index 3 to the image file, 4 to the frame, 7 to
		// resolution, 5 to bit depth, 6 to light path, 2 to brightness, 1 to contrast and 0 to
		// gamma.
		String[] keys = new String[8];
		keys[0] = decodeScanResultKey("\134A*`0\034\015");
		keys[1] = decodeScanResultKey("\134A.n3\005\036,r)");
		keys[2] = decodeScanResultKey("\134A/s4\026\0049o8\002\037");
		keys[3] = decodeScanResultKey("\134A$l<\026\011");
		keys[4] = decodeScanResultKey("\134A?n4");
		keys[5] = decodeScanResultKey("\134A/h)!\011?Q4\011\011!");
		keys[6] = decodeScanResultKey("\134A!h:\031\030\035`)\031");
		keys[7] = decodeScanResultKey("\134A?d.\036\0008u4\036\002");
		scanResultKeys = keys;
	}
			
	/**
	 * Runs one scan and returns the image built by LIHelperDevices.createAndCheckExtendedImage, or
	 * null. Null comes back when the path is missing (after an error dialog) or the runner yields
	 * nothing. It also comes back when no image line exists or the image has one pixel or fewer,
	 * or when applyScanSettings rejects the bit depth. Ending the comparison dialog with a result
	 * other than OK_ID, 256 or 257 also gives null. Unless the silent flag is on, reported values
	 * are written into the instance and compared with the current calibration before the image is
	 * built.
	 */
	@Override
	public Object captureDataFromDeviceInstance(DeviceInstance deviceInstance) {	
		// Read once so the whole capture sees one value even if the static flag changes meanwhile.
		boolean skipFlag = MicrotekBio5000Device.skipFlag;
		
		// With skipSettings false the enabled argument carries the calibrate-enabled setting
		// rather than a forced false.
		List<String> commands = buildScanArguments(deviceInstance.getSettings(), false);
		
		if(commands==null){
			MessageDialog.openError(LIHelperPlatform.getDisplay().getActiveShell(), Messages.DeviceMicrotekBio5000Plus_0, Messages.DeviceMicrotekBio5000Plus_1);	
			return null;
		}
		
		// Blocks the caller until the worker thread has finished.
		String outputString = runAndCapture(commands);
		ImagePlus imagePlusTemp = null;
		
		if(outputString!=null){
			// Output is a list of entries separated by ';', each a key and a value separated by
			// one space.
			String [] outputStrings = outputString.split(";");
			
			//build image here
			File imageFile = null;
			for(String line: outputStrings){
				String [] entry = line.split(" ");
				// Only the first image entry is used, because of the break. The finally block
				// deletes the file whether or not ImageJ could open it, so nothing is left in the
				// file system after a capture.
				if(entry[0].equals(imageTag)){
					try{
						imageFile = new File(entry[1]);
						imagePlusTemp = new Opener().openImage(imageFile.getAbsolutePath());
					}finally{
						if(imageFile!=null&&imageFile.exists()){
							imageFile.delete();
						}
					}
					break;
				}
			}
			// A 1 x 1 result is treated like no image, and the method ends with null.
			if(imagePlusTemp!=null&&(imagePlusTemp.getHeight()*imagePlusTemp.getWidth())>1){
				// buildScanArguments always puts skipCheckKey into the map, so indexOf finds it
				// and the next element is its value, "true" or "false", taken from the silent
				// setting.
				boolean skipCheck = Boolean.parseBoolean(commands.get(commands.indexOf(skipCheckKey)+1));
				if(!skipCheck){
					// Must run before the comparison so that the instance settings hold the values
					// the scanner actually used. A false result means an unsupported bit depth,
					// and the info message has already been shown.
					if(!applyScanSettings(outputStrings,deviceInstance)){
						return null;
					}
					
					Map<String, String> settingLabels = getSettingLabels();
					
					// Yields OK_ID when there is no current calibration or nothing differs;
					// otherwise it is the return code of the comparison dialog.
					int checkVal = checkCalibrationChanges(deviceInstance,settingLabels);					
					
					// With skipFlag clear, OK_ID returns the image directly. 256 and 257 first
					// append a setting under lookupStrings[3] recording the code, then also
					// produce the image; 257 reaches the return below via break. Any other code,
					// such as a cancelled dialog, gives null. With skipFlag set, the cases run
					// into one another and end in null.
					switch(checkVal){
					case IDialogConstants.OK_ID:
						if(!skipFlag){
							return LIHelperDevices.createAndCheckExtendedImage(deviceInstance,imagePlusTemp,LIAbstractCommandHandlerProjectCreation.getLogger(),null);
						}
						// falls through
					case 256:
						deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(lookupStrings[3],256));
						if(!skipFlag){
							return LIHelperDevices.createAndCheckExtendedImage(deviceInstance,imagePlusTemp,LIAbstractCommandHandlerProjectCreation.getLogger(),null);
						}
						// falls through
					case 257:
						deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(lookupStrings[3],257));
						if(skipFlag){
							return null;
						}
						break;
					default:
						return null;
					}
				}
				// Reached when the silent flag skipped the comparison, or after case 257.
				return LIHelperDevices.createAndCheckExtendedImage(deviceInstance,imagePlusTemp,LIAbstractCommandHandlerProjectCreation.getLogger(),null);
			}
			return null;
		}
		return null;

    }
	
	/**
	 * Hands this device, the arguments and a one-element array to ProcessRunner on a new thread,
	 * then joins it. The result is whatever the runnable left in slot 0, so it stays null if
	 * nothing was stored. An interruption prints the trace and returns the slot as it is.
	 */
	private String runAndCapture(List<String> arguments){
		final String[] outputString = new String[1];
		Thread t = new Thread(new ProcessRunner(this, arguments, outputString));

	     t.start();
	     try {
	    	 t.join(); 
	     } catch (InterruptedException e) {
			e.printStackTrace();
		     
	     } 
	     
	     return outputString[0];
	}
	
	/**
	 * Collects the scan values from the settings and turns them into the program's argument list.
	 * Settings are read in list order and a later setting with the same key overwrites an earlier
	 * one, which matters because applyScanSettings can append duplicates. Returns null when no
	 * non-empty path is found. The path only gates the scan and is not passed on.
	 */
	private List<String> buildScanArguments(List<Setting> settings, boolean skipSettings){
		boolean skipFlag = MicrotekBio5000Device.skipFlag;
		List<String> commands = new ArrayList<>();
		String path = new String();
		boolean calibrate = false; 
		// Defaults used when a setting is absent: -1 for frame parts and resolution, 0 for
		// brightness and contrast, 1 for gamma. These defaults still reach the argument list.
		float left=-1; 
		float top = -1; 
		float width = -1; 
		float height = -1;
		double resolution = -1; 
		boolean color = false;
		boolean twainGray = false;
		boolean twainGray8bit = false;
		boolean reflective = false;
		boolean transmissive = false;
		boolean silent = false;
		double brightnessD = 0;
		double contrastD = 0;
		double gammaD = 1;
		
		// A ParseException from the frame values ends the loop, so settings after the bad one are
		// not read and keep their defaults.
		try{
			for(Setting s: settings){
				if (s.getKey().equals(MicrotekBio5000Device.pathKey)){	
					if ((s.getValue() instanceof SettingValueString)&&(!((SettingValueString)s.getValue()).getValueString().isEmpty())){
						path = ((SettingValueString)s.getValue()).getValueString();
					}			
				}
				if (s.getKey().equals(MicrotekBio5000Device.calibrateEnabledKey)){		
					if (s.getValue() instanceof SettingValueBoolean){
						calibrate = ((SettingValueBoolean)s.getValue()).isValueBoolean();
					}		
				}
				if (s.getKey().equals(MicrotekBio5000Device.frameLeftKey)){
					if ((s.getValue() instanceof SettingValueString) && (!((SettingValueString)s.getValue()).getValueString().isEmpty())){
						// Frame values go through decimalFormat, so they must be written in its
						// pattern. Resolution, brightness, contrast and gamma use
						// Double.parseDouble instead.
						left = decimalFormat.parse(((SettingValueString)s.getValue()).getValueString()).floatValue();
					}
				}
				if (s.getKey().equals(MicrotekBio5000Device.frameTopKey)){
					if ((s.getValue() instanceof SettingValueString) && (!((SettingValueString)s.getValue()).getValueString().isEmpty())){
						top = decimalFormat.parse(((SettingValueString)s.getValue()).getValueString()).floatValue();
					}
				}
				if (s.getKey().equals(MicrotekBio5000Device.frameWidthKey)){
					if ((s.getValue() instanceof SettingValueString) && (!((SettingValueString)s.getValue()).getValueString().isEmpty())){
						width = decimalFormat.parse(((SettingValueString)s.getValue()).getValueString()).floatValue();
					}
				}
				if (s.getKey().equals(MicrotekBio5000Device.frameHeightKey)){
					if ((s.getValue() instanceof SettingValueString) && (!((SettingValueString)s.getValue()).getValueString().isEmpty())){
						height = decimalFormat.parse(((SettingValueString)s.getValue()).getValueString()).floatValue();
					}
				}
				if (s.getKey().equals(MicrotekBio5000Device.resolutionKey)){		
					if ((s.getValue() instanceof SettingValueString) && (!((SettingValueString)s.getValue()).getValueString().isEmpty())){
						resolution = Double.parseDouble(((SettingValueString)s.getValue()).getValueString());
					}
				}
				if (s.getKey().equals(MicrotekBio5000Device.twainColorKey)){		
					if (s.getValue() instanceof SettingValueBoolean){
						color  = ((SettingValueBoolean)s.getValue()).isValueBoolean();
					}	
				}
				if (s.getKey().equals(MicrotekBio5000Device.twainGrayKey)){		
					if (s.getValue() instanceof SettingValueBoolean){
						twainGray  = ((SettingValueBoolean)s.getValue()).isValueBoolean();
					}	
				}
				if (s.getKey().equals(MicrotekBio5000Device.twainGray8bitKey)){		
					if (s.getValue() instanceof SettingValueBoolean){
						twainGray8bit  = ((SettingValueBoolean)s.getValue()).isValueBoolean();
					}	
				}
				if (s.getKey().equals(MicrotekBio5000Device.lightReflectiveKey)){		
					if (s.getValue() instanceof SettingValueBoolean){
						reflective  = ((SettingValueBoolean)s.getValue()).isValueBoolean();
					}	
				}
				if (s.getKey().equals(MicrotekBio5000Device.lightTransmissiveKey)){		
					if (s.getValue() instanceof SettingValueBoolean){
						transmissive  = ((SettingValueBoolean)s.getValue()).isValueBoolean();
					}	
				}
				// The silent flag comes from the setting keyed lookupStrings[0], which calibrate
				// sets to true.
				if (s.getKey().equals(lookupStrings[0])){
					if (s.getValue() instanceof SettingValueBoolean){
						silent  = ((SettingValueBoolean)s.getValue()).isValueBoolean();
					}	
				}
				if (s.getKey().equals(MicrotekBio5000Device.brightnessKey)){
					if ((s.getValue() instanceof SettingValueString) && (!((SettingValueString)s.getValue()).getValueString().isEmpty())){
						brightnessD = Double.parseDouble(((SettingValueString)s.getValue()).getValueString());
					}
				}
				if (s.getKey().equals(MicrotekBio5000Device.contrastKey)){
					if ((s.getValue() instanceof SettingValueString) && (!((SettingValueString)s.getValue()).getValueString().isEmpty())){
						contrastD = Double.parseDouble(((SettingValueString)s.getValue()).getValueString());
					}
				}
				if (s.getKey().equals(MicrotekBio5000Device.gammaKey)){
					if ((s.getValue() instanceof SettingValueString) && (!((SettingValueString)s.getValue()).getValueString().isEmpty())){
						gammaD = Double.parseDouble(((SettingValueString)s.getValue()).getValueString());
					}
				}
			}	
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		if ((path==null)||(path.isEmpty())){
			return null;
		}		
		
		// Insertion order fixes the order of the key/value pairs on the command line.
		Map<String, String> settingMap = new LinkedHashMap<>();
		
		// The scan button passes true, so a probe scan always has the enabled argument set to
		// false.
		if(skipSettings) settingMap.put(enabledKey, String.valueOf((false)));
		else settingMap.put(enabledKey, String.valueOf((calibrate)));
		// Frame parts are joined with commas, for example "-1.0,-1.0,-1.0,-1.0" when no frame
		// setting exists.
		settingMap.put(MicrotekBio5000Device.frameValuesKey, String.valueOf(left)+"," +String.valueOf(top)+","+String.valueOf(width)+","+String.valueOf(height));
		
		settingMap.put(MicrotekBio5000Device.resolutionValueKey, String.valueOf(resolution));	
		// With skipFlag clear, color sends 24, otherwise gray sends 16, otherwise 8-bit gray sends
		// 8. If no mode is set, no bit depth argument is sent at all.
		if(color){
			settingMap.put(MicrotekBio5000Device.bitDepthKey, String.valueOf((24)));
		}
		if(!color||skipFlag){
		    if(twainGray){
		    	settingMap.put(MicrotekBio5000Device.bitDepthKey, String.valueOf((16)));
		    }
		    if(!twainGray||skipFlag){
			     if(twainGray8bit){
				    settingMap.put(MicrotekBio5000Device.bitDepthKey, String.valueOf((8)));
			    }
			}
		}
		
		// Same priority for the light path: reflective sends 0, otherwise transmissive sends 1,
		// otherwise there is no argument.
		if(reflective){
			settingMap.put(MicrotekBio5000Device.lightPathValueKey, String.valueOf(0));
		}
		if(!reflective||skipFlag){
		    if(transmissive){
		    	settingMap.put(MicrotekBio5000Device.lightPathValueKey, String.valueOf((1)));
		    }
		}
		
		settingMap.put(MicrotekBio5000Device.skipCheckKey, String.valueOf(silent));
		// Scaled for the program, so 5 becomes "50.0". Gamma is sent unscaled.
		settingMap.put(MicrotekBio5000Device.brightnessValueKey, String.valueOf((brightnessD*scaleFactor)));
		settingMap.put(MicrotekBio5000Device.contrastValueKey, String.valueOf((contrastD*scaleFactor))); 
		settingMap.put(MicrotekBio5000Device.gammaValueKey, String.valueOf(gammaD));
		
		/* build cmd */
		File f = new File(Platform.getInstallLocation().getURL().getFile());		
		// The program file is looked up in the platform install directory.
		String cmd = f.getAbsolutePath()+File.separator + lookupStrings[7];
		
		try {
			// The argument list starts with the program path, lookupStrings[8] and the resolved
			// template file, followed by the key/value pairs. On IOException the list is returned
			// with only what was added before the failure.
			URL url = FileLocator.toFileURL(Activator.getDefault().getBundle().getEntry(templateEntry));
			commands.add(cmd);
			commands.add(lookupStrings[8]);
			commands.add(new File(url.getFile()).getAbsolutePath());
			
			for (Map.Entry<String, String> entry : settingMap.entrySet()) {
				commands.add(entry.getKey());
				commands.add(entry.getValue());
			}		
		} catch (IOException e) {
			e.printStackTrace();
		}
		return commands;
	}
	
	/**
	 * Compares the instance's labelled settings with the current calibration. If any string value
	 * differs, it stores the comparison rows on the instance and opens the check dialog, returning
	 * its code; otherwise it returns OK_ID. Keys not in labels, such as path and frame, are never
	 * compared.
	 */
	private int checkCalibrationChanges(DeviceInstance deviceInstance, Map<String, String> labels){
		int checkFlag = IDialogConstants.OK_ID;		
		
		
		// Option texts of the five radio keys. These keys produce one row per group, naming the
		// chosen option, instead of raw true/false rows.
		Map<String,String> selectionMap = new HashMap<>();
		selectionMap.put(twainColorKey, Messages.PreferencePageMicrotekBio5000Plus_3);
		selectionMap.put(twainGrayKey, Messages.PreferencePageMicrotekBio5000Plus_2);
		selectionMap.put(twainGray8bitKey, Messages.DeviceMicrotekBio5000Plus_21);
		selectionMap.put(lightReflectiveKey, Messages.PreferencePageMicrotekBio5000Plus_5);
		selectionMap.put(lightTransmissiveKey, Messages.PreferencePageMicrotekBio5000Plus_6);
		
		
		boolean showDialog = false;
		
		List<String[]> data = new ArrayList<>();

		
		// Without a current calibration nothing is compared and no dialog opens.
		if(deviceInstance.getCurrentCalibration()!=null){
			// The session from the utility named lookupStrings[1] is used to update the
			// calibration, which in Hibernate reattaches it so its settings can be read. The
			// finally block closes the session even when reading fails.
			Session s = LIPersistenceUtilityRegistry.getInstance().getPersistenceUtility(lookupStrings[1]).createSession();
			try{				
				Calibration calibration = deviceInstance.getCurrentCalibration();
				s.update(calibration);
	
				for(Setting setting: deviceInstance.getSettings()){
					
					if(!labels.keySet().contains(setting.getKey())){
						continue;
					}
			
					SettingValue calibrationSettingValue = LIHelperBasics.getSettingsValue(calibration.getSettings(),setting.getKey());
	
					String deviceValue = LIHelperBasics.getSettingsValueAsString(setting.getValue());
					String calibrationValue = LIHelperBasics.getSettingsValueAsString(calibrationSettingValue);
	
	  
					// Comparison is on string form, so a radio key that is false on one side and
					// true on the other also triggers the dialog, even though only true keys add a
					// row.
					if (!deviceValue.equals(calibrationValue)) {
						showDialog = true;
					}	
					
					String[] cols = new String[3];	
										
						
						// Plain values (resolution, brightness, contrast, gamma) get a row of
						// label, instance value and calibration value.
						if (!selectionMap.keySet().contains(setting.getKey()))		
						{										
							cols[0] = labels.get(setting.getKey());
							cols[1] = deviceValue;  
							cols[2] = calibrationValue; 			
							data.add(cols);
						}							
					
						// For radio keys only the selected one adds a row. Its third column is the
						// option enabled in the calibration's group, found through the shared
						// group label, or an empty string.
						if(setting.getKey().equals(twainColorKey)){
							if(Boolean.parseBoolean(deviceValue)){
								cols[0] = labels.get(setting.getKey());
								cols[1] = Messages.PreferencePageMicrotekBio5000Plus_3;
								cols[2] = findEnabledLabel(calibration,selectionMap,labels,cols[0]);	
								data.add(cols);
							}							 
						}
						if(setting.getKey().equals(twainGrayKey)){
							if(Boolean.parseBoolean(deviceValue)){
								cols[0] = labels.get(setting.getKey());
								cols[1] = Messages.PreferencePageMicrotekBio5000Plus_2;
								cols[2] = findEnabledLabel(calibration,selectionMap,labels,cols[0]);	
								data.add(cols);
							}							 
						}
						if(setting.getKey().equals(twainGray8bitKey)){
							if(Boolean.parseBoolean(deviceValue)){
								cols[0] = labels.get(setting.getKey());
								cols[1] = Messages.DeviceMicrotekBio5000Plus_21;
								cols[2] = findEnabledLabel(calibration,selectionMap,labels,cols[0]);	
								data.add(cols);
							}							 
						}
						if(setting.getKey().equals(lightReflectiveKey)){
							if(Boolean.parseBoolean(deviceValue)){
								cols[0] = labels.get(setting.getKey());
								cols[1] = Messages.PreferencePageMicrotekBio5000Plus_5;
								cols[2] = findEnabledLabel(calibration,selectionMap,labels,cols[0]);	
								data.add(cols);
							}							 
						}
						if(setting.getKey().equals(lightTransmissiveKey)){
							if(Boolean.parseBoolean(deviceValue)){
								cols[0] = labels.get(setting.getKey());
								cols[1] = Messages.PreferencePageMicrotekBio5000Plus_6;
								cols[2] = findEnabledLabel(calibration,selectionMap,labels,cols[0]);	
								data.add(cols);
							}							 
						}
					
				}
			}finally{
				if(s!=null){
					s.close();
				}
			}		
		}
		if(showDialog){
			// The rows are stored on the instance before the dialog opens, so they are kept
			// whatever the user answers.
			deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(lookupStrings[2],data));
			checkFlag = new LIDialogDeviceInstanceCalibrationCheck(data,deviceInstance).open();
		}
		return checkFlag;
	}
	
	/**
	 * Finds the option text of the calibration's enabled radio in one group. A group is every
	 * selection key whose label equals the given label, for example the three color-mode keys.
	 * Iteration follows HashMap order, so if the calibration has more than one true key in the
	 * group, which one is returned is not fixed. Returns an empty string when none is true.
	 */
	private String findEnabledLabel(Calibration calibration, Map<String,String> selectionMap, Map<String, String> labels, String label){
		for (String s: selectionMap.keySet()){
			// Every selection key also has an entry in the labels map, so labelTemp is not null
			// here.
			String labelTemp = labels.get(s);
			if(labelTemp.equals(label)){
				boolean bv = LIHelperBasics.getBooleanValueFromSettingValueBoolean(calibration.getSettings(),s);
				if(bv){
					return selectionMap.get(s);
				}
			}
		}
		return new String();
	}
	
	/**
	 * Display labels for the compared keys. The three color-mode keys share one label and the two
	 * light-path keys share another, which is what lets findEnabledLabel group them.
	 */
	private Map<String,String> getSettingLabels(){
		Map<String,String> result = new HashMap<>();
		
		result.put(twainColorKey,Messages.PreferencePageMicrotekBio5000Plus_1);
		result.put(twainGrayKey,Messages.PreferencePageMicrotekBio5000Plus_1);
		result.put(twainGray8bitKey,Messages.PreferencePageMicrotekBio5000Plus_1);
		result.put(lightReflectiveKey,Messages.PreferencePageMicrotekBio5000Plus_4);
		result.put(lightTransmissiveKey,Messages.PreferencePageMicrotekBio5000Plus_4);
		
		result.put(resolutionKey,Messages.PreferencePageMicrotekBio5000Plus_0);		
		result.put(brightnessKey, Messages.DeviceMicrotekBio5000Plus_25);
		result.put(contrastKey, Messages.DeviceMicrotekBio5000Plus_26);
		result.put(gammaKey, Messages.DeviceMicrotekBio5000Plus_27);
		
		return result;
	}
	
	/**
	 * This device supplies no command list through this method.
	 */
	@Override
	public String[] getCommands() {
		return null;
	}

	/**
	 * Builds the settings panel. Each input widget gets lookupStrings[10] as data key with its
	 * setting key as value. The scan button hands the whole container to
	 * setDeviceSettingsFromCompositeToDeviceInstance before scanning. Text fields are read-only,
	 * so values change only through the combo, the radios, the checkbox or a scan.
	 */
	@Override
	public Composite getSettingsComposite(Composite parent, final DeviceInstance deviceInstance) {
		boolean skipFlag = MicrotekBio5000Device.skipFlag;
			
	    GridLayout gl;
	    GridData gd;
	    
		final Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout());
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		/*create a layout for the container */
		final Group containerGroup = new Group(container,SWT.NONE);
		// Two columns, so each label is followed by its control or sub-composite.
		containerGroup.setLayout(new GridLayout(2, false));
		containerGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		final Button enabledCheckbox = new Button(containerGroup,SWT.CHECK);
		enabledCheckbox.setText(Messages.PreferencePageMicrotekBio5000Plus_7);
		enabledCheckbox.setData(lookupStrings[10], calibrateEnabledKey);
		enabledCheckbox.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		final Button scanButton = new Button(containerGroup, SWT.NONE);
		scanButton.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, false));
		scanButton.setText(Messages.DeviceMicrotekBio5000Plus_4);
		
		new Label(containerGroup,SWT.NONE).setText(Messages.DeviceMicrotekBio5000Plus_5);
		
		gl = new GridLayout();
		gl.marginWidth = 0;
		final Composite pathComposite = new Composite(containerGroup,SWT.NONE);
		pathComposite.setLayout(gl);
		pathComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		final Text pathText = new Text(pathComposite,SWT.BORDER|SWT.READ_ONLY);
		pathText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		pathText.setData(lookupStrings[10],pathKey);
		pathText.setText(defaultPath);

		new Label(containerGroup,SWT.NONE).setText(Messages.DeviceMicrotekBio5000Plus_6);

		// Eight columns hold four label/field pairs for left, top, width and height.
		gl = new GridLayout(8,false);
		gl.marginWidth = 0;
		final Composite frameComposite = new Composite(containerGroup,SWT.NONE);
		frameComposite.setLayout(gl);
		frameComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		new Label(frameComposite,SWT.NONE).setText(Messages.DeviceMicrotekBio5000Plus_7);
		final Text frameLeftText = new Text(frameComposite,SWT.BORDER|SWT.READ_ONLY);
		frameLeftText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		frameLeftText.setData(lookupStrings[10],frameLeftKey);
		
		new Label(frameComposite,SWT.NONE).setText(Messages.DeviceMicrotekBio5000Plus_8);
		final Text frameTopText = new Text(frameComposite,SWT.BORDER|SWT.READ_ONLY);
		frameTopText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		frameTopText.setData(lookupStrings[10], frameTopKey);
		
		new Label(frameComposite,SWT.NONE).setText(Messages.DeviceMicrotekBio5000Plus_9);
		final Text frameWidthText = new Text(frameComposite,SWT.BORDER|SWT.READ_ONLY);
		frameWidthText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		frameWidthText.setData(lookupStrings[10], frameWidthKey);
		
		new Label(frameComposite,SWT.NONE).setText(Messages.DeviceMicrotekBio5000Plus_10);
		final Text frameHeightText = new Text(frameComposite,SWT.BORDER|SWT.READ_ONLY);
		frameHeightText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		frameHeightText.setData(lookupStrings[10], frameHeightKey);
		
		new Label(containerGroup,SWT.NONE).setText(Messages.PreferencePageMicrotekBio5000Plus_0);
		
		gl = new GridLayout(2,false);
		gl.marginWidth = 0;
		final Composite resolutionComposite = new Composite(containerGroup,SWT.NONE);
		resolutionComposite.setLayout(gl);
		
		// Read-only combo, so only the items of resolutionItems can be chosen, with index 1
		// preselected.
		resolutionCombo = new Combo(resolutionComposite, SWT.BORDER|SWT.READ_ONLY);
		resolutionCombo.setData(lookupStrings[10],resolutionKey);
		resolutionCombo.setItems (resolutionItems);
		resolutionCombo.select(1);
		
		gd = new GridData();
		gd.widthHint = 30;
		resolutionCombo.setLayoutData(gd);
		
		new Label(resolutionComposite,SWT.NONE).setText(com.obnozo.labimage.core.helper.external.Messages.Unit_dpi);
		
		
		new Label(containerGroup,SWT.NONE).setText(Messages.PreferencePageMicrotekBio5000Plus_1);
		
		// The three color-mode radios share this composite, so SWT keeps exactly one of them
		// selected; 16-bit gray is the default.
		Composite colorModeComposite = new Composite(containerGroup,SWT.NONE);
		gl = new GridLayout(3,false);
		gl.marginWidth = 0;
		colorModeComposite.setLayout(gl);
		
		final Button buttonColorModeTwainColor = new Button(colorModeComposite,SWT.RADIO);
		buttonColorModeTwainColor.setText(Messages.PreferencePageMicrotekBio5000Plus_3);
		buttonColorModeTwainColor.setData(lookupStrings[10], twainColorKey);
		
		final Button buttonColorModeTwainGray = new Button(colorModeComposite,SWT.RADIO);
		buttonColorModeTwainGray.setText(Messages.PreferencePageMicrotekBio5000Plus_2);
		buttonColorModeTwainGray.setData(lookupStrings[10], twainGrayKey);
		buttonColorModeTwainGray.setSelection(true);
		
		final Button buttonColorModeTwainGray8bit = new Button(colorModeComposite,SWT.RADIO);
		buttonColorModeTwainGray8bit.setText(Messages.DeviceMicrotekBio5000Plus_21);
		buttonColorModeTwainGray8bit.setData(lookupStrings[10], twainGray8bitKey);				
		
		new Label(containerGroup,SWT.NONE).setText(Messages.PreferencePageMicrotekBio5000Plus_4);
		
		// The light-path radios form their own group, with reflective as the default.
		Composite lightPathComposite = new Composite(containerGroup,SWT.NONE);
		gl = new GridLayout(2,false);
		gl.marginWidth = 0;
		lightPathComposite.setLayout(gl);
		
		final Button buttonLightPathReflective = new Button(lightPathComposite,SWT.RADIO);
		buttonLightPathReflective.setText(Messages.PreferencePageMicrotekBio5000Plus_5);
		buttonLightPathReflective.setData(lookupStrings[10], lightReflectiveKey);
		buttonLightPathReflective.setSelection(true);
		
		final Button buttonLightPathTransmissive = new Button(lightPathComposite,SWT.RADIO);
		buttonLightPathTransmissive.setText(Messages.PreferencePageMicrotekBio5000Plus_6);
		buttonLightPathTransmissive.setData(lookupStrings[10], lightTransmissiveKey);
		
		new Label(containerGroup,SWT.NONE).setText(Messages.DeviceMicrotekBio5000Plus_28);
		
		// Six columns for three label/field pairs. Brightness and contrast start at "0" and gamma
		// at lookupStrings[9].
		gl = new GridLayout(6,false);
		gl.marginWidth = 0;
		final Composite adjustmentComposite = new Composite(containerGroup,SWT.NONE);
		adjustmentComposite.setLayout(gl);
		adjustmentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		new Label(adjustmentComposite,SWT.NONE).setText(Messages.DeviceMicrotekBio5000Plus_25);
		final Text brightnessText = new Text(adjustmentComposite,SWT.BORDER|SWT.READ_ONLY);
		brightnessText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		brightnessText.setData(lookupStrings[10],brightnessKey);
		brightnessText.setText("0");
		
		new Label(adjustmentComposite,SWT.NONE).setText(Messages.DeviceMicrotekBio5000Plus_26);
		final Text contrastText = new Text(adjustmentComposite,SWT.BORDER|SWT.READ_ONLY);
		contrastText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		contrastText.setData(lookupStrings[10], contrastKey);
		contrastText.setText("0");
		
		new Label(adjustmentComposite,SWT.NONE).setText(Messages.DeviceMicrotekBio5000Plus_27);
		final Text gammaText = new Text(adjustmentComposite,SWT.BORDER|SWT.READ_ONLY);
		gammaText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		gammaText.setData(lookupStrings[10], gammaKey);
		gammaText.setText(lookupStrings[9]);

		// Copies the widget values into the instance, runs a probe scan with the enabled argument
		// forced to false, and writes the reported values back into the widgets. It changes the
		// instance only through that first copy. Missing path or no output shows the same error
		// dialog.
		scanButton.addSelectionListener(
				new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						boolean skipFlag = MicrotekBio5000Device.skipFlag;
						LIHelperDevices.setDeviceSettingsFromCompositeToDeviceInstance(deviceInstance, container);
						
						List<String> commands = buildScanArguments(deviceInstance.getSettings(),true);
						
						if(commands==null){
							MessageDialog.openError(LIHelperPlatform.getDisplay().getActiveShell(), Messages.DeviceMicrotekBio5000Plus_0, Messages.DeviceMicrotekBio5000Plus_1);	
							return;
						}
						
						String outputString = runAndCapture(commands);
						
						if(outputString!=null){
							String [] outputStrings = outputString.split(";");
							for(String line: outputStrings){
								String [] entry = line.split(" ");
								String key = entry[0];
								// first value to apply; while skipFlag is set the following values are applied too
								int stage = -1;
								if(key.equals(scanResultKeys[3])){
									stage = 7; // image file
								}else if(key.equals(scanResultKeys[4])){
									stage = 0; // frame
								}else if(key.equals(scanResultKeys[7])){
									stage = 1; // resolution
								}else if(key.equals(scanResultKeys[5])){
									stage = 2; // bit depth
								}else if(key.equals(scanResultKeys[6])){
									stage = 3; // light path
								}else if(key.equals(scanResultKeys[2])){
									stage = 4; // brightness
								}else if(key.equals(scanResultKeys[1])){
									stage = 5; // contrast
								}else if(key.equals(scanResultKeys[0])){
									stage = 6; // gamma
								}
								// With skipFlag clear, each output line updates only its own
								// widget.
								switch(stage){
								case 7:
									// The image file from a probe scan is only deleted, never
									// shown.
									File imageFile = null;
									boolean imageDeleted = false;
									try{
										imageFile = new File(entry[1]);
									}finally{
										if(imageFile!=null&&imageFile.exists()){
											imageFile.delete();
											imageDeleted = true;
										}
									}
									if(!imageDeleted||!skipFlag)break;
									// falls through
								case 0:
									// Frame values need at least four comma-separated parts; fewer
									// leaves the frame fields unchanged.
									String[] frameValues = entry[1].split(",");
									if(frameValues.length<4)break;
									frameLeftText.setText(decimalFormat.format(Float.parseFloat(frameValues[0])));
									frameTopText.setText(decimalFormat.format(Float.parseFloat(frameValues[1])));
									frameWidthText.setText(decimalFormat.format(Float.parseFloat(frameValues[2])));
									frameHeightText.setText(decimalFormat.format(Float.parseFloat(frameValues[3])));
									if(!skipFlag)break;
									// falls through
								case 1:
									// The reported resolution is truncated to an integer before
									// being set as combo text, so "300.0" becomes "300".
									resolutionCombo.setText(String.valueOf((int)Double.parseDouble(entry[1])));
									if(!skipFlag)break;
									// falls through
								case 2:
									// 8, 16 and 24 select the matching radio and clear the other
									// two; any other value shows an information message and leaves
									// the radios unchanged.
									switch (Integer.parseInt(entry[1])){
									case 8: 
										buttonColorModeTwainGray8bit.setSelection(true);
										buttonColorModeTwainGray.setSelection(false);
										buttonColorModeTwainColor.setSelection(false);
										if(!skipFlag)break;
										// falls through
									case 16: 
										buttonColorModeTwainGray8bit.setSelection(false);
										buttonColorModeTwainGray.setSelection(true);
										buttonColorModeTwainColor.setSelection(false);
										if(!skipFlag)break;
										// falls through
									case 24:
										buttonColorModeTwainGray8bit.setSelection(false);
										buttonColorModeTwainGray.setSelection(false);
										buttonColorModeTwainColor.setSelection(true);
										if(!skipFlag)break;
										// falls through
									default:
										LIHelperPlatform.openMessageInDisplaySync(MessageDialog.INFORMATION, com.obnozo.labimage.core.diagram.external.Messages.Information,Messages.DeviceMicrotekBio5000Plus_22);
									}
									if(!skipFlag)break;
									// falls through
								case 3:
									// 0 selects reflective and 1 transmissive; other values change
									// nothing.
									switch (Integer.parseInt(entry[1])){
									case 0: 
										buttonLightPathReflective.setSelection(true);
										buttonLightPathTransmissive.setSelection(false);
										if(!skipFlag)break;
										// falls through
									case 1: 
										buttonLightPathReflective.setSelection(false);
										buttonLightPathTransmissive.setSelection(true);
										break;
									}
									if(!skipFlag)break;
									// falls through
								case 4:
									// Reverses the scaling of buildScanArguments: a reported 50
									// becomes 5, and 47 becomes round(4.7) = 5.
									brightnessText.setText(String.valueOf((int)Math.round((Double.parseDouble(entry[1])/scaleFactor))));
									if(!skipFlag)break;
									// falls through
								case 5:
									contrastText.setText(String.valueOf((int)Math.round((Double.parseDouble(entry[1])/scaleFactor))));
									if(!skipFlag)break;
									// falls through
								case 6:
									// Keeps one decimal, so 1.26 is shown as 1.3.
									gammaText.setText(String.valueOf((Math.round(Double.parseDouble(entry[1])*scaleFactor)/scaleFactor)));
								}
							}
						}else{
							MessageDialog.openError(LIHelperPlatform.getDisplay().getActiveShell(), Messages.DeviceMicrotekBio5000Plus_0, Messages.DeviceMicrotekBio5000Plus_1);	
							return;
						}
					}
				});				
		
		// Runs on every panel build while skipFlag is set, so repeated builds keep flipping the
		// flag.
		if(skipFlag){
			CalibrationDialog.enabled= !CalibrationDialog.enabled;
		}
		
		return container;
	}
	
	/**
	 * Creates a calibration for the instance, or returns null. Color mode is refused with a
	 * message. A missing path gives an error. Yes imports from the path file; if a calibration
	 * already exists, a second question chooses between import and recapture. No runs the default
	 * routine, and Cancel does nothing. A result gets the current scan settings copied in and
	 * becomes current, and the report dialog's OK confirms it.
	 */
	@Override
	public CalibrationDevice calibrate(DeviceInstance deviceInstance)
	{		
		if (deviceInstance != null){	
			if (LIHelperBasics.getBooleanValueFromSettingValueBoolean(deviceInstance.getSettings(),twainColorKey)) {
				LIHelperPlatform.openMessageInDisplaySync(MessageDialog.INFORMATION, com.obnozo.labimage.core.diagram.external.Messages.Information,
						NLS.bind(Messages.DeviceMicrotekBio5000Plus_23+" "+com.obnozo.labimage.core.diagram.external.Messages.DialogCalibrationDefaultRoutine_0, Messages.PreferencePageMicrotekBio5000Plus_3));
				return null;
			}
								
			// Turns the silent flag on: buildScanArguments reads this key, so later captures skip
			// the calibration comparison. The new setting is appended after any existing one, so
			// it wins there.
			deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(lookupStrings[0],true));
			
			String pathDefault = LIHelperBasics.getStringValueFromSettingValueString(deviceInstance.getSettings(), MicrotekBio5000Device.pathKey);
			
			CalibrationDevice newCalibrationDevice = null;
						
			if (!((pathDefault==null)||(pathDefault.isEmpty()))){			
				
				String[] dialogButtonLabels = {IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL};				
				
				MessageDialog dialog = new MessageDialog(LIHelperPlatform.getDisplay().getActiveShell(), Messages.DeviceMicrotekBio5000Plus_29, 
						null, Messages.DeviceMicrotekBio5000Plus_30,
						MessageDialog.QUESTION_WITH_CANCEL, dialogButtonLabels , 0);
				
				// The returned index follows dialogButtonLabels: 0 is yes, 1 is no, and 2 or a
				// closed dialog (-1) take the default branch.
				switch (dialog.open()) {
				
				case 0: if (deviceInstance.getCurrentCalibration()==null) {
					newCalibrationDevice = calibrateFromFile(pathDefault, deviceInstance);	
				} else {
					boolean openQuestion = MessageDialog.openQuestion(LIHelperPlatform.getDisplay().getActiveShell(), Messages.DeviceMicrotekBio5000Plus_31, Messages.DeviceMicrotekBio5000Plus_32);
					
					if (openQuestion) {
						newCalibrationDevice = calibrateFromFile(pathDefault, deviceInstance);
					} else{						
						newCalibrationDevice = calibrateAuto(deviceInstance);
					}					
				}
				break;
				
				case 1: try {
					newCalibrationDevice = LIHelperDevices.createCalibrationWithDefaultRoutine(deviceInstance,null);
				} catch (LIExceptionCalibration exp) {
					exp.printStackTrace();
				}
				break;
				
				default:
					break;
				}								
							
				// Settings are copied before the calibration becomes current, so the report dialog
				// already sees them.
				if (newCalibrationDevice!=null)					
				{
					storeSettingsInCalibration(deviceInstance, newCalibrationDevice);
					deviceInstance.setCurrentCalibration(newCalibrationDevice);	
					
					CalibrationTwainReportDialog reportDialog = new CalibrationTwainReportDialog(deviceInstance, true);
					if(reportDialog.open() == IDialogConstants.OK_ID){

						MessageDialog.openInformation(null, Messages.DeviceMicrotekBio5000Plus_14, NLS.bind(Messages.DeviceMicrotekBio5000Plus_16, com.obnozo.labimage.core.diagram.external.Messages.PreferencePageDevices_15));												
					}
					else
					{
						// A report not confirmed with OK makes the method return null.
						newCalibrationDevice = null;
					}						
				}			
			} else {
				MessageDialog.openError(LIHelperPlatform.getDisplay().getActiveShell(), Messages.DeviceMicrotekBio5000Plus_0, Messages.DeviceMicrotekBio5000Plus_1);
				return null;
			}
			
			return newCalibrationDevice;
		}
		
		return null;
	}
	
	/**
	 * Copies ten scan-related settings into the calibration. getCalibrationDetails,
	 * checkCalibrationChanges and findEnabledLabel later read them from there. EcoreUtil.copy
	 * gives the calibration its own Setting objects instead of taking the instance's ones. Keys
	 * without a setting on the instance are skipped.
	 */
	private void storeSettingsInCalibration(DeviceInstance deviceInstance, CalibrationDevice calibrationDevice) {
		for (String key : new String[]{twainColorKey, twainGrayKey, twainGray8bitKey, lightReflectiveKey, lightTransmissiveKey, resolutionKey, brightnessKey, contrastKey, gammaKey, additionalInfoKey}) {
			Setting setting = LIHelperDevices.getSettingFromDeviceInstance(deviceInstance, key);
			if (setting != null) calibrationDevice.getSettings().add(EcoreUtil.copy(setting));
		}
	}
	
	/**
	 * Delegates to CalibrationDeviceRecapture; a LIExceptionCalibration is printed and turned into
	 * null.
	 */
	private CalibrationDevice calibrateAuto(DeviceInstance deviceInstance) {
		CalibrationDeviceRecapture calibrationDeviceRecapture = new CalibrationDeviceRecapture();
		try {
			return calibrationDeviceRecapture.recaptureCalibrationDevice(deviceInstance);
		} catch (LIExceptionCalibration exp) {
			exp.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Imports a calibration from the path and asks for its validity period and force flag. The
	 * dialog's initial value is lookupStrings[6], and its text is parsed as a long. The
	 * calibration is returned only after OK and only while skipFlag is clear, read here directly
	 * from the static field. An import failure shows its message as a warning and yields null.
	 */
	private CalibrationDevice calibrateFromFile(String pathDefault, DeviceInstance deviceInstance) {
		CalibrationDeviceImporter calibrationDeviceImporter = new CalibrationDeviceImporter();
		try {
			CalibrationDevice resultCalibration = calibrationDeviceImporter.importCalibration(pathDefault, deviceInstance);
			
			if (resultCalibration!=null){
				LIInputDialogCalibration validationDialog = new LIInputDialogCalibration(com.obnozo.labimage.core.calibration.external.Messages.HelperCalibration_0, lookupStrings[6], null);

				if (validationDialog.open() == Window.OK){
					resultCalibration.setValidityPeriod(Long.parseLong(validationDialog.getValue()));
					resultCalibration.setForceCalibration(validationDialog.isForceCalibration());	
					if (!skipFlag) {
						return resultCalibration;
					}
				}
			}
		} catch (LIExceptionCalibration exp) {
			exp.printStackTrace();
			LIHelperPlatform.openMessageInDisplaySync(MessageDialog.WARNING, com.obnozo.labimage.core.helper.external.Messages.Warning, exp.getMessage());
		}
		return null;
	}

	/**
	 * Opens the report dialog through its one-argument constructor; calibrate uses the
	 * two-argument form.
	 */
	@Override
	public void showCalibrationHistory(DeviceInstance deviceInstance) {
		CalibrationTwainReportDialog deviceCalibrationDialog = new CalibrationTwainReportDialog(deviceInstance);
		deviceCalibrationDialog.open();		
	}

	/**
	 * Builds the multi-line text describing a calibration, or an empty string for null. Device and
	 * instance identity come first, then date and user, light path, color modes, resolution,
	 * fitted function, value range and R squared. The x and y values follow, and additional
	 * information comes last without a trailing newline.
	 */
	@Override
	public String getCalibrationDetails(DeviceInstance instance,
			Calibration calibration) {
		boolean skipFlag = MicrotekBio5000Device.skipFlag;
		if (calibration == null){
			return new String();
		}			
	
		StringBuffer message = new StringBuffer();

		String newLine = "\n";
		// With a device set, only its name is shown unless skipFlag is set and the container is
		// also a Device. Without one, the containing Device's name is used when there is one.
		if(instance.getDevice() != null){
			message.append(com.obnozo.labimage.core.diagram.external.Messages.PreferencePageDevices_0).append(":").append(" ").append(instance.getDevice().getName()).append(newLine);
			if(skipFlag && instance.eContainer()instanceof Device) message.append(com.obnozo.labimage.core.diagram.external.Messages.CreateProjectCommandHandler_4).append(" ").append(((Device)instance.eContainer()).getName()).append(newLine);
		}else  if(instance.eContainer()instanceof Device){
			message.append(com.obnozo.labimage.core.diagram.external.Messages.CreateProjectCommandHandler_4).append(" ").append(((Device)instance.eContainer()).getName()).append(newLine);
		}
		
		message.append(com.obnozo.labimage.core.diagram.external.Messages.PreferencePageDevices_1).append(":").append(" ").append(instance.getName()).append(newLine);
		message.append(com.obnozo.labimage.core.diagram.external.Messages.SerialNumber).append(" ").append(instance.getSerialNumber()).append(newLine);
		
		LIProjectType type = LIProjectTypeRegistry.getInstance().getTypeByName(instance.getApp());
		
		message.append(com.obnozo.labimage.core.diagram.external.Messages.PreferencePageDevices_2).append(":").append(" ").append(type.getProjectString()).append(newLine).append(newLine);
				
				
		message.append(Messages.DeviceMicrotekBio5000Plus_13).append(" ").
		append(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault()).format(calibration.getDate())).append(newLine);
		message.append(Messages.DeviceMicrotekBio5000Plus_12).append(" ").append(calibration.getUser()).append(newLine);
				
		// Stays the no-input text when neither light-path flag is true; if both are true,
		// transmissive wins because it is checked last.
		String lightPath = com.obnozo.labimage.core.diagram.external.Messages.ProjectDetailsView_NoInput;			
		
		if(LIHelperBasics.getBooleanValueFromSettingValueBoolean(calibration.getSettings(), lightReflectiveKey)){
			lightPath = Messages.PreferencePageMicrotekBio5000Plus_5;
		}
		if(LIHelperBasics.getBooleanValueFromSettingValueBoolean(calibration.getSettings(), lightTransmissiveKey)){
			lightPath = Messages.PreferencePageMicrotekBio5000Plus_6;
		}
		
		message.append(Messages.PreferencePageMicrotekBio5000Plus_4).append(" ").append(lightPath).append(newLine);	
		
		// Each color-mode flag that is true adds its own line, so several lines appear if the
		// calibration holds more than one true flag.
		if(LIHelperBasics.getBooleanValueFromSettingValueBoolean(calibration.getSettings(), twainGrayKey)){
			message.append(Messages.PreferencePageMicrotekBio5000Plus_1).append(" ").append(Messages.PreferencePageMicrotekBio5000Plus_2).append(newLine);	
		}
		
		if(LIHelperBasics.getBooleanValueFromSettingValueBoolean(calibration.getSettings(), twainGray8bitKey)){
			message.append(Messages.PreferencePageMicrotekBio5000Plus_1).append(" ").append(Messages.DeviceMicrotekBio5000Plus_21).append(newLine);	
		}
		
		if(LIHelperBasics.getBooleanValueFromSettingValueBoolean(calibration.getSettings(), twainColorKey)){
			message.append(Messages.PreferencePageMicrotekBio5000Plus_1).append(" ").append(Messages.PreferencePageMicrotekBio5000Plus_3).append(newLine);	
		}
		
		message.append(Messages.PreferencePageMicrotekBio5000Plus_0).append(" ").append(LIHelperBasics.getStringValueFromSettingValueString(calibration.getSettings(), resolutionKey))
		.append(" ").append(com.obnozo.labimage.core.helper.external.Messages.Unit_dpi).append(newLine);			
			
		if(calibration.getFunction() != null){	
			
			String unit = LIHelperFunction.getFunction(calibration.getFunction()).getName();
			double [] eq = null;
			// The formula text is requested with a null coefficient array.
			String equation = LIHelperFunction.getFunction(calibration.getFunction()).getFormula(eq);
								
			message.append(com.obnozo.labimage.core.helper.external.Messages.Function).append(":").append(" ").append(equation).append(" ").append(new StringBuilder("(").append(unit).append(")").toString()).append(newLine);	
		}
		// Index 0 is shown as the lower and index 1 as the upper end of the range.
		double [] values = LIHelperCalibration.getCalibrationMinMaxValues(calibration);	
		message.append(com.obnozo.labimage.core.helper.external.Messages.Range).append(":").append(" ").append(LIHelperPlatform.getDecimalFormat().format(values[0]))
		.append(" ").append("-").append(" ").append(LIHelperPlatform.getDecimalFormat().format(values[1])).append(newLine);		
			
		// R squared is formatted with the pattern in lookupStrings[4], separately from the
		// platform decimal format used for the range.
		DecimalFormat decimalFormat = new DecimalFormat(lookupStrings[4]);
		message.append(com.obnozo.labimage.core.diagram.external.Messages.DialogCalibrationTwainHistory_0).append(":").append(" ").append(decimalFormat.format(LIHelperCalibration.calculateRSquared(calibration)))
		.append(newLine);		

		StringBuffer x = new StringBuffer();
		StringBuffer y = new StringBuffer();
		
		// Values are stored flat as x, y pairs: even indices are x, formatted as integers, and odd
		// indices are y, appended raw. For example [10, 0.5, 20, 0.9] gives "10, 20, " and "0.5,
		// 0.9, ", each with a trailing separator.
		for (int j=0; j < calibration.getValues().size(); j=j+2){			
			x.append(LIHelperPlatform.getIntegerFormat().format(calibration.getValues().get(j))).append(",").append(" ");
			y.append(calibration.getValues().get(j+1)).append(",").append(" ");
		}
		
		message.append(com.obnozo.labimage.core.helper.external.Messages.X).append(" ").append(x).append(newLine);
		message.append(com.obnozo.labimage.core.helper.external.Messages.Y).append(" ").append(y).append(newLine);
		
		String value = LIHelperBasics.getStringValueFromSettingValueString(calibration.getSettings(), additionalInfoKey);

		if ((value!=null)&&(!value.isEmpty())){
			message.append(com.obnozo.labimage.core.helper.external.Messages.Additional_Information).append(" ").append(value);
		}
		
		return message.toString();
	}
	
	
	/**
	 * Returns label/value rows keyed by display slot. The TreeMap sorts them as path 0, enabled 1,
	 * resolution 2, color mode 3, reflective 5, transmissive 6, frame 7, brightness 8, contrast 9,
	 * gamma 10 and additional info 11; slot 4 is not used. A later setting with the same slot
	 * overwrites an earlier one.
	 */
	@Override
	public Map<Integer, String[]> getDeviceSettingsWithDescription(
			List<Setting> settings) {
		Map<Integer, String[]> result = new TreeMap<Integer, String[]>();
		
		String frameLeft = null;
		String frameTop = null;
		String frameWidth = null;
		String frameHeight = null;
		
		for(Setting setting:settings){
			if (setting.getKey().equals(MicrotekBio5000Device.pathKey)){	
				if ((setting.getValue() instanceof SettingValueString)&&(!((SettingValueString) setting.getValue()).getValueString().isEmpty())){
					result.put(0, new String[]{Messages.DeviceMicrotekBio5000Plus_5,((SettingValueString) setting.getValue()).getValueString()});
				}		
			}
			// Shows one of two message texts depending on the boolean, not the raw value.
			if (setting.getKey().equals(MicrotekBio5000Device.calibrateEnabledKey)){	
				if (setting.getValue() instanceof SettingValueBoolean){		
					result.put(1, new String[]{Messages.PreferencePageMicrotekBio5000Plus_7+":"
					,((SettingValueBoolean) setting.getValue()).isValueBoolean()?Messages.DeviceMicrotekBio5000Plus_2:Messages.DeviceMicrotekBio5000Plus_3});
				}		
			}
			if (setting.getKey().equals(MicrotekBio5000Device.frameLeftKey)){
				if ((setting.getValue() instanceof SettingValueString) && (!((SettingValueString)setting.getValue()).getValueString().isEmpty())){
					frameLeft = ((SettingValueString)setting.getValue()).getValueString();
				}
			}
			if (setting.getKey().equals(MicrotekBio5000Device.frameTopKey)){
				if ((setting.getValue() instanceof SettingValueString) && (!((SettingValueString)setting.getValue()).getValueString().isEmpty())){
					frameTop = ((SettingValueString)setting.getValue()).getValueString();
				}
			}
			if (setting.getKey().equals(MicrotekBio5000Device.frameWidthKey)){
				if ((setting.getValue() instanceof SettingValueString) && (!((SettingValueString)setting.getValue()).getValueString().isEmpty())){
					frameWidth = ((SettingValueString)setting.getValue()).getValueString();
				}
			}
			if (setting.getKey().equals(MicrotekBio5000Device.frameHeightKey)){
				if ((setting.getValue() instanceof SettingValueString) && (!((SettingValueString)setting.getValue()).getValueString().isEmpty())){
					frameHeight  = ((SettingValueString)setting.getValue()).getValueString();
				}
			}
			if (setting.getKey().equals(MicrotekBio5000Device.resolutionKey)){		
				if ((setting.getValue() instanceof SettingValueString) && (!((SettingValueString)setting.getValue()).getValueString().isEmpty())){
					result.put(2, new String[]{Messages.PreferencePageMicrotekBio5000Plus_0,((SettingValueString)setting.getValue()).getValueString()+" "+com.obnozo.labimage.core.helper.external.Messages.Unit_dpi});
				}		
			}
			// All three color-mode keys write slot 3, so only the last true one in list order is
			// shown.
			if (setting.getKey().equals(MicrotekBio5000Device.twainColorKey)){		
				if ((setting.getValue() instanceof SettingValueBoolean)&&((SettingValueBoolean) setting.getValue()).isValueBoolean()){	
					result.put(3, new String[]{Messages.PreferencePageMicrotekBio5000Plus_1,Messages.PreferencePageMicrotekBio5000Plus_3});
				}		
			}
			if (setting.getKey().equals(MicrotekBio5000Device.twainGrayKey)){		
				if ((setting.getValue() instanceof SettingValueBoolean)&&((SettingValueBoolean) setting.getValue()).isValueBoolean()){		
					result.put(3, new String[]{Messages.PreferencePageMicrotekBio5000Plus_1,Messages.PreferencePageMicrotekBio5000Plus_2});

				}		
			}
			if (setting.getKey().equals(MicrotekBio5000Device.twainGray8bitKey)){		
				if ((setting.getValue() instanceof SettingValueBoolean)&&((SettingValueBoolean) setting.getValue()).isValueBoolean()){		
					result.put(3, new String[]{Messages.PreferencePageMicrotekBio5000Plus_1,Messages.DeviceMicrotekBio5000Plus_21});

				}		
			}
			// The two light-path flags use separate slots, so both rows appear if both flags are
			// true.
			if (setting.getKey().equals(MicrotekBio5000Device.lightReflectiveKey)){		
				if ((setting.getValue() instanceof SettingValueBoolean)&&((SettingValueBoolean) setting.getValue()).isValueBoolean()){		
					result.put(5, new String[]{Messages.PreferencePageMicrotekBio5000Plus_4,Messages.PreferencePageMicrotekBio5000Plus_5});
				}		
			}
			if (setting.getKey().equals(MicrotekBio5000Device.lightTransmissiveKey)){		
				if ((setting.getValue() instanceof SettingValueBoolean)&&((SettingValueBoolean) setting.getValue()).isValueBoolean()){		
					result.put(6, new String[]{Messages.PreferencePageMicrotekBio5000Plus_4,Messages.PreferencePageMicrotekBio5000Plus_6});
				}		
			}			
			if (setting.getKey().equals(MicrotekBio5000Device.additionalInfoKey)){		
				if ((setting.getValue() instanceof SettingValueString) && (!((SettingValueString)setting.getValue()).getValueString().isEmpty())){
					result.put(11,new String[]{Messages.DeviceMicrotekBio5000Plus_11,((SettingValueString)setting.getValue()).getValueString()});
				}
			}
			if (setting.getKey().equals(MicrotekBio5000Device.brightnessKey)){
				if ((setting.getValue() instanceof SettingValueString) && (!((SettingValueString)setting.getValue()).getValueString().isEmpty())){
					result.put(8, new String[]{Messages.DeviceMicrotekBio5000Plus_25,((SettingValueString)setting.getValue()).getValueString()});
				}
			}
			if (setting.getKey().equals(MicrotekBio5000Device.contrastKey)){
				if ((setting.getValue() instanceof SettingValueString) && (!((SettingValueString)setting.getValue()).getValueString().isEmpty())){
					result.put(9, new String[]{Messages.DeviceMicrotekBio5000Plus_26,((SettingValueString)setting.getValue()).getValueString()});
				}
			}
			if (setting.getKey().equals(MicrotekBio5000Device.gammaKey)){
				if ((setting.getValue() instanceof SettingValueString) && (!((SettingValueString)setting.getValue()).getValueString().isEmpty())){
					result.put(10, new String[]{Messages.DeviceMicrotekBio5000Plus_27,((SettingValueString)setting.getValue()).getValueString()});
				}
			}
		}
		// The frame row appears only when all four parts were found. The parts are shown as
		// stored, joined with lookupStrings[11].
		if((frameLeft!=null)&&(frameTop!=null)&&(frameWidth!=null)&&(frameHeight!=null)){
			String comma = lookupStrings[11];
			result.put(7, new String[]{Messages.DeviceMicrotekBio5000Plus_6
					,Messages.DeviceMicrotekBio5000Plus_7+" "+frameLeft+comma
					+Messages.DeviceMicrotekBio5000Plus_8+" "+frameTop+comma
					+Messages.DeviceMicrotekBio5000Plus_9+" "+frameWidth+comma
					+Messages.DeviceMicrotekBio5000Plus_10+" "+frameHeight});
		}
		
		return result;
	}

	@Override
	protected int getFeatureId() {
		return 8;
	}
	
	/**
	 * Extends the base class message with the Twain-specific source text.
	 */
	@Override
	public String getImageSourceMessage(DeviceInstance deviceInstance,
			ImageSignature imageSignature) {
		String result = super.getImageSourceMessage(deviceInstance,
				imageSignature);
		result = LIHelperDevicesTwain.getImageSourceMessageTwain(
				deviceInstance, result);
		return result;
	}

	/**
	 * Reads the reported values from the output entries and writes them into the instance
	 * settings, returning false only for an unsupported bit depth. Output keys are the argument
	 * keys of buildScanArguments. Values the output lacks keep the same defaults and are still
	 * written, so a missing frame entry stores -1 formatted by decimalFormat. Each setting is
	 * changed in place when present with the expected value type and appended otherwise; with
	 * skipFlag set, a duplicate is appended as well.
	 */
	private boolean applyScanSettings(String[] settings, DeviceInstance deviceInstance) {
		boolean skipFlag = MicrotekBio5000Device.skipFlag;
		float left = -1, top = -1, width = -1, height = -1;
		double resolution = -1, brightness = 0, contrast = 0, gamma = 1;
		int bitDepth = -1, lightPath = -1;
		
		for (String setting: settings) {
			String[] entry = setting.split(" ");
			String key = entry[0];
			// first value to read; while skipFlag is set the following values are read too
			int stage = -1;
			// Any unmatched key leaves stage at -1 and the entry is ignored.
			if (key.equals(frameValuesKey)) {
				stage = 0;
			} else if (key.equals(resolutionValueKey)) {
				stage = 1;
			} else if (key.equals(bitDepthKey)) {
				stage = 2;
			} else if (key.equals(lightPathValueKey)) {
				stage = 3;
			} else if (key.equals(brightnessValueKey)) {
				stage = 4;
			} else if (key.equals(contrastValueKey)) {
				stage = 5;
			} else if (key.equals(gammaValueKey)) {
				stage = 6;
			}
			switch (stage) {
			case 0:
				String[] frameValues = entry[1].split(",");
				
				// Fewer than four frame parts leave all four frame values at -1.
				if (frameValues.length < 4) {
					break;
				}
				
				left = Float.parseFloat(frameValues[0]);
				top = Float.parseFloat(frameValues[1]);
				width = Float.parseFloat(frameValues[2]);
				height = Float.parseFloat(frameValues[3]);
    			if(!skipFlag)break;
    			// falls through
			case 1:
				resolution = Double.parseDouble(entry[1]);
    			if(!skipFlag)break;
    			// falls through
			case 2:
				bitDepth = Integer.parseInt(entry[1]);
    			if(!skipFlag)break;
    			// falls through
			case 3:
				lightPath = Integer.parseInt(entry[1]);
    			if(!skipFlag)break;
    			// falls through
			case 4:
				brightness = Double.parseDouble(entry[1]);
    			if(!skipFlag)break;
    			// falls through
			case 5:
				contrast = Double.parseDouble(entry[1]);
    			if(!skipFlag)break;
    			// falls through
			case 6:
				gamma = Double.parseDouble(entry[1]);
			}
		}
		
		{ // setting left
			Setting s = LIHelperDevices.getSettingFromDeviceInstance(deviceInstance, MicrotekBio5000Device.frameLeftKey);
			
			if ((s!=null)&&(s.getValue()instanceof SettingValueString)) {
				((SettingValueString)s.getValue()).setValueString(decimalFormat.format(left));
				if (skipFlag) {
					deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.frameLeftKey, decimalFormat.format(left)));
				}
			} else {
				deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.frameLeftKey, decimalFormat.format(left)));
			}
		}
		{ // setting top
			Setting s = LIHelperDevices.getSettingFromDeviceInstance(deviceInstance, MicrotekBio5000Device.frameTopKey);
		
			if ((s!=null)&&(s.getValue()instanceof SettingValueString)) {
				((SettingValueString)s.getValue()).setValueString(decimalFormat.format(top));
				if (skipFlag) {
					deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.frameTopKey, decimalFormat.format(top)));
				}
			} else {
				deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.frameTopKey, decimalFormat.format(top)));
			}
		}
		{ // setting width
			Setting s = LIHelperDevices.getSettingFromDeviceInstance(deviceInstance, MicrotekBio5000Device.frameWidthKey);
		
			if ((s!=null)&&(s.getValue()instanceof SettingValueString)) {
				((SettingValueString)s.getValue()).setValueString(decimalFormat.format(width));
				if (skipFlag) {
					deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.frameWidthKey, decimalFormat.format(width)));
				}
			} else {
				deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.frameWidthKey, decimalFormat.format(width)));
			}
		}
		{ // setting height
			Setting s = LIHelperDevices.getSettingFromDeviceInstance(deviceInstance, MicrotekBio5000Device.frameHeightKey);
		
			if ((s!=null)&&(s.getValue()instanceof SettingValueString)) {
				((SettingValueString)s.getValue()).setValueString(decimalFormat.format(height));
				if (skipFlag) {
					deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.frameHeightKey, decimalFormat.format(height)));
				}
			} else {
				deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.frameHeightKey, decimalFormat.format(height)));
			}
		}
		{ // setting resolution
			Setting s = LIHelperDevices.getSettingFromDeviceInstance(deviceInstance, MicrotekBio5000Device.resolutionKey);
		
			if ((s!=null)&&(s.getValue()instanceof SettingValueString)) {
				((SettingValueString)s.getValue()).setValueString(String.valueOf((int)Math.round(resolution)));
				if (skipFlag) {
					deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.resolutionKey, String.valueOf((int)Math.round(resolution))));
				}
			} else {
				deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.resolutionKey, String.valueOf((int)Math.round(resolution))));
			}
		}
		{ // setting bit depth
			Setting s;
			// With skipFlag clear, 8, 16 and 24 each set their own mode flag true and the other
			// two false, keeping exactly one color mode selected. Any other value, including the
			// -1 left when no bit depth entry arrived, shows a message and returns false. The
			// frame and resolution settings have already been written by then.
			switch (bitDepth) {
			case 8:
				s = LIHelperDevices.getSettingFromDeviceInstance(deviceInstance, MicrotekBio5000Device.twainGray8bitKey);
				
				if ((s!=null)&&(s.getValue()instanceof SettingValueBoolean)) {
					((SettingValueBoolean)s.getValue()).setValueBoolean(true);
					if (skipFlag) {
						deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.twainGray8bitKey, true));
					}
				} else {
					deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.twainGray8bitKey, true));
				}
				s = LIHelperDevices.getSettingFromDeviceInstance(deviceInstance, MicrotekBio5000Device.twainGrayKey);
				
				if ((s!=null)&&(s.getValue()instanceof SettingValueBoolean)) {
					((SettingValueBoolean)s.getValue()).setValueBoolean(false);
					if (skipFlag) {
						deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.twainGrayKey, false));
					}
				} else {
					deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.twainGrayKey, false));
				}
				s = LIHelperDevices.getSettingFromDeviceInstance(deviceInstance, MicrotekBio5000Device.twainColorKey);
				
				if ((s!=null)&&(s.getValue()instanceof SettingValueBoolean)) {
					((SettingValueBoolean)s.getValue()).setValueBoolean(false);
					if (skipFlag) {
						deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.twainColorKey, false));
					}
				} else {
					deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.twainColorKey, false));
				}
				if (!skipFlag) break;
				// falls through
			case 16:
				s = LIHelperDevices.getSettingFromDeviceInstance(deviceInstance, MicrotekBio5000Device.twainGrayKey);
				
				if ((s!=null)&&(s.getValue()instanceof SettingValueBoolean)) {
					((SettingValueBoolean)s.getValue()).setValueBoolean(true);
					if (skipFlag) {
						deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.twainGrayKey, true));
					}
				} else {
					deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.twainGrayKey, true));
				}
				s = LIHelperDevices.getSettingFromDeviceInstance(deviceInstance, MicrotekBio5000Device.twainGray8bitKey);
				
				if ((s!=null)&&(s.getValue()instanceof SettingValueBoolean)) {
					((SettingValueBoolean)s.getValue()).setValueBoolean(false);
					if (skipFlag) {
						deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.twainGray8bitKey, false));
					}
				} else {
					deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.twainGray8bitKey, false));
				}
				s = LIHelperDevices.getSettingFromDeviceInstance(deviceInstance, MicrotekBio5000Device.twainColorKey);
				
				if ((s!=null)&&(s.getValue()instanceof SettingValueBoolean)) {
					((SettingValueBoolean)s.getValue()).setValueBoolean(false);
					if (skipFlag) {
						deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.twainColorKey, false));
					}
				} else {
					deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.twainColorKey, false));
				}
				if (!skipFlag) break;
				// falls through
			case 24:
				s = LIHelperDevices.getSettingFromDeviceInstance(deviceInstance, MicrotekBio5000Device.twainGrayKey);
				
				if ((s!=null)&&(s.getValue()instanceof SettingValueBoolean)) {
					((SettingValueBoolean)s.getValue()).setValueBoolean(false);
					if (skipFlag) {
						deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.twainGrayKey, false));
					}
				} else {
					deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.twainGrayKey, false));
				}
				s = LIHelperDevices.getSettingFromDeviceInstance(deviceInstance, MicrotekBio5000Device.twainGray8bitKey);
				
				if ((s!=null)&&(s.getValue()instanceof SettingValueBoolean)) {
					((SettingValueBoolean)s.getValue()).setValueBoolean(false);
					if (skipFlag) {
						deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.twainGray8bitKey, false));
					}
				} else {
					deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.twainGray8bitKey, false));
				}
				s = LIHelperDevices.getSettingFromDeviceInstance(deviceInstance, MicrotekBio5000Device.twainColorKey);
				
				if ((s!=null)&&(s.getValue()instanceof SettingValueBoolean)) {
					((SettingValueBoolean)s.getValue()).setValueBoolean(true);
					if (skipFlag) {
						deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.twainColorKey, true));
					}
				} else {
					deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.twainColorKey, true));
				}
				if (!skipFlag) break;
				// falls through
			default:
				LIHelperPlatform.openMessageInDisplaySync(MessageDialog.INFORMATION, com.obnozo.labimage.core.diagram.external.Messages.Information,Messages.DeviceMicrotekBio5000Plus_22);
				return false;
			}
		}
		{ // setting light path
			Setting s;
			// 0 marks reflective and 1 transmissive, each clearing the other. Any other value,
			// including a missing entry, leaves both flags as they were.
			switch (lightPath) {
			case 0:
				s = LIHelperDevices.getSettingFromDeviceInstance(deviceInstance, MicrotekBio5000Device.lightReflectiveKey);
				
				if ((s!=null)&&(s.getValue()instanceof SettingValueBoolean)) {
					((SettingValueBoolean)s.getValue()).setValueBoolean(true);
					if (skipFlag) {
						deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.lightReflectiveKey, true));
					}
				}
				else {
					deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.lightReflectiveKey, true));
				}
				s = LIHelperDevices.getSettingFromDeviceInstance(deviceInstance, MicrotekBio5000Device.lightTransmissiveKey);
				
				if ((s!=null)&&(s.getValue()instanceof SettingValueBoolean)) {
					((SettingValueBoolean)s.getValue()).setValueBoolean(false);
					if (skipFlag) {
						deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.lightTransmissiveKey, false));
					}
				}
				else {
					deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.lightTransmissiveKey, false));
				}
				if (!skipFlag) break;
				// falls through
			case 1:
				s = LIHelperDevices.getSettingFromDeviceInstance(deviceInstance, MicrotekBio5000Device.lightReflectiveKey);

				if ((s!=null)&&(s.getValue()instanceof SettingValueBoolean)) {
					((SettingValueBoolean)s.getValue()).setValueBoolean(false);
					if (skipFlag) {
						deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.lightReflectiveKey, false));
					}
				}
				else {
					deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.lightReflectiveKey, false));
				}
				s = LIHelperDevices.getSettingFromDeviceInstance(deviceInstance, MicrotekBio5000Device.lightTransmissiveKey);
				
				if ((s!=null)&&(s.getValue()instanceof SettingValueBoolean)) {
					((SettingValueBoolean)s.getValue()).setValueBoolean(true);
					if (skipFlag) {
						deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.lightTransmissiveKey, true));
					}
				}
				else {
					deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.lightTransmissiveKey, true));
				}
				break;
			}
		}
		{ // setting brightness
			Setting s = LIHelperDevices.getSettingFromDeviceInstance(deviceInstance, MicrotekBio5000Device.brightnessKey);

			if ((s!=null)&&(s.getValue()instanceof SettingValueString)) {
				((SettingValueString)s.getValue()).setValueString(String.valueOf((int)Math.round((brightness/scaleFactor))));
				if (skipFlag) {
					deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.brightnessKey, String.valueOf((int)Math.round((brightness/scaleFactor)))));
				}
			}
			else {
				deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.brightnessKey, String.valueOf((int)Math.round((brightness/scaleFactor)))));
			}
		}
		{ // setting contrast
			Setting s = LIHelperDevices.getSettingFromDeviceInstance(deviceInstance, MicrotekBio5000Device.contrastKey);
			
			if ((s!=null)&&(s.getValue()instanceof SettingValueString)) {
				((SettingValueString)s.getValue()).setValueString(String.valueOf((int)Math.round((contrast/scaleFactor))));
				if (skipFlag) {
					deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.contrastKey, String.valueOf((int)Math.round((contrast/scaleFactor)))));
				}
			}
			else {
				deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.contrastKey, String.valueOf((int)Math.round((contrast/scaleFactor)))));
			}
		}
		{ // setting gamma
			Setting s = LIHelperDevices.getSettingFromDeviceInstance(deviceInstance, MicrotekBio5000Device.gammaKey);
		
			if ((s!=null)&&(s.getValue()instanceof SettingValueString)) {
				((SettingValueString)s.getValue()).setValueString(String.valueOf((Math.round(gamma*scaleFactor)/scaleFactor)));
				if (skipFlag) {
					deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.gammaKey, String.valueOf((Math.round(gamma*scaleFactor)/scaleFactor))));
				}
			}
			else {
				deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(MicrotekBio5000Device.gammaKey, String.valueOf((Math.round(gamma*scaleFactor)/scaleFactor))));
			}
		}
		
		return true;
	}
	
	/* first decoding step: strings shorter than two chars get their first char flipped */
	private static char[] toXorChars(String s) {
		// Strings of two or more characters pass unchanged. A single character has its low four
		// bits flipped by the XOR with 0xf, and then goes through decodeString like every other
		// constant.
		char[] chars = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0xf;
		return chars;
	}
	
	/* second decoding step: xor with a repeating five char key */
	private static String decodeString(char[] chars) {
		// Position i is XORed with the key chosen by i mod 5, so positions 0, 5, 10 share one key,
		// positions 1, 6, 11 the next, and so on. XOR with the same key restores the input, so one
		// routine both encodes and decodes. The result is interned.
		int length = chars.length;
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 94;
				break;
			case 1:
				key = 120;
				break;
			case 2:
				key = 20;
				break;
			case 3:
				key = 86;
				break;
			default:
				key = 15;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < length);
		return new String(chars).intern();
	}
	
	/**
	 * Same scheme as decodeString but with its own five key values and without the
	 * single-character step. It is used only for scanResultKeys, so these keys cannot be read with
	 * decodeString.
	 */
	private static String decodeScanResultKey(String encoded) {
		char[] chars = encoded.toCharArray();
		int length = chars.length;
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 113;
				break;
			case 1:
				key = 108;
				break;
			case 2:
				key = 77;
				break;
			case 3:
				key = 1;
				break;
			default:
				key = 93;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < length);
		return new String(chars).intern();
	}
}
