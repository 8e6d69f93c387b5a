/*
 * Holds the SDK's shared static state: the game's context and main listener, the current GPUser
 * and the platform type. init must be called first, because it sets the context and listener and
 * creates the GPUser. Before that, getContext, getMainListener and getUser return null. Other
 * classes read this state directly. The listener interfaces below are the callback shapes that
 * GPPlatformAPI and the game use.
 */
package com.ralvatix.interfaces;

import android.app.Activity;
import android.content.Context;

import com.ralvatix.core.GPConfig;
import com.ralvatix.core.GPUser;
import com.unity3d.player.UnityPlayer;

/**
* SDK 진입 클래스
* - 게임이 가장 먼저 init 을 호출한다.
*/
public class RALVATIX {
    public static boolean isSupportAllStores = false;
    public static boolean isShowActivity = false;
    public static boolean isUnityBuild = false;
    public static UnityPlayer mUnityPlayer = null;

    /**
     * GPOnestoreIAP casts this to Activity, so passing any other Context to setContext makes that
     * cast throw.
     */
    private static Context mContext = null;
    private static GPMainListener mMainListener = null;
    private static GPUser mUser = null;
    /**
     * Stays -1 until setPlatformType is called.
     */
    private static int mPlatformType = -1;

    public interface GPCommonListener {
        void didSuccessed();
        void didFailed();
    }

    public interface GPCommonResopnseListener {
        void didReceivedResponse(String response);
    }

    public interface GPCommonResopnseMessageListener {
        void didReceivedResponse(String response, String msg);
    }

    public interface GPCommonCodeListener {
        void didReceivedResponse(int responseCode);
    }

    public interface GPMainListener {
        void didFinishedBanner(String position);
        void didFinishedBilling(int responseCode);
        void didFinishedGetAllProducts(String products);
        void didReceivedBannerLink(String url);
    }

    /**
    * SDK 초기화
    *
    * @param activity
    *            게임 액티비티
    * @param listener
    *            게임이 결과를 받을 리스너
    */
    public static void init(Activity activity, GPMainListener listener) {
        mContext = activity;
        mMainListener = listener;
        // Each init replaces the profile with an empty GPUser, so the old token is lost.
        mUser = new GPUser();
        GPLog.pushLog("[RALVATIX] init");
    }

    public static Context getContext() {
        return mContext;
    }

    public static void setContext(Context context) {
        mContext = context;
    }

    public static GPUser getUser() {
        return mUser;
    }

    public static int getPlatformType() {
        return mPlatformType;
    }

    public static void setPlatformType(int platformType) {
        mPlatformType = platformType;
    }

    public static GPMainListener getMainListener() {
        return mMainListener;
    }

    public static boolean isGoogleStore() {
        // True whenever ONE store is not configured; there is no third store case.
        return !GPConfig.useOneStore;
    }
}
