/*
 * Shared by the payments tests. It is a PaymentListener that turns each callback into a short text
 * line and keeps the matching Payment alongside it. Static helpers wait on the main looper, and
 * reset or reconfigure PaymentFacade's static state through reflection. Callbacks may come from
 * worker threads, so recording and size are synchronized.
 */
package com.welberex.biglib.payments;

import static org.junit.Assert.fail;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Records what a PaymentListener hears, one line per call. Test helper. */
public class RecordingListener implements PaymentListener {
    /**
     * events and payments stay index-aligned: entry i of payments is the Payment for event i, or
     * null for restore and init calls.
     */
    public final List<String> events = new ArrayList<String>();
    public final List<Payment> payments = new ArrayList<Payment>();

    private synchronized void add(String event, Payment p) {
        events.add(event);
        payments.add(p);
    }

    public void onPurchased(Payment p) { add("purchased " + p.getSku(), p); }
    /**
     * p may be null, which prints as "canceled null <code>".
     */
    public void onCanceled(Payment p, int code) { add("canceled " + (p == null ? null : p.getSku()) + " " + code, p); }
    public void onRestored(ArrayList<Payment> items) {
        StringBuilder s = new StringBuilder("restored");
        for (Payment p : items)
            s.append(' ').append(p.getProductName());
        add(s.toString(), null);
    }
    public void onConsume(Payment p) { add("consumed " + p.getSku(), p); }
    public void onRefunded(Payment p) { add("refunded " + p.getSku(), p); }
    public void onPaymentFacadeInitFailed(int code) { add("init failed " + code, null); }
    public void onPaymentFacadeInitFinished() { add("init finished", null); }

    public synchronized int size() {
        return events.size();
    }

    /** Runs the main looper until the listener has heard n calls (worker threads report through it). */
    public void await(int n) {
        // The wait is for at least n calls, so extra calls do not cause a failure.
        awaitTrue(() -> size() >= n);
    }

    public static void awaitTrue(Callable<Boolean> done) {
        // The deadline is 30 seconds. The condition is checked before each idle, so one that is
        // already true returns without idling the looper.
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!done.call()) {
                // Idling the main looper each round delivers callbacks that worker threads have
                // posted there.
                ShadowLooper.idleMainLooper();
                if (System.currentTimeMillis() > end)
                    fail("timed out");
                Thread.sleep(5);
            }
        } catch (Exception e) {
            // Exceptions from the check or from sleep are rethrown as AssertionError. fail's
            // AssertionError is an Error, so it passes through unwrapped.
            throw new AssertionError(e);
        }
    }

    /** PaymentFacade keeps its helper in statics, which live on between tests: start each test afresh. */
    public static void resetPaymentFacade() throws Exception {
        for (String name : new String[] {"mBillingHelper", "billingConfig"}) {
            Field f = PaymentFacade.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        // The validator switch is turned off as well, because PurchaseValidatorTest turns it on.
        PaymentFacade.setEnableValidator(false);
    }

    /** Makes PaymentFacade use Fortumo billing (its service id and secret) instead of the shipped conf. */
    public static void useFortumoBilling() throws Exception {
        BillingConf conf = new BillingConf();
        conf.setBillingType(Billing.BillingType.FORTUMO);
        conf.getBilling().setAppSecret("secret");
        conf.getBilling().setServiceId("service");
        Field f = PaymentFacade.class.getDeclaredField("billingConfig");
        f.setAccessible(true);
        // Assigned straight into billingConfig, so this conf replaces whatever config the facade
        // holds until resetPaymentFacade clears it.
        f.set(null, conf);
    }
}
