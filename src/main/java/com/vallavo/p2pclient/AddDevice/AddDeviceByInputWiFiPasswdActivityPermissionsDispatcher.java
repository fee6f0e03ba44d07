/*
 * Checks and requests permissions on behalf of AddDeviceByInputWiFiPasswdActivity, calling back
 * into its permissionSucceed, permissionShowRationable, permissionDenied and permissionAskAgain
 * methods. permissionSucceedWithPermissionCheck either reports success at once, hands the activity
 * a rationale request, or asks the system directly. The activity's onRequestPermissionsResult
 * forwards the result to onRequestPermissionsResult here, which matches it by request code.
 */
package com.vallavo.p2pclient.AddDevice;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class AddDeviceByInputWiFiPasswdActivityPermissionsDispatcher {
  /**
   * Request code that ties the system permission result back to this check; results with any other
   * code are ignored.
   */
  private static final int REQUEST_PERMISSIONSUCCEED = 1;

  /**
   * All six permissions must be granted for success; lacking any one of them leads to a request
   * for the whole list.
   */
  private static final String[] PERMISSION_PERMISSIONSUCCEED = new String[] {"android.permission.CHANGE_NETWORK_STATE", "android.permission.CHANGE_WIFI_STATE", "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};

  private AddDeviceByInputWiFiPasswdActivityPermissionsDispatcher() {
  }

  /**
   * Success requires every permission in the list. If the system says a rationale should be shown,
   * the activity gets a PermissionRequest to proceed or cancel; otherwise the system prompt is
   * shown directly.
   */
  static void permissionSucceedWithPermissionCheck(@NonNull AddDeviceByInputWiFiPasswdActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_PERMISSIONSUCCEED)) {
      target.permissionSucceed();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
        target.permissionShowRationable(new AddDeviceByInputWiFiPasswdActivityPermissionSucceedPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
      }
    }
  }

  static void onRequestPermissionsResult(@NonNull AddDeviceByInputWiFiPasswdActivity target, int requestCode,
      @NonNull int[] grantResults) {
    switch (requestCode) {
      case REQUEST_PERMISSIONSUCCEED:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.permissionSucceed();
        } else {
          // After a denial, a false rationale flag is treated as "ask again" and a true flag as a
          // plain denial.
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
   * Holds the activity only weakly, so a request kept after the activity is gone does nothing
   * instead of keeping the activity alive.
   */
  private static final class AddDeviceByInputWiFiPasswdActivityPermissionSucceedPermissionRequest implements PermissionRequest {
    private final WeakReference<AddDeviceByInputWiFiPasswdActivity> weakTarget;

    private AddDeviceByInputWiFiPasswdActivityPermissionSucceedPermissionRequest(AddDeviceByInputWiFiPasswdActivity target) {
      this.weakTarget = new WeakReference<>(target);
    }

    @Override
    public void proceed() {
      AddDeviceByInputWiFiPasswdActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
    }

    @Override
    public void cancel() {
      AddDeviceByInputWiFiPasswdActivity target = weakTarget.get();
      if (target == null) return;
      target.permissionDenied();
    }
  }
}
