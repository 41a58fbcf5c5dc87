/*
 * Base for SDKs driven by MRGService. init scans the meta-data for keys with this SDK's prefix; it
 * sets the enable flag or hands each other value to the subclass. onStop is called when an
 * activity stops.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.os.Bundle;

/**
 * An outside SDK run by MRGService. Its settings ship as application meta-data named
 * "MRGS" + getSdkName() + "." + parameter: "enable" switches it on, every other parameter goes to setParam.
 */
public abstract class MRGSExtSDK {
	private boolean _enable = false;

	void init(Context context) {
		Bundle settings = MRGSApplication.settings(context);
		String prefix = "MRGS" + getSdkName() + ".";
		for (String key : settings.keySet()) {
			if (!key.startsWith(prefix)) {
				continue;
			}
			String name = key.substring(prefix.length());
			// String.valueOf turns any meta-data type into text: boolean true becomes "true" and
			// the number 5 becomes "5".
			String value = String.valueOf(settings.get(key));
			if (name.equals("enable")) {
				// init runs on every start, and without an enable key the previous value stays,
				// which is false at first.
				_enable = Boolean.parseBoolean(value);
			} else {
				setParam(name, value);
			}
		}
	}

	boolean isEnable() {
		return _enable;
	}

	protected abstract void setParam(String name, String val);

	abstract String getSdkName();

	abstract void onStop();
}
