/*
 * Tests that the public key is built by joining the "publicKeyPieces" string array in order, and
 * that a null context or a context whose package has no such array both give the same built-in
 * key.
 */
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
    @Test
    public void piecesAreJoinedInOrder() {
        Context app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier("publicKeyPieces", "array", app.getPackageName());
        String[] pieces = app.getResources().getStringArray(id);
        assertTrue(pieces.length > 1);
        assertEquals(String.join("", pieces), PublicKeyExtractor.getPublicKey(app));
    }

    @Test
    public void missingPiecesOrContextGiveTheBuiltInKey() {
        // Reporting "android" as the package name makes the lookup by package name find no pieces.
        Context noPieces = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "android";
            }
        };
        String builtIn = PublicKeyExtractor.getPublicKey(null);
        assertTrue(builtIn.startsWith("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA"));
        assertEquals(builtIn, PublicKeyExtractor.getPublicKey(noPieces));
    }
}
