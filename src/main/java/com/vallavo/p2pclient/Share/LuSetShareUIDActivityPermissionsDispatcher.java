/*
 * Routes the camera permission check for LuSetShareUIDActivity. If the permission is already held,
 * it calls permissionSucceed. If Android wants a rationale, it hands permissionShowRationable a
 * request object whose proceed() asks the system. Otherwise it asks the system directly. The
 * system's answer comes back through the activity's onRequestPermissionsResult, which forwards it
 * to this class's onRequestPermissionsResult.
 */
package com.vallavo.p2pclient.Share;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class LuSetShareUIDActivityPermissionsDispatcher {
    /**
     * Request code shared by both system request paths. The result handler acts only on this
     * value, so the two must match.
     */
    private static final int REQUEST_PERMISSIONSUCCEED = 6;

    private static final String[] PERMISSION_PERMISSIONSUCCEED = new String[] {"android.permission.CAMERA"};

    private LuSetShareUIDActivityPermissionsDispatcher() {
    }

    static void permissionSucceedWithPermissionCheck(@NonNull LuSetShareUIDActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_PERMISSIONSUCCEED)) {
            target.permissionSucceed();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
            target.permissionShowRationable(new LuSetShareUIDActivityPermissionSucceedPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
        }
    }

    static void onRequestPermissionsResult(@NonNull LuSetShareUIDActivity target, int requestCode,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONSUCCEED:
                // Success requires every entry in grantResults to be granted.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.permissionSucceed();
                } else {
                    // After a denial, Android returning no rationale means the user blocked
                    // further prompts, so the activity is told to ask again through settings.
                    // Otherwise it is a plain denial.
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

    private static final class LuSetShareUIDActivityPermissionSucceedPermissionRequest implements PermissionRequest {
        /**
         * A weak reference lets the activity be collected while a request object is still held.
         * proceed() and cancel() do nothing once it is gone.
         */
        private final WeakReference<LuSetShareUIDActivity> weakTarget;

        private LuSetShareUIDActivityPermissionSucceedPermissionRequest(LuSetShareUIDActivity target) {
            this.weakTarget = new WeakReference(target);
        }

        public void proceed() {
            LuSetShareUIDActivity target = (LuSetShareUIDActivity)this.weakTarget.get();
            if (target == null) {
                return;
            }

            ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
        }

        public void cancel() {
            LuSetShareUIDActivity target = (LuSetShareUIDActivity)this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.permissionDenied();
        }
    }
}
