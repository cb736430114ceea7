/*
 * Walks the user through location permission requests. requestLocationPermissions picks the
 * permission set by Android version. onRequestPermissionsResult then asks again, shows a dialog
 * that leads to the app's settings page, or calls proceedToNextScreen, which opens the login form
 * or the main screen and closes this one. onCreate registers the activity on the application as
 * permissionsActivity.
 */
package telsanix.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import sidemenu.SidemenuSampleActivity;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import unnamed.BaseActivity;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;
import telsanix.stepper.LoginFormActivity;

public class RequestPermissionsNotificationActivity extends BaseActivity {
    public OsmandApplication app;


    public int permissionRequestCode = 2452; //Use for identified which permission request while return result

    /**
     * Starts the request; a failure is logged rather than raised.
     */
    public void RequestPermissionsNotificationOnClick(View v) {
        try {
            requestLocationPermissions();
        } catch (Exception ex) {
            app.logError(ex);
        }
    }

    /**
     * Shows the message with a single OK button whose listener opens the app's settings page.
     */
    public void showRationaleDialog(final String message) {

        DialogInterface.OnClickListener negativeClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                openAppSettings();
            }
        };
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(RequestPermissionsNotificationActivity.this, R.style.Body_ThemeOverlay_MaterialComponents_MaterialAlertDialog)
                .setMessage(message);
        builder.setPositiveButton("ОК", negativeClick);
        AlertDialog progressDialog = builder.show();
        progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.telsanix_logo_color));
        progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.telsanix_logo_color));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = ((OsmandApplication) getApplication());
        app.permissionsActivity = this;

        setContentView(R.layout.activity_request_permissions_notification);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        try {
            String log = "requestCode:" + requestCode;
            // Results for other request codes are ignored.
            if (requestCode == permissionRequestCode) {

                int len = permissions.length;
                boolean flag = true;

                // flag ends false if any one permission is denied. An empty result, which Android
                // returns when the prompt is interrupted, leaves it true.
                for (int i = 0; i < len; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        flag = false;
                        log = "grantResults[i]:" + grantResults[i];
                    }
                }
                //if permission is denied (even in case of one)
                if (!flag) {
                    // When the system still allows a prompt for the first permission, it asks
                    // again. Otherwise only the settings route is left. On Android 10 the first
                    // permission is background location.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                        requestLocationPermissions();
                    } else {
                        showRationaleDialog("Предоставьте разрешение определять местоположение в любом режиме.");
                    }//Show settings dialog...
                }

                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestLocationPermissions();
                }

                else {
                    // Reached once every requested permission is granted and, on Android 11 and
                    // later, background location too.
                    proceedToNextScreen();
                    log = "flag:" + flag;

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the permission set for the running version and asks the system. The answer arrives in
     * onRequestPermissionsResult under permissionRequestCode.
     */
    public void requestLocationPermissions() {
        String[] permissionName = {Manifest.permission.ACCESS_FINE_LOCATION};
        // From Android 11, background location is asked for on its own once fine location is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                permissionName = new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION};
            }
        // On Android 10, background location is asked for together with fine location.
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissionName = new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        }
        // Below Android 6 nothing is requested, because location is granted at install time there
        // and requestPermissions does not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissionName, permissionRequestCode);
        }
    }

    //Open Settings for this app...
    public void openAppSettings() {
        //Open settings window for this app...
        Intent intentOpenSetting = new Intent();
        Uri packageUri = Uri.fromParts("package", getPackageName(), null);
        intentOpenSetting.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(packageUri);

        // resolveActivity guards against devices with no screen for this action, where
        // startActivity would throw.
        if (intentOpenSetting.resolveActivity(getPackageManager()) != null) {
            startActivity(intentOpenSetting); // show settings
        } else {
            Toast.makeText(this, "ERROR startActivity ACTION_APPLICATION_DETAILS_SETTINGS", Toast.LENGTH_LONG).show();

        }//show toast
    }

    /**
     * Opens the login form when the app requires login. It passes numf as a fixed value for one
     * package name and as the app's firm number otherwise. If login is not required, it opens the
     * main screen instead. finish keeps this screen out of the back stack.
     */
    public void proceedToNextScreen() {

        Intent intent;
        if (app.isLoginRequired()) {
            intent = new Intent();
            intent.setClass(this, LoginFormActivity.class);
            if (getPackageName().equals("telsanix.vilod"))
                intent.putExtra("numf", "769");
            else intent.putExtra("numf", app.firmNumber);
        } else {
            intent = new Intent(this, SidemenuSampleActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
