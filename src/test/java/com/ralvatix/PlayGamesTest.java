/*
 * Robolectric tests of Google Play Games sign-in through GPPlayServices and GPGooglePlay, using a
 * GoogleApiClient whose device account is set by setDeviceAccount. Setup installs the Play
 * services package and makes the fixture player the device account. It also resets the static
 * sign-in state, since statics outlive each test. The tests check four things: game-services login
 * leaves the SDK profile alone, achievements and boards work without an explicit login, account
 * login fills the profile and cached platform type while logout clears them, and missing Play
 * services show an error dialog.
 */
package com.ralvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.ralvatix.authentication.GPGooglePlay;
import com.ralvatix.core.GPUser;
import com.ralvatix.gamsservices.GPPlayServices;
import com.ralvatix.interfaces.GPManager;
import com.ralvatix.interfaces.RALVATIX;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class PlayGamesTest extends SdkTestCase {
    /**
     * Fixture whose ID, name and picture the account login test expects to find in GPUser.
     */
    private final Player player = new Player("g0451", "Mina", "https://example.com/mina.png");

    @Before
    public void installPlayServicesWithAnAccount() {
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        shadowOf(game.getPackageManager()).installPackage(services);
        GoogleApiClient.setDeviceAccount(player);
        GPGooglePlay.googlePlayerID = "";
        GPPlayServices.isLogined = false;
        // Signs out a client left connected by an earlier test, since GPManager keeps one
        // GPGooglePlay.
        GPManager.getGooglePlay().signOut();
    }

    private int cachedPlatformType() {
        // Reads the same preferences file and key the SDK caches the platform type in; 0 means
        // nothing was cached.
        return game.getSharedPreferences("ralvatix", Context.MODE_PRIVATE).getInt("platformtype", 0);
    }

    @Test
    public void gameServicesLoginSignsInOnlyWithAnAccountAndLeavesTheProfile() throws Exception {
        GoogleApiClient.setDeviceAccount(null);
        GPPlayServices.login();
        // A fixed idle, because waiting for something that must not happen has no end condition.
        idleFor(100);
        assertFalse(GPPlayServices.isLogined);

        GoogleApiClient.setDeviceAccount(player);
        GPPlayServices.login();
        waitFor(() -> GPPlayServices.isLogined);
        // Game-services login signs in but touches neither the profile nor the platform type.
        assertEquals("", RALVATIX.getUser().uid);
        assertEquals(-1, RALVATIX.getPlatformType());
    }

    @Test
    public void achievementIsUnlockedAfterSigningIn() throws Exception {
        GPPlayServices.unlockAchievement("first_win");
        // Called with no login first, so the unlock lands only after the SDK signs in by itself.
        waitFor(() -> Games.Achievements.isUnlocked(player, "first_win"));
    }

    @Test
    public void leaderboardScoreIsSubmittedAfterSigningIn() throws Exception {
        GPPlayServices.updateLeaderboardScore("high_score", 4200);
        waitFor(() -> Long.valueOf(4200).equals(Games.Leaderboards.getBestScore(player, "high_score")));
    }

    @Test
    public void boardsOpenFromTheGameActivityAfterSigningIn() throws Exception {
        GPPlayServices.showAchievementBoard();
        waitFor(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult achievements = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", achievements.intent.getAction());
        // Both boards are started for result with request code 0.
        assertEquals(0, achievements.requestCode);

        GPPlayServices.showLeaderBoard();
        ShadowActivity.IntentForResult leaderboards = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", leaderboards.intent.getAction());
        assertEquals(0, leaderboards.requestCode);
    }

    @Test
    public void accountLoginFillsTheProfileAndLogoutClearsIt() throws Exception {
        GPManager.getGooglePlay().login();
        GPUser user = RALVATIX.getUser();
        waitFor(() -> !user.token.isEmpty());
        assertEquals("4", user.provider);
        assertEquals("g0451", user.uid);
        assertEquals("Mina", user.name);
        assertEquals("https://example.com/mina.png", user.pictureURL);
        // 1001 is kept both in memory and in preferences.
        assertEquals(1001, RALVATIX.getPlatformType());
        assertEquals(1001, cachedPlatformType());

        GPManager.getGooglePlay().logout();
        assertEquals("", user.token);
        assertEquals(-1, RALVATIX.getPlatformType());
        // Logout writes -1 to both places, not 0, so the cached value stays present but reset.
        assertEquals(-1, cachedPlatformType());
        assertFalse(GPManager.getGooglePlay().isSignedIn());
        assertFalse(GPPlayServices.isLogined);
    }

    @Test
    public void loginThatThePlatformRefusesClearsTheProfile() throws Exception {
        // An empty player ID is what makes the platform refuse this login.
        GoogleApiClient.setDeviceAccount(new Player("", "Nobody", "https://example.com/nobody.png"));
        GPManager.getGooglePlay().login();
        GPUser user = RALVATIX.getUser();
        // The name first appears from the account and is then cleared when the platform refuses,
        // so both waits are needed in this order.
        waitFor(() -> "Nobody".equals(user.name));
        waitFor(() -> user.name.isEmpty());
        assertEquals("", user.provider);
    }

    @Test
    public void missingPlayServicesShowTheirErrorDialog() {
        new GPGooglePlay();
        // getGPGSAvailable reflects the check made by the latest GPGooglePlay constructor.
        assertTrue(GPGooglePlay.getGPGSAvailable());

        shadowOf(game.getPackageManager()).deletePackage("com.google.android.gms");
        new GPGooglePlay();
        assertFalse(GPGooglePlay.getGPGSAvailable());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
