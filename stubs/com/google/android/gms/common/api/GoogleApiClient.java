package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.Player;

/**
 * Stand-in for Google Play services' API client with the Games sign-in service: connecting signs in
 * the device's account, the one that a test or the example sets with setDeviceAccount. With no
 * account it fails with SIGN_IN_REQUIRED, and without the services' package with SERVICE_MISSING.
 * Callbacks come on the main thread, as the real client's do.
 */
public class GoogleApiClient {
    /**
     * The real ConnectionCallbacks holds onConnected(Bundle) and onConnectionSuspended;
     * onConnectionFailed belongs to a separate OnConnectionFailedListener.
     */
    public interface ConnectionCallbacks {
        void onConnected();
        void onConnectionFailed(ConnectionResult result);
    }

    private static Player deviceAccount = null;

    private final Context context;
    private Player player = null;

    public GoogleApiClient(Context context) {
        this.context = context;
    }

    public static void setDeviceAccount(Player account) {
        deviceAccount = account;
    }

    /**
     * The real connect() takes no callbacks; they are registered on the client's builder.
     */
    public void connect(final ConnectionCallbacks callbacks) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                if (available != ConnectionResult.SUCCESS) {
                    callbacks.onConnectionFailed(new ConnectionResult(available));
                } else if (deviceAccount == null) {
                    callbacks.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                } else {
                    player = deviceAccount;
                    callbacks.onConnected();
                }
            }
        });
    }

    public void disconnect() {
        player = null;
    }

    public boolean isConnected() {
        return player != null;
    }

    /** The signed-in player; throws when not connected, as the real Games calls do. */
    public Player getSignedInPlayer() {
        if (player == null) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return player;
    }
}
