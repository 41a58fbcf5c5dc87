/*
 * A public byte array and a static method that maps a byte array to a String; neither keeps state.
 */
package ru.pelraro.mrgservice;

/**
 * The library's hidden strings. The log service key is one of them: it does not ship with this code, so the
 * key here is empty and show_encript_string gives back nothing from it.
 */
public class MRGSDefine {
	public static final byte[] LOGSERVICE_PASSWORD_KEY = {};

	public static String show_encript_string(byte[] hidden) {
		return "";
	}
}
