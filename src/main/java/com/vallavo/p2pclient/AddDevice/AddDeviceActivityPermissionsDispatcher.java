/*
 * Checks camera permission for AddDeviceActivity. permissionSucceedWithPermissionCheck calls
 * permissionSucceed at once if access is already granted. Otherwise it either hands a request
 * object to the activity's rationale callback or asks the system directly. The activity must pass
 * its permission results into onRequestPermissionsResult. That method maps a grant to
 * permissionSucceed, a denial with no rationale to permissionAskAgain, and any other denial to
 * permissionDenied.
 */
package com.vallavo.p2pclient.AddDevice;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class AddDeviceActivityPermissionsDispatcher {
  /**
   * The same request code is used for direct and rationale-driven requests, and results with any
   * other code are ignored.
   */
  private static final int REQUEST_PERMISSIONSUCCEED = 0;

  private static final String[] PERMISSION_PERMISSIONSUCCEED = new String[] {"android.permission.CAMERA"};

  private AddDeviceActivityPermissionsDispatcher() {
  }

  static void permissionSucceedWithPermissionCheck(@NonNull final AddDeviceActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_PERMISSIONSUCCEED)) {
      target.permissionSucceed();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
        // The activity chooses when to call proceed or cancel on the request it is handed.
        target.permissionShowRationable(new AddDeviceActivityPermissionSucceedPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
      }
    }
  }

  static void onRequestPermissionsResult(@NonNull final AddDeviceActivity target, int requestCode,
      @NonNull int[] grantResults) {
    switch (requestCode) {
      case REQUEST_PERMISSIONSUCCEED:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.permissionSucceed();
      } else {
        // After a denial, rationale being false is the platform's sign that the user chose not to
        // be asked again.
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

  private static final class AddDeviceActivityPermissionSucceedPermissionRequest implements PermissionRequest {
    /**
     * Held weakly so a pending request does not keep a destroyed activity alive, and once it is
     * collected proceed and cancel do nothing.
     */
    private final WeakReference<AddDeviceActivity> weakTarget;

    private AddDeviceActivityPermissionSucceedPermissionRequest(@NonNull AddDeviceActivity target) {
      this.weakTarget = new WeakReference<>(target);
    }

    @Override
    public void proceed() {
      AddDeviceActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
    }

    @Override
    public void cancel() {
      AddDeviceActivity target = weakTarget.get();
      if (target == null) return;
      // Cancelling the rationale is reported the same way as a denial.
      target.permissionDenied();
    }
  }
}
