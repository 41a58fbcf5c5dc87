/*
 * Checks what MRGService, MRGSApplication and MRGSDevice report once started from a Robolectric
 * activity. It also checks how MRGSJson turns JSON text into nested MRGSMap and MRGSList values,
 * and how MRGS.formatForHTTP turns a map into a parameter string, with or without encoding.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MRGServiceTest {

    @Test
    public void startedFromActivityGivesApplicationAndDeviceFacts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGService.instance().onStart(activity);
        // onStart keeps the activity itself as the service context.
        assertSame(activity, MRGService.instance().getContext());

        MRGSApplication app = MRGSApplication.instance();
        assertEquals("25", app.getAppId());
        assertEquals("com.sellarix.epicforces", app.getApplicationBundleIdentifier());
        assertEquals("Epic Forces", app.getApplicationBundleDisplayName());
        assertEquals("1.0", app.getApplicationVersion());

        MRGSDevice device = MRGSDevice.instance();
        assertFalse(device.getTestDevice());
        String udid = device.getOpenUDID();
        // The OpenUDID is 36 characters long, the length of a hyphenated UUID, and a repeated call
        // returns the same value.
        assertEquals(36, udid.length());
        assertEquals(udid, device.getOpenUDID());
        // Reachability is above 0 with Robolectric's default network and drops to 0 once the
        // active network info is null.
        assertTrue(device.getReachability() > 0);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, device.getReachability());
        // Stopping the service also runs after the activity's network has been cleared.
        MRGService.instance().onStop(activity);
    }

    @Test
    public void jsonBecomesMapsAndListsAndMapsBecomeHttpParams() {
        // JSON objects become MRGSMap, arrays become MRGSList and numbers become Integer. A JSON
        // null stays as a present key whose value is null.
        MRGSMap map = MRGSJson.mapWithString("{\"a\":{\"b\":[1,\"x y\",{\"c\":null}]},\"s\":\"t&u\"}");
        MRGSList list = (MRGSList) ((MRGSMap) map.valueForKey("a")).valueForKey("b");
        assertEquals(Arrays.asList(1, "x y"), list.subList(0, 2));
        assertTrue(((MRGSMap) list.get(2)).containsKey("c"));
        assertNull(((MRGSMap) list.get(2)).valueForKey("c"));
        // Text that is not JSON, such as an error string, gives null rather than a map.
        assertNull(MRGSJson.mapWithString("Error:no internet connection"));

        MRGSMap params = new MRGSMap("s", map.valueForKey("s"));
        params.addWithKeysAndObjects("b", 2, "a", "x y");
        // A null separator gives "&" and the keys come out as a, b, s. Encoding turns the space
        // into "+" and "&" into "%26"; without encoding the values are copied as they are.
        assertEquals("a=x+y&b=2&s=t%26u", MRGS.formatForHTTP(params, null, true));
        assertEquals("a=x y;b=2;s=t&u", MRGS.formatForHTTP(params, ";", false));
    }
}
