/*
 * Reads the mobile operator's codes and name and the current GSM cell into a map of cell_ keys.
 * Each part is added only when the telephony service has it.
 */
package com.my.android.adman.info;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.my.android.adman.Tracer;

import java.util.HashMap;
import java.util.Map;

/**
 * The mobile network the device is on and its current cell.
 */
public class CellInfo {
	/** Empty when there is no mobile network or the app may not read it. */
	public static Map<String, String> getCellEnvironmentMap(Context context) {
		Map<String, String> map = new HashMap<String, String>();
		// The map stays empty if there is no telephony service.
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null) return map;
		try {
			String operator = manager.getNetworkOperator();
			// The operator string is the MCC's three digits followed by the MNC, so "25001" gives
			// mcc "250" and mnc "01"; three characters or fewer add nothing.
			if (operator != null && operator.length() > 3) {
				map.put("cell_mcc", operator.substring(0, 3));
				map.put("cell_mnc", operator.substring(3));
				map.put("cell_operator", manager.getNetworkOperatorName());
			}
			CellLocation location = manager.getCellLocation();
			// Only GSM locations are read, and a cid of -1 means the cell is unknown.
			if (location instanceof GsmCellLocation && ((GsmCellLocation) location).getCid() != -1) {
				map.put("cell_cid", Integer.toString(((GsmCellLocation) location).getCid()));
				map.put("cell_lac", Integer.toString(((GsmCellLocation) location).getLac()));
			}
		} catch (SecurityException e) {
			Tracer.d("no cell permission");
		}
		return map;
	}
}
