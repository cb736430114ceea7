/*
 * Checks runtime permissions, either for the ones a caller passes in or for location, and then
 * opens the next screen. onCreate picks one of three paths: a permissions array extra or a single
 * perm extra goes through checkPermissions; otherwise the location permissions suited to the API
 * level are checked and requested. Answers come back in onRequestPermissionsResult, where the
 * request code decides whether the app's permission listeners are notified, a rationale screen is
 * shown or the main screen opens. openMainScreen leads to the login form when the app requires
 * login and to the side-menu screen otherwise.
 */
package telsanix.spectehnika;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import sidemenu.SidemenuSampleActivity;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import unnamed.BaseActivity;

import telsanix.activity.RequestPermissionsNotificationActivity;
import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;
import telsanix.stepper.LoginFormActivity;

public class CheckStoragePermissionsActivity extends BaseActivity {
    /**
     * The two request codes separate caller-supplied permission requests from the location request
     * made in onCreate; onRequestPermissionsResult branches on them.
     */
    public int permissionRequestCode = 1145;
    public int backgroundLocationRequestCode = 2452;
	public OsmandApplication app;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        app = ((OsmandApplication) getApplication());

        String[] permissions = getIntent().getStringArrayExtra("permissions");
        String sPerm = getIntent().getStringExtra("perm");
        // The array extra takes priority over perm, and both paths use permissionRequestCode.
        if(permissions!=null) {
            checkPermissions(permissionRequestCode, permissions);
        }
        else if(sPerm!=null){
            String[] pp={sPerm};
checkPermissions(permissionRequestCode,pp);
        }
        else {

            if (Build.VERSION.SDK_INT >= 23) {
                String[] permissions2 = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
               String[]permissions3={Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                String manifestPermission;
                // From API 29, background location is checked; on API 29 background plus fine are
                // requested, from API 30 foreground location first and then background alone;
                // below that, only fine is checked and coarse, fine and storage are requested.
                if (Build.VERSION.SDK_INT >= 29) {
                    // On API 29, background and fine location are requested together, while the
                    // check below looks only at background location.
                    permissions2 = new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
                    // From API 30, background location is asked for alone once fine location is
                    // held; until then, coarse and fine are requested first.
                    if (Build.VERSION.SDK_INT >= 30)
                        permissions2 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                ? new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}
                                : new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
                    manifestPermission = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
                } else manifestPermission = Manifest.permission.ACCESS_FINE_LOCATION;

                // Example: on API 30 with fine granted and background denied, background is
                // checked, requested alone with backgroundLocationRequestCode, and the method
                // returns, leaving the activity open for the answer.
                int permisRes = ContextCompat.checkSelfPermission(this, manifestPermission);
                // When the checked permission is already held, the main screen opens and this
                // screen finishes at once.
                if (permisRes == PackageManager.PERMISSION_GRANTED) {
                    openMainScreen();
                } else {
                    if (permisRes == PackageManager.PERMISSION_DENIED) {
                        if (Build.VERSION.SDK_INT >= 23)
                            requestPermissions(permissions2, backgroundLocationRequestCode);
                        return;
                    } else {
                        Intent intent2 = new Intent(this, RequestPermissionsNotificationActivity.class);
                        intent2.putExtra("text", app.getResString(R.string.text_foreground_permission_request));
                        startActivity(intent2);
                    }
                }
                finish();
            } else if (Build.VERSION.SDK_INT < 23) {
                openMainScreen();
                finish();
            }
        }
    }

    /**
     * Requests only what is missing and otherwise opens the main screen. A non-empty perm extra
     * overrides the array: that one permission is requested if it is not held, and the method then
     * returns without finishing whether or not a request was made. Requests return early so the
     * activity stays alive for onRequestPermissionsResult. Below API 23 nothing is checked and the
     * activity just finishes.
     */
    public final void checkPermissions(int permissionCode, String[] permissions) {
    try {
    if (Build.VERSION.SDK_INT >= 23) {
        String perm = getIntent().getStringExtra("perm");
        if (perm != null && !perm.equals("")) {
            int icode2 = checkSelfPermission(perm);
            if (icode2 != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{perm}, permissionRequestCode);
            }
            return;
        } else {
            boolean flag = false;
            // The loop checks every permission, and one missing entry is enough for the whole
            // array to be requested again.
            for (String permission : permissions) {
                int icode = checkSelfPermission(permission);
                if (icode != PackageManager.PERMISSION_GRANTED) {
                    flag = true;
                }
            }
            // With backgroundLocationRequestCode, a missing permission opens the explanation
            // screen instead of a system request.
            if (flag && permissionCode == backgroundLocationRequestCode) {
                Intent intent2 = new Intent(this, RequestPermissionsNotificationActivity.class);
                intent2.putExtra("text", app.getResString(R.string.text_foreground_permission_request));
                startActivity(intent2);

            }  else if (flag) {
                requestPermissions(permissions, permissionCode);
                return;
            } else {
                // When every permission is held, the main screen opens and the activity finishes
                // below.
                openMainScreen();
            }
        }
    }

    finish();
}catch(Exception e){e.printStackTrace();}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for permissionRequestCode are ignored here; other codes go to the base class.
        if (requestCode == permissionRequestCode) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        try {
            // Any denied entry clears flag, so the listeners run only when every requested
            // permission was granted. Either way, this screen, any stored permissionsActivity and
            // then the main screen follow.
            if (requestCode == permissionRequestCode) {
                boolean flag = true;
                if (Build.VERSION.SDK_INT >= 23){
                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) flag = false;
                    }
                }
            if (flag) {
                if (app.permissionListener != null) app.permissionListener.onPermissionsGranted();
                if (app.secondPermissionListener != null) app.secondPermissionListener.onPermissionsGranted();
            }
            finish();
                if(app.permissionsActivity!=null) app.permissionsActivity.finish();
            openMainScreen();
            }
            if (requestCode == backgroundLocationRequestCode) {

                boolean flag = true;
                if (Build.VERSION.SDK_INT >= 23) {
                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            // A denied background or fine location permission opens the
                            // explanation screen and returns, which skips the listeners and
                            // openMainScreen. Any other denial only clears flag.
                            if (permissions[i].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {

                                if(ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]))
                                {
                                    // the permission explanation can still be shown
                                    openPermissionRationale();
                                }
                                else {
                                    // "never ask again" was selected
                                    openPermissionRationale();
                                }
                                return;
                            }
                            if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                openPermissionRationale();
                                return;
                            }
                            flag = false;
                        }
                    }
                    // Listeners are notified only when every result was granted; afterwards the
                    // activity finishes and the main screen opens.
                    if (flag) {if(app.permissionListener!=null) app.permissionListener.onPermissionsGranted();
                        if(app.secondPermissionListener!=null) app.secondPermissionListener.onPermissionsGranted();
                    }
                }

                finish();
                openMainScreen();
            }
            // Request code 123 only reports the first result in a toast before moving on to the
            // main screen.
            if (requestCode == 123) {
                if (Build.VERSION.SDK_INT >= 23) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        Toast.makeText(this, "Permission granted ", Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(this, "You just denied the permission for notification", Toast.LENGTH_LONG).show();
                }
                finish();
                openMainScreen();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every caller in this class finishes the activity itself; this method only starts the next
     * one.
     */
    public void openMainScreen(){
        Intent intent2;
        if(app.isLoginRequired()) {
            intent2 = new Intent();
            intent2.setClass(this, LoginFormActivity.class);
            // The firm number passed to the login form is app.firmNumber, replaced by a fixed
            // value for one particular package name.
            String numFirma = app.firmNumber;if(getPackageName().equals("telsanix.vilod")) numFirma="769";
            intent2.putExtra("numf", numFirma);
        }
        else intent2=new Intent(this, SidemenuSampleActivity.class);
        startActivity(intent2);
    }

    public void openPermissionRationale(){

        // Shows the foreground permission explanation text and finishes this activity without
        // opening the main screen.
        Intent intent2=new Intent(this, RequestPermissionsNotificationActivity.class);
        intent2.putExtra("text",app.getResString(R.string.text_foreground_permission_request));
        startActivity(intent2);
        finish();
    }

}
