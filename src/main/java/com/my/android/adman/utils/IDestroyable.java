/*
 * Declares one no-argument destroy method for implementing classes to provide.
 */
package com.my.android.adman.utils;

public interface IDestroyable {
	public void destroy();
}
