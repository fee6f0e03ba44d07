package com.vallavo.p2pclient.Login;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Routes the storage permission check for LoginActivity to permissionSucceed,
 * permissionShowRationable, permissionDenied or permissionAskAgain.
 */
final class LoginActivityPermissionsDispatcher {
    private static final int REQUEST_PERMISSIONSUCCEED = 3;

    private static final String[] PERMISSION_PERMISSIONSUCCEED = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};


    private LoginActivityPermissionsDispatcher() {
    }

    static void permissionSucceedWithPermissionCheck(LoginActivity target) {
        String[] PERMISSIONS = PERMISSION_PERMISSIONSUCCEED;
        if(PermissionUtils.hasSelfPermissions(target, PERMISSIONS)) {
            target.permissionSucceed();
        } else if(PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSIONS)) {
            target.permissionShowRationable(new LoginActivityPermissionSucceedPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSIONS, REQUEST_PERMISSIONSUCCEED);
        }

    }

    static void onRequestPermissionsResult(LoginActivity target, int requestCode, int[] grantResults) {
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

    private static final class LoginActivityPermissionSucceedPermissionRequest implements PermissionRequest {
        private final WeakReference<LoginActivity> weakTarget;

        private LoginActivityPermissionSucceedPermissionRequest(LoginActivity target) {
            this.weakTarget = new WeakReference(target);
        }

        public void proceed() {
            LoginActivity target = (LoginActivity)this.weakTarget.get();
            if(target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, LoginActivityPermissionsDispatcher.PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
        }

        public void cancel() {
            LoginActivity target = (LoginActivity)this.weakTarget.get();
            if(target == null) {
                return;
            }
            target.permissionDenied();
        }
    }
}
