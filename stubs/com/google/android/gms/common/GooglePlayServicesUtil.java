/*
 * Stand-in for Google Play services (see ConnectionResult): tells whether the device has the Play
 * services package, and gives the dialog that says it is missing.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class GooglePlayServicesUtil {
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    /**
     * Says that Play services are missing; its button opens their page in the store for a result
     * with the request code, and cancelling it calls the listener.
     */
    public static Dialog getErrorDialog(int errorCode, final Activity activity, final int requestCode,
                                        final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog(activity) {
            @Override
            public void cancel() {
                super.cancel();
                if (cancelListener != null) {
                    cancelListener.onCancel(this);
                }
            }
        };
        dialog.setMessage("Esta aplicación necesita los servicios de Google Play, que no están instalados en el dispositivo (código " + errorCode + ").");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Instalar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE)), requestCode);
            }
        });
        return dialog;
    }
}
