/*
 * Drives the camera-permission check for LuSetShareChannelActivity. If the permission is already
 * held, the activity's permissionSucceed is called at once. Otherwise the activity gets a
 * rationale request object, or the system prompt is opened with request code 5.
 * onRequestPermissionsResult maps the system's answer to succeed, ask-again or denied. The class
 * holds no state beyond its constants and is never instantiated.
 */
package com.vallavo.p2pclient.Share;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class LuSetShareChannelActivityPermissionsDispatcher {
  private static final String[] PERMISSION_PERMISSIONSUCCEED = new String[] {"android.permission.CAMERA"};

  /**
   * This code links requestPermissions to onRequestPermissionsResult; results with any other code
   * are ignored.
   */
  private static final int REQUEST_PERMISSIONSUCCEED = 5;

  private LuSetShareChannelActivityPermissionsDispatcher() {
  }

  static void permissionSucceedWithPermissionCheck(LuSetShareChannelActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_PERMISSIONSUCCEED)) {
      target.permissionSucceed();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
        target.permissionShowRationable(new LuSetShareChannelActivityPermissionSucceedPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
      }
    }
  }

  static void onRequestPermissionsResult(LuSetShareChannelActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_PERMISSIONSUCCEED:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.permissionSucceed();
      } else {
        // If the permission is refused and the system would no longer show a rationale, the
        // activity's settings prompt is used; otherwise it is a plain denial.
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

  private static final class LuSetShareChannelActivityPermissionSucceedPermissionRequest implements PermissionRequest {
    /**
     * Held weakly, so a pending request does not keep a finished activity alive. proceed and
     * cancel do nothing once the activity has been collected.
     */
    private final WeakReference<LuSetShareChannelActivity> weakTarget;

    private LuSetShareChannelActivityPermissionSucceedPermissionRequest(LuSetShareChannelActivity target) {
      this.weakTarget = new WeakReference<LuSetShareChannelActivity>(target);
    }

    @Override
    public void proceed() {
      LuSetShareChannelActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
    }

    @Override
    public void cancel() {
      LuSetShareChannelActivity target = weakTarget.get();
      if (target == null) return;
      target.permissionDenied();
    }
  }
}
