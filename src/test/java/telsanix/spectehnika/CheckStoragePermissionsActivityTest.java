/*
 * Checks where the permission launcher goes next. With fine and background location already
 * granted, it starts the login form. When the location request is answered with both permissions
 * denied, it starts the rationale screen instead.
 */
package telsanix.spectehnika;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import telsanix.activity.RequestPermissionsNotificationActivity;
import telsanix.stepper.LoginFormActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckStoragePermissionsActivityTest {
    @Test
    public void grantedLocationOpensLogin() {
        // Both permissions are granted before the activity is set up, so its first check passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Activity activity = Robolectric.buildActivity(CheckStoragePermissionsActivity.class).setup().get();
        assertEquals(LoginFormActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedLocationOpensRationale() {
        Activity activity = Robolectric.buildActivity(CheckStoragePermissionsActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The result is fed back with the launcher's own request code and permissions, and two
        // denials.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(RequestPermissionsNotificationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
