/*
 * Stand-in for the Odnoklassniki Android SDK (a sign-in service, not rebuilt): hears how an authorization or a
 * token refresh ended.
 */
package ru.ok.android.sdk;

public interface OkTokenRequestListener {
    void onSuccess(String token);

    void onError();

    void onCancel();
}
