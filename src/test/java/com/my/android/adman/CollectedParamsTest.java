/*
 * Checks the map that Adman.getCollectedParams builds from the device. It is null before init and
 * holds the OS and package name after it. Location, Wi-Fi and cell values appear only once the
 * shadows grant the location permission and supply provider fixes, a connection and an operator.
 * The same Adman is asked twice, so the map is built again from the device state on each call.
 */
package com.my.android.adman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CollectedParamsTest {
    Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a fix with the given provider, coordinates and time, so the result shows which
     * provider's fix was used.
     */
    private static Location location(String provider, double lat, double lon, long time) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(time);
        return l;
    }

    @Test
    public void collectedParamsHoldDeviceLocationWifiAndCell() {
        Platform.serve();
        Adman adman = new Adman(app);
        assertNull(adman.getCollectedParams());
        adman.init(new AdmanParams(1));
        Map<String, String> params = adman.getCollectedParams();
        assertEquals("Android", params.get("os"));
        assertEquals(app.getPackageName(), params.get("app"));
        // With no permission granted and no Wi-Fi or cell data set, none of these keys is present.
        assertFalse(params.containsKey("location"));
        assertFalse(params.containsKey("wifi_bssid") || params.containsKey("cell_mcc"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The gps fix has the later time, 2000 against the network fix's 1000, and it is the one
        // reported, written as latitude and longitude joined by a comma.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location("gps", 12.5, -3.25, 2000));
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location("network", 1, 1, 1000));
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setBSSID("00:11:22:33:44:55");
        shadowOf(wifi).setRssi(-60);
        shadowOf(wm).setConnectionInfo(wifi);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator code is split after three digits: "25001" gives mcc "250" and mnc "01".
        shadowOf(tm).setNetworkOperator("25001");
        shadowOf(tm).setNetworkOperatorName("Operator");
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(7, 42);
        shadowOf(tm).setCellLocation(cell);

        params = adman.getCollectedParams();
        assertEquals("12.5,-3.25", params.get("location"));
        assertEquals("gps", params.get("location_provider"));
        assertEquals("00:11:22:33:44:55", params.get("wifi_bssid"));
        // The signal level is stored as its decimal text, "-60".
        assertEquals("-60", params.get("wifi_rssi"));
        assertEquals("250", params.get("cell_mcc"));
        assertEquals("01", params.get("cell_mnc"));
        assertEquals("42", params.get("cell_cid"));
        assertEquals("7", params.get("cell_lac"));
        assertTrue(params.containsKey("w"));
        // Runs any service start that init queued, so no request is left pending after the test.
        Platform.drain();
    }
}
