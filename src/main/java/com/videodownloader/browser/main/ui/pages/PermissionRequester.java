/*
 * Subclasses supply onPermissionGranted. request stores the code, registers this object as the
 * activity's permission handler, and then either runs the action at once if the permission is
 * already held or asks the system. The answer comes back through onRequestPermissionsResult.
 */
package com.videodownloader.browser.main.ui.pages;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.brasavio.smarttube.videodownloader.app.ActivityMainApp;

/** Asks for one permission and runs onPermissionGranted once it is granted. */
public abstract class PermissionRequester implements ActivityCompat.OnRequestPermissionsResultCallback {
    public final ActivityMainApp activity;
    public int requestCode;

    public PermissionRequester(ActivityMainApp activity) {
        this.activity = activity;
    }

    public abstract void onPermissionGranted();

    public void request(String permission, int requestCode) {
        // Stored so that a result carrying a different request code is ignored.
        this.requestCode = requestCode;
        activity.setPermissionHandler(this);
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is read because request asks for exactly one permission; a denial,
        // or the empty result of a cancelled dialog, does nothing.
        if (requestCode == this.requestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted();
        }
    }
}
