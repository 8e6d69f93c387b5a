/*
 * Plain value holder; in Play Games, Player is an interface.
 */
package com.google.android.gms.games;

/**
 * Stand-in for Google Play Games' Player: the signed-in player's id, name and picture.
 */
public class Player {
    private final String playerId;
    private final String name;
    private final String iconImageUrl;

    public Player(String playerId, String name, String iconImageUrl) {
        this.playerId = playerId;
        this.name = name;
        this.iconImageUrl = iconImageUrl;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getName() {
        return name;
    }

    public String getIconImageUrl() {
        return iconImageUrl;
    }
}
