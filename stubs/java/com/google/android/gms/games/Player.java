/*
 * Stand-in for Google Play games services (a sign-in service, not rebuilt): the signed-in player.
 */
package com.google.android.gms.games;

public class Player {
    private final String playerId;

    Player(String playerId) {
        this.playerId = playerId;
    }

    public String getPlayerId() {
        return playerId;
    }
}
