package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Stand-in for Google Play services' GooglePlayServicesUtil: the services are available when their
 * package is installed on the device; the error dialog offers to get them from the store.
 */
public class GooglePlayServicesUtil {
    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    public static int isGooglePlayServicesAvailable(android.content.Context context) {
        try {
            // Only installation is checked, unlike the real method, which also reports an outdated
            // or disabled package.
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public static Dialog getErrorDialog(int errorCode, final Activity activity, final int requestCode) {
        // A dialog is built even for SUCCESS, where the real method gives null.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (error " + errorCode + ").")
                .setPositiveButton("Get Google Play services", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE);
                        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, uri), requestCode);
                    }
                })
                .create();
    }
}
