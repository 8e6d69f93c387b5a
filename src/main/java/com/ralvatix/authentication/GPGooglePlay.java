/*
 * Wraps Google Play Games sign-in for RALVATIX and routes achievement and leaderboard calls
 * through it. Construction checks whether Play Services is available. login and
 * loginForGameServices post connectGPGS to the main looper, and finishSignIn then either notifies
 * the stored listener (game-services-only mode) or fills the RALVATIX user profile and passes it
 * to GPPlatformAPI.login. State is shared through static fields: gpgsOnly selects the finishSignIn
 * branch, mListener holds the pending callback, and googlePlayerID and playerInfo describe the
 * signed-in player. When not signed in, each achievement and leaderboard method starts a
 * game-services login whose success callback calls the same method again with the same arguments.
 */
package com.ralvatix.authentication;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.util.BaseGameActivity;
import com.ralvatix.core.GPUser;
import com.ralvatix.core.GPUtil;
import com.ralvatix.gamsservices.GPPlayServices;
import com.ralvatix.interfaces.GPLog;
import com.ralvatix.interfaces.GPPlatformAPI;
import com.ralvatix.interfaces.RALVATIX;

/**
* 구글플레이 로그인 클래스
*/
public class GPGooglePlay extends BaseGameActivity {

    /**
     * Written by initGooglePlay's availability check and by setGPGSAvailable; within this class it
     * is read only through getGPGSAvailable.
     */
    private static boolean gpgAvailable = false;
    /**
     * True makes finishSignIn report only to mListener and leave the user profile untouched. login
     * resets it to false; loginForGameServices sets it true inside its posted runnable.
     */
    public static boolean gpgsOnly = false;
    public static boolean isStopLogin = false;
    /**
     * Every loginForGameServices call overwrites this, so only the latest caller's callback can
     * receive didSuccessed. When it is null (GPPlayServices.login passes null), finishSignIn
     * notifies no one.
     */
    public static RALVATIX.GPCommonListener mListener;

    /**
     * A non-empty value makes login skip connecting and go straight to finishSignIn. This class
     * itself only resets it to empty, together with playerInfo, in initGooglePlay.
     */
    public static String googlePlayerID = "";
    public static Player playerInfo = null;

    public static boolean getGPGSAvailable() {
        return gpgAvailable;
    }

    public static void setGPGSAvailable(boolean mean) {
        gpgAvailable = mean;
    }

    public GPGooglePlay() {
        initGooglePlay();
    }

    /**
     * With no RALVATIX context it returns before touching any state, so googlePlayerID, playerInfo
     * and gpgAvailable keep their previous values.
     */
    private void initGooglePlay() {
        GPLog.pushLog("[GPGooglePlay] initGooglePlay");

        Context context = RALVATIX.getContext();
        if (context == null) {
            return;
        }

        googlePlayerID = "";
        playerInfo = null;

        // check google service is exist.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode == ConnectionResult.SUCCESS) {
            gpgAvailable = true;
            GPLog.pushLog("[GPGooglePlay] initGooglePlay - resultCode = ConnectionResult.SUCCESS");
        }
        else {
            gpgAvailable = false;
            // The cast requires RALVATIX's context to be an Activity. The dialog is shown with
            // request code 2.
            GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity)context, 2).show();

            GPLog.pushLog("[GPGooglePlay] initGooglePlay - resultCode : "+resultCode);
        }
    }

    /**
     * Posting with a zero delay runs connectGPGS on the main thread after the current message,
     * even when login is called from another thread. isStopLogin is cleared only when that
     * runnable runs, not at call time.
     */
    public void login() {
        gpgsOnly = false;
        if (googlePlayerID.length() > 0) {
            // already google play is logined
            GPLog.pushLog("[login] already logined.");

            finishSignIn();
            return;
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable runner = new Runnable() {
            @Override
            public void run() {
                gpgsOnly = false;
                connectGPGS();
                isStopLogin = false;
                GPLog.pushLog("[GPGooglePlay] login");
            }
        };
        handler.postDelayed(runner, 0);
    }

    /**
     * The listener is stored at call time, but gpgsOnly becomes true only when the posted runnable
     * runs on the main thread, after which connectGPGS starts the connection.
     */
    public void loginForGameServices(RALVATIX.GPCommonListener listener) {
        mListener = listener;

        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable runner = new Runnable() {
            @Override
            public void run() {
                gpgsOnly = true;
                connectGPGS();
                isStopLogin = false;
                GPLog.pushLog("[GPGooglePlay] loginForGameServices");
            }
        };
        handler.postDelayed(runner, 0);
    }

    /**
     * Signs out first, which also clears GPPlayServices.isLogined. Only if a user exists does it
     * blank the token and reset the platform type to -1 both in RALVATIX and in the "platformtype"
     * cache. With no user, only the sign-out happens.
     */
    public void logout() {
        disconnetGPGS();
        GPLog.pushLog("[GPGooglePlay] logout");

        GPUser profile = RALVATIX.getUser();
        if (profile == null) {
            return;
        }

        // clear profile
        profile.updateToken("");
        RALVATIX.setPlatformType(-1);
        GPUtil.setCacheDataInt("platformtype", -1);

        GPLog.pushLog("[clearToken] clear all user token.");
    }

    /**
    * for achievements and leaderboards.
    */
    public boolean isConectedGPGS() {
        // Answers with the base class's isSignedIn. This is the gate every achievement and
        // leaderboard method checks before touching the API client.
        return isSignedIn();
    }

    protected void connectGPGS() {
        createHelper();
        GPLog.pushLog("[GPGooglePlay] connectGPGS");
    }

    /**
     * Clearing GPPlayServices.isLogined keeps that flag paired with finishSignIn, which is where
     * it is set to true.
     */
    protected void disconnetGPGS() {
        signOut();
        GPPlayServices.isLogined = false;
        GPLog.pushLog("[GPGooglePlay] disconnetGPGS");
    }

    // client callback
    public static void finishSignIn() {
        GPPlayServices.isLogined = true;
        if (gpgsOnly == true) {
            if (mListener != null) {
                mListener.didSuccessed();
            }
            return;
        }

        GPLog.pushLog("[login] google play is logined - googlePlayerID : "+googlePlayerID+" googlePlayerName : "+playerInfo.getName());

        GPUser profile = RALVATIX.getUser();
        if (profile == null) {
            return;
        }

        profile.provider = "4";
        profile.email = "";
        profile.uid = googlePlayerID;
        profile.name = playerInfo.getName();
        profile.pictureURL = playerInfo.getIconImageUrl();

        // The platform type is kept both in RALVATIX and in the cache under "platformtype". logout
        // resets both to -1.
        RALVATIX.setPlatformType(1001);
        GPUtil.setCacheDataInt("platformtype", RALVATIX.getPlatformType());

        GPPlatformAPI.login(new RALVATIX.GPCommonListener() {
            @Override
            public void didSuccessed() {
                GPLog.pushLog("[finishSignIn] profile : " + profile.toString());
            }
            @Override
            public void didFailed() {
                profile.clearUserProfile();
            }
        });
    }

    /**
     * When not signed in, it starts a game-services login and returns. On success the callback
     * calls openAchievementUI again with the same activity, which then passes the gate. didFailed
     * does nothing, so a failed sign-in drops the request without any report. Once signed in, the
     * achievements screen starts with request code 0.
     */
    public void openAchievementUI(final Activity activity) {
        if (activity == null) {
            GPLog.pushLog("[openAchievementUI] activity is null");
            return;
        }

        if (isConectedGPGS() == false) {
            loginForGameServices(new RALVATIX.GPCommonListener() {
                @Override
                public void didSuccessed() {
                    openAchievementUI(activity);
                }
                @Override
                public void didFailed() { }
            });
            GPLog.pushLog("[GPGooglePlay] openAchievementUI - mGoogleApiClient is not connected.");
            return;
        }

        GPLog.pushLog("openAchievementUI");
        if (getGoogleApiClient() != null) {
            activity.startActivityForResult(Games.Achievements.getAchievementsIntent(getGoogleApiClient()), 0);
        }
    }

    /**
     * Follows the same pattern as openAchievementUI: a login then a retry on success, silence on
     * failure, and request code 0 for the all-leaderboards screen.
     */
    public void openLeaderboarUI(final Activity activity) {
        if (activity == null) {
            GPLog.pushLog("[openLeaderboarUI] activity is null");
            return;
        }

        if (isConectedGPGS() == false) {
            loginForGameServices(new RALVATIX.GPCommonListener() {
                @Override
                public void didSuccessed() {
                    openLeaderboarUI(activity);
                }
                @Override
                public void didFailed() { }
            });
            GPLog.pushLog("[GPGooglePlay] openLeaderboarUI - mGoogleApiClient is not connected.");
            return;
        }

        GPLog.pushLog("openLeaderboarUI");
        if (getGoogleApiClient() != null) {
            activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(getGoogleApiClient()), 0);
        }
    }

    /**
     * id and score are final so the retry callback resubmits exactly the same values after
     * sign-in. The submission result is not checked.
     */
    public void submitScoreToLeaderboard(final String id, final long score) {
        if (isConectedGPGS() == false) {
            loginForGameServices(new RALVATIX.GPCommonListener() {
                @Override
                public void didSuccessed() {
                    submitScoreToLeaderboard(id, score);
                }
                @Override
                public void didFailed() { }
            });
            GPLog.pushLog("[GPGooglePlay] submitScoreToLeaderboard - mGoogleApiClient is not connected.");
            return;
        }

        GPLog.pushLog("submitScoreToLeaderboard - id : "+id+" score : "+score);
        if (getGoogleApiClient() != null) {
            Games.Leaderboards.submitScore(getGoogleApiClient(), id, score);
        }
    }

    /**
     * The retry after sign-in unlocks the same id. When already signed in, the unlock call's
     * result is not checked.
     */
    public void unlockAchievement(final String id) {
        if (isConectedGPGS() == false) {
            loginForGameServices(new RALVATIX.GPCommonListener() {
                @Override
                public void didSuccessed() {
                    unlockAchievement(id);
                }
                @Override
                public void didFailed() { }
            });
            GPLog.pushLog("[GPGooglePlay] unlockAchievement - mGoogleApiClient is not connected.");
            return;
        }

        GPLog.pushLog("unlockAchievement - id : "+id);
        if (getGoogleApiClient() != null) {
            Games.Achievements.unlock(getGoogleApiClient(), id);
        }
    }
}
