/*
 * Checks RECORD_AUDIO for LuDoorbellLiveActivity and passes the result to the activity's
 * callbacks. If audio is already granted, permissionSucceedWithPermissionCheck calls
 * permissionSucceed at once. If a rationale should be shown, it hands a PermissionRequest to
 * permissionShowRationable; otherwise it asks the system directly. The activity must forward its
 * onRequestPermissionsResult here, so that the answer to request code 4 reaches permissionSucceed,
 * permissionDenied or permissionAskAgain.
 */
package com.vallavo.p2pclient;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class LuDoorbellLiveActivityPermissionsDispatcher {
    /**
     * The system returns this request code with the user's answer, and onRequestPermissionsResult
     * acts only on results that carry it.
     */
    private static final int REQUEST_PERMISSIONSUCCEED = 4;

    private static final String[] PERMISSION_PERMISSIONSUCCEED = new String[]{"android.permission.RECORD_AUDIO"};


    private LuDoorbellLiveActivityPermissionsDispatcher() {
    }

    static void permissionSucceedWithPermissionCheck(LuDoorbellLiveActivity target) {
        String[] PERMISSIONS = PERMISSION_PERMISSIONSUCCEED;
        if(PermissionUtils.hasSelfPermissions(target, PERMISSIONS)) {
            target.permissionSucceed();
        } else if(PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSIONS)) {
            target.permissionShowRationable(new LuDoorbellLiveActivityPermissionSucceedPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSIONS, REQUEST_PERMISSIONSUCCEED);
        }

    }

    static void onRequestPermissionsResult(LuDoorbellLiveActivity target, int requestCode, int[] grantResults) {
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
     * Lets the rationale UI either continue the request (proceed) or drop it (cancel). The
     * activity is held weakly so a pending rationale does not keep it alive, and both methods
     * return quietly once it has been collected.
     */
    private static final class LuDoorbellLiveActivityPermissionSucceedPermissionRequest implements PermissionRequest {
        private final WeakReference<LuDoorbellLiveActivity> weakTarget;

        private LuDoorbellLiveActivityPermissionSucceedPermissionRequest(LuDoorbellLiveActivity target) {
            this.weakTarget = new WeakReference(target);
        }

        public void proceed() {
            LuDoorbellLiveActivity target = (LuDoorbellLiveActivity)this.weakTarget.get();
            if(target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, LuDoorbellLiveActivityPermissionsDispatcher.PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
        }

        public void cancel() {
            LuDoorbellLiveActivity target = (LuDoorbellLiveActivity)this.weakTarget.get();
            if(target == null) {
                return;
            }
            target.permissionDenied();
        }
    }
}
