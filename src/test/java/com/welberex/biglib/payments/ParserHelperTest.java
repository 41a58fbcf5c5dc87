/*
 * Tests ParserHelper.parseConfig, which reads billing_conf XML from the context's raw resources
 * and returns a BillingConf for the billing named by active_billing. withConf supplies any XML
 * text by wrapping the application's Resources so that every raw resource opens that text. One
 * template can therefore serve both billings as well as the malformed cases. The checks cover the
 * shipped configuration, the per-billing choice of attributes and product confs, and the exception
 * raised for bad input.
 */
package com.welberex.biglib.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.welberex.PublicKeyExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ParserHelperTest {

    /** A context whose raw billing_conf holds the given XML. */
    private static Context withConf(final String xml) {
        final Resources real = RuntimeEnvironment.getApplication().getResources();
        // The wrapper is built on the real assets, metrics and configuration so other lookups
        // behave as in the app; only openRawResource changes.
        final Resources res = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                // The id is ignored, so whichever raw resource the parser opens yields this XML,
                // each time as a fresh stream from the start.
                return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
            }
        };
        // Only getResources is overridden; every other call still goes to the application.
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
    }

    /**
     * %s is filled with the active billing name. gems has a product_conf for each billing, while
     * premium has one only for fortumo.
     */
    private static final String BOTH = "<billing_conf active_billing=\"%s\"><billings>"
            + "<billing name=\"google_play\" public_key=\"KEY\"/>"
            + "<billing name=\"fortumo\" app-secret=\"secret\" serviceId=\"service\"/></billings><products>"
            + "<product name=\"gems\">"
            + "<product_conf billing_name=\"google_play\" sku=\"gp.gems\" payloads=\"p1\"/>"
            + "<product_conf billing_name=\"fortumo\" sku=\"f.gems\" consumable=\"true\" display_name=\"Gems\""
            + " credit_multiplier=\"2.5\" icon=\"7\" payloads=\"ignored\"/></product>"
            + "<product name=\"premium\"><product_conf billing_name=\"fortumo\" sku=\"f.premium\"/></product>"
            + "</products></billing_conf>";

    @Test
    public void shippedConfIsGooglePlayWithTheProjectKey() {
        // This reads the application's own raw resource, with no withConf wrapper.
        BillingConf conf = ParserHelper.parseConfig(RuntimeEnvironment.getApplication());
        assertEquals(Billing.BillingType.GOOGLE_PLAY, conf.getBillingType());
        // The expected key is whatever PublicKeyExtractor returns, not a value written in the XML.
        assertEquals(PublicKeyExtractor.getPublicKey(null), conf.getPublicKey());
        assertEquals(2, conf.getProducts().size());
        // In the shipped conf, every product's sku equals its name.
        for (ProductInfo p : conf.getProducts())
            assertEquals(p.getName(), p.getSku());
    }

    @Test
    public void eachBillingReadsOnlyItsOwnConf() {
        BillingConf play = ParserHelper.parseConfig(withConf(String.format(BOTH, "google_play")));
        assertEquals("KEY", play.getPublicKey());
        // Fortumo's app-secret is not copied into a google_play conf. The fortumo checks below
        // show the reverse for public_key.
        assertNull(play.getAppSecret());
        ProductInfo gems = play.getProducts().get(0);
        assertEquals("gp.gems", gems.getSku());
        assertEquals("p1", gems.getPayloads());
        assertFalse(gems.isConsumable());
        // premium has no google_play product_conf, so it is still listed but its sku is null.
        assertNull(play.getProducts().get(1).getSku());

        BillingConf fortumo = ParserHelper.parseConfig(withConf(String.format(BOTH, "fortumo")));
        assertEquals(Billing.BillingType.FORTUMO, fortumo.getBillingType());
        assertEquals("secret", fortumo.getAppSecret());
        assertEquals("service", fortumo.getServiceId());
        assertNull(fortumo.getPublicKey());
        gems = fortumo.getProducts().get(0);
        assertEquals("f.gems", gems.getSku());
        assertTrue(gems.isConsumable());
        assertEquals("Gems", gems.getDisplayName());
        // credit_multiplier is parsed as a number, and the delta of 0 demands exactly 2.5.
        assertEquals(2.5, gems.getCreditMultiplier(), 0);
        assertEquals(7, gems.getIcon());
        // The fortumo conf's payloads attribute is not taken, unlike google_play's "p1" above.
        assertEquals("", gems.getPayloads());
        assertEquals("f.premium", fortumo.getProducts().get(1).getSku());
    }

    @Test
    public void badConfsRaise() {
        // The first conf lacks active_billing. The second names fortumo, but its product_conf has
        // no billing_name.
        String[] bad = {
                "<billing_conf><billings/></billing_conf>",
                "<billing_conf active_billing=\"fortumo\"><products><product name=\"a\"><product_conf sku=\"s\"/>"
                        + "</product></products></billing_conf>"};
        for (String xml : bad) {
            try {
                ParserHelper.parseConfig(withConf(xml));
                // fail throws an AssertionError, which is not a RuntimeException, so it escapes
                // the catch when parsing wrongly succeeds.
                fail(xml);
            } catch (RuntimeException expected) {
                // The message doubles as the assertion text, so a failure shows what the parser
                // actually said.
                assertTrue(expected.getMessage(), expected.getMessage().startsWith("billing"));
            }
        }
    }
}
