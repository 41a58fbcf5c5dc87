/*
 * Runs PurchaseValidator against StandInServer, which serves a scripted reply at the validator's
 * host and path and records each request. The delegate writes every verdict as one line in heard.
 * heard is a synchronized list because the asynchronous validation reports from another thread.
 * The tests check the POSTed JSON body, how each kind of server reply maps to a valid, invalid or
 * error callback, and that enabling the validator before PaymentFacade.init reaches the billing
 * helper.
 */
package com.welberex.biglib.payments.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.welberex.biglib.payments.BillingHelper;
import com.welberex.biglib.payments.PaymentFacade;
import com.welberex.biglib.payments.RecordingListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseValidatorTest {
    private static final String HOST = "in-app-validator.example";
    private static final String PATH = "/hello.php";

    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    private final PurchaseValidator.PurchaseValidatorDelegate delegate = new PurchaseValidator.PurchaseValidatorDelegate() {
        public void onPurchaseValidated(String data, String signature) {
            heard.add("valid " + data + " " + signature);
        }

        public void onPurchaseInvalidated(String data, String signature, String message) {
            heard.add("invalid " + data + " " + signature + " " + message);
        }

        public void onPurchaseValidationError(String message, Exception e) {
            heard.add("error " + message);
        }
    };
    private Context context;

    @Before
    public void setUp() {
        StandInServer.start();
        // Removes any reply a previous test left at this path before the default is set.
        StandInServer.remove(HOST, PATH);
        // The validation server's default verdict: not valid.
        answer("{\"status\":\"OK\",\"message\":\"unknown purchase\",\"isValid\":false}");
        context = RuntimeEnvironment.getApplication();
    }

    private static void answer(String json) {
        StandInServer.put(HOST, PATH, json);
    }

    /**
     * heard is cleared first, and the synchronous call must have reported before it returns.
     * Asserting size 1 catches a missing callback as well as a doubled one.
     */
    private String validateNow() {
        heard.clear();
        PurchaseValidator.validatePurchaseSyncronously(context, "{}", "sig", delegate);
        assertEquals(1, heard.size());
        return heard.get(0);
    }

    @Test
    public void purchaseIsSentAndRefusedByDefault() throws Exception {
        PurchaseValidator.validatePurchase(context, "{\"orderId\":\"1\"}", "c2ln", delegate);
        // The loop polls up to 3000 times at 10 ms, about 30 seconds, because validatePurchase
        // reports from another thread. If it never answers, heard.get(0) throws.
        for (int i = 0; i < 3000 && heard.isEmpty(); i++)
            Thread.sleep(10);
        assertEquals("invalid {\"orderId\":\"1\"} c2ln unknown purchase", heard.get(0));

        List<StandInServer.Request> sent = StandInServer.requests(HOST);
        // The last request is taken because the server keeps requests from earlier tests.
        StandInServer.Request last = sent.get(sent.size() - 1);
        assertEquals("POST", last.method);
        assertEquals(PATH, last.path);
        // The body is JSON carrying platform and package, with the purchase data and signature
        // passed through unchanged.
        JSONObject body = new JSONObject(last.bodyText());
        assertEquals("Android", body.getString("platform"));
        assertEquals("com.sellarix.epicforces", body.getString("package"));
        assertEquals("{\"orderId\":\"1\"}", body.getString("responseData"));
        assertEquals("c2ln", body.getString("signature"));
    }

    @Test
    public void checkSetBeforeInitReachesTheHelper() throws Exception {
        // The engine's order: the check is switched on before the products are loaded. A purchase that reaches the
        // validator needs a valid store signature, which no test makes, so this looks at the helper init made.
        RecordingListener.resetPaymentFacade();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The switch is set before setProducts and init. The assertion below fails if init does
        // not hand the flag to the helper it creates.
        PaymentFacade.setEnableValidator(true);
        PaymentFacade.setProducts(activity, new String[] {"coins_small"});
        PaymentFacade.init(activity, new RecordingListener());
        Field helper = PaymentFacade.class.getDeclaredField("mBillingHelper");
        helper.setAccessible(true);
        assertTrue(((BillingHelper) helper.get(null)).getEnableValidator());
        // A second reset keeps the facade statics and the switch from leaking into other tests.
        RecordingListener.resetPaymentFacade();
    }

    @Test
    public void verdictsAndErrorsReachTheDelegate() {
        answer("{\"status\":\"OK\",\"message\":\"fine\",\"isValid\":true}");
        // Only status OK with isValid true produces onPurchaseValidated.
        assertEquals("valid {} sig", validateNow());
        answer("{\"status\":\"ERROR\",\"message\":\"server down\"}");
        assertEquals("error server down", validateNow());
        answer("{\"status\":\"MAYBE\",\"message\":\"m\"}");
        assertEquals("error Uknown status received from server. Status: MAYBE, message: m", validateNow());
        answer("{\"status\":\"OK\",\"isValid\":true}");
        // Status OK without a message field cannot be processed, even though isValid is true.
        assertEquals("error Could not process server response", validateNow());
        answer("not json");
        // A body that is not JSON is reported with the same message as a failed send, not as a
        // processing error.
        assertEquals("error Could not send validation request", validateNow());
        StandInServer.remove(HOST, PATH);
        StandInServer.put(HOST, PATH + ".status", "503");
        // With the body removed and 503 stored under PATH + ".status", the request fails and
        // yields that same send error.
        assertEquals("error Could not send validation request", validateNow());
    }
}
