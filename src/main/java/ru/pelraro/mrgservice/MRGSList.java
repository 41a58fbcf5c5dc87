/*
 * Untyped ArrayList serving as the library's list type, for JSON arrays and file paths.
 */
package ru.pelraro.mrgservice;

import java.util.ArrayList;

/**
 * A list of MRGS values.
 */
public class MRGSList extends ArrayList<Object> {
	private static final long serialVersionUID = 1L;
}
