package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Play Games: the signed-in player, achievements that are unlocked per player,
 * leaderboards that keep each player's best score, and the board screens as plain Intents. Every
 * call needs a connected client, as the real one does.
 */
public class Games {
    public static class Players {
        public static Player getCurrentPlayer(GoogleApiClient client) {
            return client.getSignedInPlayer();
        }
    }

    public static class Achievements {
        private static final Set<String> unlocked = new HashSet<String>();

        public static void unlock(GoogleApiClient client, String id) {
            unlocked.add(client.getSignedInPlayer().getPlayerId() + "/" + id);
        }

        public static boolean isUnlocked(Player player, String id) {
            return unlocked.contains(player.getPlayerId() + "/" + id);
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            client.getSignedInPlayer();
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }
    }

    public static class Leaderboards {
        private static final Map<String, Long> bestScores = new HashMap<String, Long>();

        public static void submitScore(GoogleApiClient client, String id, long score) {
            String key = client.getSignedInPlayer().getPlayerId() + "/" + id;
            Long best = bestScores.get(key);
            // Here a higher score always wins, while a real leaderboard can be set so that smaller
            // scores are better.
            if (best == null || score > best) {
                bestScores.put(key, score);
            }
        }

        /** The player's best score on the board, or null when none was submitted. */
        public static Long getBestScore(Player player, String id) {
            return bestScores.get(player.getPlayerId() + "/" + id);
        }

        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            client.getSignedInPlayer();
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
        }
    }
}
