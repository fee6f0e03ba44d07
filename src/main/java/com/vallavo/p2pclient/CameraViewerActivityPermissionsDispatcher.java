/*
 * Runs the RECORD_AUDIO permission flow for CameraViewerActivity and reports the outcome through
 * its callbacks. permissionSucceedWithPermissionCheck calls permissionSucceed at once if the
 * permission is already granted. It offers a rationale through a request object when the system
 * says one should be shown, and otherwise asks the system directly with request code 2. The
 * activity must pass its permission result on to onRequestPermissionsResult, which turns it into
 * success, denial or ask-again.
 */
package com.vallavo.p2pclient;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class CameraViewerActivityPermissionsDispatcher {
    private static final int REQUEST_PERMISSIONSUCCEED = 2;

    private static final String[] PERMISSION_PERMISSIONSUCCEED = new String[]{"android.permission.RECORD_AUDIO"};

    private CameraViewerActivityPermissionsDispatcher() {
    }

    static void permissionSucceedWithPermissionCheck(CameraViewerActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_PERMISSIONSUCCEED)) {
            target.permissionSucceed();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
                target.permissionShowRationable(new CameraViewerActivityPermissionSucceedPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
            }
        }
    }

    static void onRequestPermissionsResult(CameraViewerActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONSUCCEED:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.permissionSucceed();
                } else {
                    // After a denial, no rationale to show means the user chose not to be asked
                    // again, so permissionAskAgain is called; otherwise it is a plain denial.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
                        target.permissionAskAgain();
                    } else {
                        target.permissionDenied();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Passed to permissionShowRationable so the activity can go on or cancel. The weak reference
     * keeps it from holding the activity alive, and both calls do nothing once the activity has
     * been collected.
     */
    private static final class CameraViewerActivityPermissionSucceedPermissionRequest implements PermissionRequest {
        private final WeakReference<CameraViewerActivity> weakTarget;

        private CameraViewerActivityPermissionSucceedPermissionRequest(CameraViewerActivity target) {
            this.weakTarget = new WeakReference<CameraViewerActivity>(target);
        }

        @Override
        public void proceed() {
            CameraViewerActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
        }

        @Override
        public void cancel() {
            CameraViewerActivity target = weakTarget.get();
            if (target == null) return;
            target.permissionDenied();
        }
    }
}
