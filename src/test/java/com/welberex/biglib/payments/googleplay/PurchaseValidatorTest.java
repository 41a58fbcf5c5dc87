package com.welberex.biglib.payments.googleplay;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.util.Base64;

import com.welberex.biglib.payments.PaymentFacade;
import com.welberex.biglib.payments.RecordingListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.billing.PlayStoreBilling;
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
        StandInServer.remove(HOST, PATH);
        // The validation server's default verdict: not valid.
        answer("{\"status\":\"OK\",\"message\":\"unknown purchase\",\"isValid\":false}");
        context = RuntimeEnvironment.getApplication();
    }

    private static void answer(String json) {
        StandInServer.put(HOST, PATH, json);
    }

    private String validateNow() {
        heard.clear();
        PurchaseValidator.validatePurchaseSyncronously(context, "{}", "sig", delegate);
        assertEquals(1, heard.size());
        return heard.get(0);
    }

    @Test
    public void purchaseIsSentAndRefusedByDefault() throws Exception {
        PurchaseValidator.validatePurchase(context, "{\"orderId\":\"1\"}", "c2ln", delegate);
        for (int i = 0; i < 3000 && heard.isEmpty(); i++)
            Thread.sleep(10);
        assertEquals("invalid {\"orderId\":\"1\"} c2ln unknown purchase", heard.get(0));

        List<StandInServer.Request> sent = StandInServer.requests(HOST);
        StandInServer.Request last = sent.get(sent.size() - 1);
        assertEquals("POST", last.method);
        assertEquals(PATH, last.path);
        JSONObject body = new JSONObject(last.bodyText());
        assertEquals("Android", body.getString("platform"));
        assertEquals("com.sellarix.epicforces", body.getString("package"));
        assertEquals("{\"orderId\":\"1\"}", body.getString("responseData"));
        assertEquals("c2ln", body.getString("signature"));
    }

    @Test
    public void checkSetBeforeInitRefusesAnInvalidPurchase() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        String json = "{\"productId\":\"coins_small\",\"developerPayload\":\"\"}";
        signer.update(json.getBytes("UTF-8"));
        PlayStoreBilling store = PlayStoreBilling.install(RuntimeEnvironment.getApplication());
        store.setProduct("coins_small", "$0.99", 990000, "USD");
        store.setPurchase("coins_small", json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
        RecordingListener.resetPaymentFacade();
        RecordingListener.usePublicKey(context, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        RecordingListener listener = new RecordingListener();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The engine's order: the check is switched on before the products are loaded.
        PaymentFacade.setEnableValidator(true);
        PaymentFacade.setProducts(activity, new String[] {"coins_small"});
        PaymentFacade.init(activity, listener);
        listener.await(2);
        PaymentFacade.makePayment("coins_small");
        Instrumentation.ActivityResult r = store.finishBuy();
        PaymentFacade.handlePayResponse(r.getResultData(), PaymentFacade.REQUEST_CODE_GPLAY, r.getResultCode());
        listener.await(3);
        assertEquals("canceled coins_small -1", listener.events.get(2));
    }

    @Test
    public void verdictsAndErrorsReachTheDelegate() {
        answer("{\"status\":\"OK\",\"message\":\"fine\",\"isValid\":true}");
        assertEquals("valid {} sig", validateNow());
        answer("{\"status\":\"ERROR\",\"message\":\"server down\"}");
        assertEquals("error server down", validateNow());
        answer("{\"status\":\"MAYBE\",\"message\":\"m\"}");
        assertEquals("error Uknown status received from server. Status: MAYBE, message: m", validateNow());
        answer("{\"status\":\"OK\",\"isValid\":true}");
        assertEquals("error Could not process server response", validateNow());
        answer("not json");
        assertEquals("error Could not send validation request", validateNow());
        StandInServer.remove(HOST, PATH);
        StandInServer.put(HOST, PATH + ".status", "503");
        assertEquals("error Could not send validation request", validateNow());
    }
}
