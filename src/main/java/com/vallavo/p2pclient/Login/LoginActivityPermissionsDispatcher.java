package com.vallavo.p2pclient.Login;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Routes the storage permission check for LoginActivity, asked after the privacy policy is
 * accepted, to permissionSucceed, permissionShowRationable, permissionDenied or
 * permissionAskAgain.
 */
final class LoginActivityPermissionsDispatcher {
    /**
     * Only results carrying this code are handled below; the other dispatchers use 0, 1, 2 and 4
     * to 7.
     */
    private static final int REQUEST_PERMISSIONSUCCEED = 3;

    private static final String[] PERMISSION_PERMISSIONSUCCEED = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

    private LoginActivityPermissionsDispatcher() {
    }

    static void permissionSucceedWithPermissionCheck(@NonNull LoginActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_PERMISSIONSUCCEED)) {
            target.permissionSucceed();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
            target.permissionShowRationable(new LoginActivityPermissionSucceedPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
        }
    }

    static void onRequestPermissionsResult(@NonNull LoginActivity target, int requestCode, @NonNull int[] grantResults) {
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
     * Holds the activity weakly; proceed and cancel do nothing once it is gone.
     */
    private static final class LoginActivityPermissionSucceedPermissionRequest implements PermissionRequest {
        private final WeakReference<LoginActivity> weakTarget;

        private LoginActivityPermissionSucceedPermissionRequest(LoginActivity target) {
            this.weakTarget = new WeakReference<LoginActivity>(target);
        }

        @Override
        public void proceed() {
            LoginActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
        }

        @Override
        public void cancel() {
            LoginActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.permissionDenied();
        }
    }
}
