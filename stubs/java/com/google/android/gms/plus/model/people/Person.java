/*
 * Stand-in for Google+ (Google Play services, a sign-in service, not rebuilt): the signed-in person.
 */
package com.google.android.gms.plus.model.people;

public class Person {
    private final String id;

    public Person(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
