/*
 * Checks CAMERA for MainActivity and routes the result to the activity. If the permission is
 * already held, permissionSucceedWithPermissionCheck succeeds at once. If a rationale is due, it
 * offers one through permissionShowRationable; otherwise it asks the system. MainActivity must
 * forward its permission results to onRequestPermissionsResult, which handles only request code 7.
 * There, a full grant leads to permissionSucceed, a denial that may still be explained to
 * permissionDenied, and any other denial to permissionAskAgain.
 */
package com.vallavo.p2pclient;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissionsDispatcher {
    /**
     * This code lets onRequestPermissionsResult pick out its own answer; results with any other
     * code are ignored.
     */
    private static final int REQUEST_PERMISSIONSUCCEED = 7;

    private static final String[] PERMISSION_PERMISSIONSUCCEED = new String[]{"android.permission.CAMERA"};


    private MainActivityPermissionsDispatcher() {
    }

    static void permissionSucceedWithPermissionCheck(MainActivity target) {
        String[] PERMISSIONS = PERMISSION_PERMISSIONSUCCEED;
        if(PermissionUtils.hasSelfPermissions(target, PERMISSIONS)) {
            target.permissionSucceed();
        } else if(PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSIONS)) {
            target.permissionShowRationable(new MainActivityPermissionSucceedPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSIONS, REQUEST_PERMISSIONSUCCEED);
        }

    }

    static void onRequestPermissionsResult(MainActivity target, int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONSUCCEED) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                target.permissionSucceed();
            } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
                target.permissionDenied();
            } else {
                target.permissionAskAgain();
            }
        }

    }

    /**
     * Handed to the rationale UI. proceed repeats the system request with the same code, and
     * cancel reports a denial. The weak reference keeps a pending rationale from holding
     * MainActivity, so both methods do nothing once it is gone.
     */
    private static final class MainActivityPermissionSucceedPermissionRequest implements PermissionRequest {
        private final WeakReference<MainActivity> weakTarget;

        private MainActivityPermissionSucceedPermissionRequest(MainActivity target) {
            this.weakTarget = new WeakReference(target);
        }

        public void proceed() {
            MainActivity target = (MainActivity)this.weakTarget.get();
            if(target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, MainActivityPermissionsDispatcher.PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
        }

        public void cancel() {
            MainActivity target = (MainActivity)this.weakTarget.get();
            if(target == null) {
                return;
            }
            target.permissionDenied();
        }
    }
}
