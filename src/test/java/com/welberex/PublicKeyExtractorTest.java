package com.welberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PublicKeyExtractorTest {
    private static final String BUILT_IN = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqFb8unUQfyGNIjQz4T4yeW4N7req84S1srcV6Jpkc7U4yueVNTKQ4R/3WOvk0zkXI+d+Ny5R9oCFOhJrHKs9t5smq96p0pXAuvENF1QYkA0tl7eYaoRluvK0VmfJGtPiq1n5L4zBrLlTPoGXwGAKzqm1NtkueZURCVW9u6+zfysqlqpsg9FQedtnQFkkpYO8v2gcWtZOs3i1a4/zIY88Uq3+258dWMaLOHD5ZTcaPFiSvpkZ85CUdfVhxzIMOJ4hLk+dfyIc+tRZQhHDj4rsjEMz+eGtmymC0ExMo1Q9BNUNPxIl+IsVjRoBcdIFloX1FRu15b1Hmm9USlB4xiF3SQIDAQAB";

    @Test
    public void piecesAreJoinedInOrder() {
        Context app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier("publicKeyPieces", "array", app.getPackageName());
        assertTrue(app.getResources().getStringArray(id).length > 1);
        assertEquals(BUILT_IN, PublicKeyExtractor.getPublicKey(app));
    }

    @Test
    public void missingPiecesOrContextGiveTheBuiltInKey() {
        Context noPieces = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "android";
            }
        };
        assertEquals(BUILT_IN, PublicKeyExtractor.getPublicKey(noPieces));
        assertEquals(BUILT_IN, PublicKeyExtractor.getPublicKey(null));
    }
}
