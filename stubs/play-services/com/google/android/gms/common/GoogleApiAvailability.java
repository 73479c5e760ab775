// Stand-in for Google Play services' GoogleApiAvailability (play-services-base): the real
// GoogleApiAvailabilityLight of play-services-basement checks the device, this adds its dialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

public class GoogleApiAvailability extends GoogleApiAvailabilityLight {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /** Tells the error; its button opens the fix (install or update Play services) for a result. */
    public Dialog getErrorDialog(final Activity activity, int errorCode, final int requestCode) {
        final Intent resolution = getErrorResolutionIntent(activity, errorCode, "d");
        return new AlertDialog.Builder(activity)
                .setMessage(getErrorString(errorCode))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (resolution != null) activity.startActivityForResult(resolution, requestCode);
                    }
                })
                .create();
    }
}
