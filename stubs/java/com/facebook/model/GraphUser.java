/*
 * Stand-in for the Facebook Android SDK 3.x (a sign-in service, not rebuilt): a user object of the graph.
 */
package com.facebook.model;

/**
 * Only the id and name are declared here, whereas the SDK's GraphUser also has getters such as
 * getFirstName, getLastName, getUsername, getLink, getBirthday and getLocation.
 */
public interface GraphUser extends GraphObject {
    String getId();

    String getName();
}
