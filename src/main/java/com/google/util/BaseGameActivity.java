/*
 * Wraps one GoogleApiClient for Play Games sign-in. createHelper makes or reuses the client and
 * connects it. The result is not returned: it lands in GPGooglePlay's static fields and listener.
 * isSignedIn, signOut and getGoogleApiClient act only on the client that createHelper made, so
 * before the first createHelper they report false, do nothing and return null. The client is built
 * from RALVATIX's context, so RALVATIX.init must have run first.
 */
package com.google.util;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.ralvatix.authentication.GPGooglePlay;
import com.ralvatix.interfaces.GPLog;
import com.ralvatix.interfaces.RALVATIX;

/**
* 구글 플레이 게임 클라이언트 연결
* - GPGooglePlay 가 상속하며 new 로 만들어지므로 안드로이드가 시작하지 않는다. 컨텍스트는 RALVATIX 의 것을 쓴다.
*/
public class BaseGameActivity extends Activity {
    /**
     * Created once and then kept, so signOut followed by createHelper reconnects the same client
     * object.
     */
    private GoogleApiClient mGoogleApiClient = null;

    /**
    * 게임 클라이언트를 만들고 연결한다. 연결되면 플레이어 정보를 채우고 GPGooglePlay.finishSignIn 을 부른다.
    */
    protected void createHelper() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient(RALVATIX.getContext());
        }

        mGoogleApiClient.connect(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected() {
                Player player = Games.Players.getCurrentPlayer(mGoogleApiClient);
                // The ID and player are stored before finishSignIn so that finishSignIn can read
                // them.
                GPGooglePlay.googlePlayerID = player.getPlayerId();
                GPGooglePlay.playerInfo = player;
                GPGooglePlay.finishSignIn();
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                GPLog.pushLog("[BaseGameActivity] sign-in failed : " + result.getErrorCode());
                // Without gpgsOnly, or with no listener set, a failed connection is only logged
                // and nobody is told.
                if (GPGooglePlay.gpgsOnly && GPGooglePlay.mListener != null) {
                    GPGooglePlay.mListener.didFailed();
                }
            }
        });
    }

    public boolean isSignedIn() {
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    public void signOut() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }
}
