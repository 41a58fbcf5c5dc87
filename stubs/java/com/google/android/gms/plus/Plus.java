/*
 * Stand-in for Google+ (Google Play services, a sign-in service, not rebuilt): the Plus API and its people calls,
 * answered from the GoogleApiClient's player data.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Api API = new Api();
    public static final Scope SCOPE_PLUS_LOGIN = new Scope();
    public static final PeopleApi PeopleApi = new PeopleApi();

    public static final class PeopleApi {
        public Person getCurrentPerson(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            return client.plusId == null ? null : new Person(client.plusId);
        }
    }
}
