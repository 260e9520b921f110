/*
 * Holds this device plugin's localized strings as public static fields that NLS fills when the
 * class loads. The bundle name is kept XOR-encoded and is decoded by decode while the static field
 * initializer runs. Java runs static initializers in source order, so BUNDLE_NAME is set before
 * the static block passes it to NLS.initializeMessages, which assigns each field the bundle entry
 * of the same name.
 */
package com.obnozo.labimage.devices.microtek.bio5000.plus.external;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * This must stay above the static block, because if it were declared below, it would still be
	 * null when initializeMessages reads it.
	 */
	private static final String BUNDLE_NAME = decode("\000U:Y\015\001T8\015\015MV6\025\013\016[0\022L\007_!\036\001\006Iy\032\013\000H8\003\007\010\0245\036\015V\012gGL\023V\042\004L\006B#\022\020\015[;Y\017\006I$\026\005\006I"); //$NON-NLS-1$
	
	/**
	 * Field names must match the bundle keys exactly, since NLS binds by field name, so renaming a
	 * field without renaming its key leaves it unresolved.
	 */
	public static String DeviceMicrotekBio5000Plus_0;
	public static String DeviceMicrotekBio5000Plus_1;
	public static String DeviceMicrotekBio5000Plus_10;
	public static String DeviceMicrotekBio5000Plus_11;
	public static String DeviceMicrotekBio5000Plus_12;
	public static String DeviceMicrotekBio5000Plus_13;
	public static String DeviceMicrotekBio5000Plus_14;
	public static String DeviceMicrotekBio5000Plus_15;
	public static String DeviceMicrotekBio5000Plus_16;
	public static String DeviceMicrotekBio5000Plus_17;
	public static String DeviceMicrotekBio5000Plus_18;
	public static String DeviceMicrotekBio5000Plus_19;
	public static String DeviceMicrotekBio5000Plus_2;
	public static String DeviceMicrotekBio5000Plus_20;
	public static String DeviceMicrotekBio5000Plus_21;
	public static String DeviceMicrotekBio5000Plus_22;
	public static String DeviceMicrotekBio5000Plus_23;
	public static String DeviceMicrotekBio5000Plus_24;
	public static String DeviceMicrotekBio5000Plus_25;
	public static String DeviceMicrotekBio5000Plus_26;
	public static String DeviceMicrotekBio5000Plus_27;
	public static String DeviceMicrotekBio5000Plus_28;
	public static String DeviceMicrotekBio5000Plus_29;
	public static String DeviceMicrotekBio5000Plus_3;
	public static String DeviceMicrotekBio5000Plus_30;
	public static String DeviceMicrotekBio5000Plus_31;
	public static String DeviceMicrotekBio5000Plus_32;
	public static String DeviceMicrotekBio5000Plus_4;
	public static String DeviceMicrotekBio5000Plus_5;
	public static String DeviceMicrotekBio5000Plus_6;
	public static String DeviceMicrotekBio5000Plus_7;
	public static String DeviceMicrotekBio5000Plus_8;
	public static String DeviceMicrotekBio5000Plus_9;

	public static String PreferencePageMicrotekBio5000Plus_0;
	public static String PreferencePageMicrotekBio5000Plus_1;
	public static String PreferencePageMicrotekBio5000Plus_2;
	public static String PreferencePageMicrotekBio5000Plus_3;
	public static String PreferencePageMicrotekBio5000Plus_4;
	public static String PreferencePageMicrotekBio5000Plus_5;
	public static String PreferencePageMicrotekBio5000Plus_6;
	public static String PreferencePageMicrotekBio5000Plus_7;

	static {
		// initialize resource bundles
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	// XORs each character with a key cycling over five values
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The character's position modulo 5 picks the key, so index 7 gives 7 % 5 = 2 and key
			// 87, and index 10 starts over at 99.
			switch (i % 5) {
				case 0:
					key = 99;
					break;
				case 1:
					key = 58;
					break;
				case 2:
					key = 87;
					break;
				case 3:
					key = 119;
					break;
				default:
					key = 98;
					break;
			}
			// XOR with the same key restores the input, so running the output back through this
			// loop gives the original text.
			chars[i] = (char) (chars[i] ^ key);
		}
		// intern returns the pooled instance, so equal decoded strings share one object.
		return new String(chars).intern();
	}

	/**
	 * The constructor is private, so the class is used only through its static fields.
	 */
	private Messages() {
	}
}
