/*
 * Drives a polled runtime-permission flow for external storage read and write. The Activity calls
 * PermissionRequestCheck repeatedly until it returns true, and forwards its
 * onRequestPermissionsResult and onActivityResult callbacks here. ShowDialogStep carries the state
 * between calls: 0 check, 1 explanation dialog, 2 request, 3 awaiting result, 4 result arrived, 5
 * settings open. Below API 23 the check always returns true.
 */
package jp.obririx;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionRequest {
    private static String[] PermTable = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    private static boolean PermResult = false;
    /**
     * One code serves both the permission request and the settings Activity; each is told apart by
     * which callback receives it.
     */
    private static int PermRequestCode = 10000+573;
    private static int ShowDialogStep = 0;

    /**
     * Sets PermResult true only when every entry is granted, and an empty grantResults array also
     * leaves it true; either way the flow moves to step 4.
     */
    static public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode == PermRequestCode) {
            PermResult = true;
            for (int i=0; i<grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    PermResult = false;
                    break;
                }
            }
            ShowDialogStep = 4;
        }
    }

    static public boolean onActivityResult(int requestCode) {
        boolean result = false;
        if (requestCode == PermRequestCode) {
                // Returning from the settings screen restarts the flow at step 0, where
                // permissions are checked again.
                ShowDialogStep = 0;
                result = true;
        }
        return result;
    }

    static public boolean PermissionRequestCheck(Context context) {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23) {

            switch (ShowDialogStep) {
                case 0:
                    if (PermissionCheck(context) == false) {
                        // If read access is missing, the explanation dialog runs first and its OK
                        // moves to step 2; if only write access is missing, the dialog is skipped.
                        if(ContextCompat.checkSelfPermission(context,  Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ShowDialogStep = 1;
                            ShowDialog(context);
                        } else {
                            ShowDialogStep = 2;
                        }
                        result = false;
                    } else {
                        result = true;
                    }
                    break;
                case 2:
                    // Step 3 waits for onRequestPermissionsResult to set step 4.
                    ActivityCompat.requestPermissions((Activity) context, PermTable, PermRequestCode);
                    ShowDialogStep = 3;
                    result = false;
                    break;
                case 4:
                {
                    ShowDialogStep = 0;
                    boolean showSettings = false;
                    // A false rationale for any permission, such as one denied with "don't ask
                    // again", means only the settings screen can grant it; the PermResult test
                    // keeps this from firing when everything was granted.
                    for( int i = 0; i < PermTable.length;  i++ ) {
                        boolean ret = ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, PermTable[i]);
                        if(ret == false) {
                            showSettings = true;
                        }
                    }

                    if(showSettings && ! PermResult) {
                        ShowSettings(context);
                        // Step 5 waits for onActivityResult; otherwise the step 0 set above makes
                        // the next poll recheck.
                        ShowDialogStep = 5;
                    }
                    result = false;
                }
                // Step 4 falls into this branch, which returns false, so success is reported only
                // by a later step-0 poll.
                case 1:
                case 3:
                case 5:
                default:
                    result = false;
                    break;
            }
        }
        return result;
    }

    static public boolean PermissionCheck(Context context) {
        boolean result = true;
        for(int i = 0; i < PermTable.length; i++) {
            int ret = ContextCompat.checkSelfPermission(context, PermTable[i]);
            if(ret!= PackageManager.PERMISSION_GRANTED) {
                result = false;
            }
        }
        return result;
    }

    static public void ShowDialog(final Context context) {
        Resources res = context.getResources();
        String title = res.getString(res.getIdentifier("app_name", "string", context.getPackageName()));
        String msg1 =  res.getString(res.getIdentifier("PermissionString1", "string", context.getPackageName()));
        String msg2 =  res.getString(res.getIdentifier("PermissionString2", "string", context.getPackageName()));
        // The message is PermissionString1, then the app name, then PermissionString2, each looked
        // up by resource name at run time.
        final String message =  msg1+title+msg2;

        ((Activity)context).runOnUiThread( new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                alertBuilder.setMessage(message);
                // Not cancelable, so only OK advances the step.
                alertBuilder.setCancelable(false);

                alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ShowDialogStep = 2;
                    }
                });

                AlertDialog alertDialog = alertBuilder.create();
                alertDialog.show();
            }
        });
    }

    static public void ShowSettings(final Context context) {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", context.getPackageName(), null));

        // If no Activity handles the app-details screen, the general settings screen is opened
        // with the same request code.
        try {
            ((Activity)context).startActivityForResult(i, PermRequestCode);
        } catch(ActivityNotFoundException e) {
            i = new Intent();
            i.setAction(Settings.ACTION_SETTINGS);
            ((Activity)context).startActivityForResult(i, PermRequestCode);
        }
    }
}
