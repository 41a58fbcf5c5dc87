/*
 * Returns a Base64 string for callers. It prefers the pieces of a string-array resource named
 * publicKeyPieces, looked up by name in the app's own package and joined together. It falls back
 * to the built-in constant when the context is null, the resource is absent, or the pieces join to
 * an empty string.
 */
package com.welberex;

import android.content.Context;
import android.util.Log;

public class PublicKeyExtractor {

    /**
     * Returned unchanged whenever the resource path below yields nothing.
     */
    private static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqFb8unUQfyGNIjQz4T4yeW4N7req84S1srcV6Jpkc7U4yueVNTKQ4R/3WOvk0zkXI+d+Ny5R9oCFOhJrHKs9t5smq96p0pXAuvENF1QYkA0tl7eYaoRluvK0VmfJGtPiq1n5L4zBrLlTPoGXwGAKzqm1NtkueZURCVW9u6+zfysqlqpsg9FQedtnQFkkpYO8v2gcWtZOs3i1a4/zIY88Uq3+258dWMaLOHD5ZTcaPFiSvpkZ85CUdfVhxzIMOJ4hLk+dfyIc+tRZQhHDj4rsjEMz+eGtmymC0ExMo1Q9BNUNPxIl+IsVjRoBcdIFloX1FRu15b1Hmm9USlB4xiF3SQIDAQAB";

    public static String getPublicKey(Context context) {
        String result = BASE64_PUBLIC_KEY;
        if(context != null) {
            int publicKeyPiecesId = context.getResources().getIdentifier("publicKeyPieces",
                    "array",
                    context.getPackageName());
            // getIdentifier returns 0 when no such array exists, so 0 leads to the warning and the
            // default.
            if(publicKeyPiecesId != 0) {
                String[] publicKeyPieces = context.getResources().getStringArray(publicKeyPiecesId);
                StringBuilder publicKey = new StringBuilder();
                // Pieces are joined in array order with no separator, so pieces "AB" and "CD" give
                // "ABCD".
                for (String publicKeyPiece : publicKeyPieces) {
                    publicKey.append(publicKeyPiece);
                }
                // An empty array, or one whose pieces are all empty strings, keeps the default
                // without logging a warning.
                if(publicKey.length() > 0) {
                    result = publicKey.toString();
                }
            } else {
                Log.w("PublicKeyExtractor", "Public key was not found, will use default");
            }
        } else {
            Log.w("PublicKeyExtractor", "Public key was not found, will use default");
        }
        return result;
    }
}
