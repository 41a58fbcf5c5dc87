/*
 * Lazily created singleton exposing the current user map; it has no setter, so only same-package
 * code can change the field.
 */
package ru.pelraro.mrgservice;

/**
 * The signed-in MRGS user of the application, if any.
 */
public class MRGSUsers {
	private static MRGSUsers _instance = null;
	/** Keys "slot" and "userId"; null while no user is signed in. */
	MRGSMap _currentUser = null;

	public static synchronized MRGSUsers instance() {
		if (_instance == null) {
			_instance = new MRGSUsers();
		}
		return _instance;
	}

	public MRGSMap getCurrentUser() {
		return _currentUser;
	}
}
