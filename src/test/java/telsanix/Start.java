/*
 * Robolectric run that walks the app's start-up chain from CheckStoragePermissionsActivity and
 * prints where it ends. Each round idles the main looper, refuses any permission request, logs in
 * on the login screen when a phone is given, and builds whichever activity was started next. The
 * chain stops when nothing new is started, or after ten screens. The final screen's class and
 * visible texts are printed and its decor view is drawn to target/start.png.
 */
package telsanix;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;
import telsanix.stepper.LoginFormActivity;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * The host's part of starting the app: launches the manifest's launcher in Robolectric with the real
 * application class, follows each activity the app starts until it settles, prints that screen's class
 * and visible texts and writes target/start.png. Run: mvn test -Dtest=Start [-Dgrant=true]
 * (-Dgrant=true grants location permission first, as a driver would). With -Dfirm=name -Dphone=digits
 * -Dpassword=text the driver logs in on the login screen; -Dregistration_server=url is that setting.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // The preference is stored before the first activity is built, so the start-up screens
        // already read it.
        if (System.getProperty("registration_server") != null) {
            ((OsmandApplication) RuntimeEnvironment.getApplication()).setPref("registration_server", System.getProperty("registration_server"));
        }
        // Boolean.getBoolean reads the system property "grant" and is true only for the text
        // "true".
        if (Boolean.getBoolean("grant")) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        Activity activity = Robolectric.buildActivity(telsanix.spectehnika.CheckStoragePermissionsActivity.class).setup().get();
        // At most ten screens are followed, so a chain of screens that keep starting each other
        // still ends.
        for (int i = 0; i < 10; i++) {
            idleMainLooper();
            // The system's permission dialog: without -Dgrant=true the driver refuses.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Every requested permission is answered as denied, so with grant the permissions were
            // given beforehand and the refusal does not take them back.
            if (request != null && !activity.isFinishing()) {
                int[] results = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
            if (activity instanceof LoginFormActivity && System.getProperty("phone") != null) logIn((LoginFormActivity) activity);
            // Activities started from the screen are checked first, then those started through the
            // application context, where the app's own code may start them.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // An implicit intent has no component to build, so the chain ends there as well as
            // when nothing was started.
            if (next == null || next.getComponent() == null) break;
            System.out.println("started: " + next.getComponent().getClassName());
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        // With a login the run waits for the dispatch connection, so the final screen is the
        // connected one.
        if (System.getProperty("phone") != null) waitFor("dispatch connection", ((OsmandApplication) activity.getApplication())::isConnected);
        idleMainLooper();
        System.out.println("screen: " + activity.getClass().getName());
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        // Bitmap.createBitmap rejects a zero width or height, so an unmeasured decor view is drawn
        // as 1 × 1.
        int w = Math.max(decor.getWidth(), 1), h = Math.max(decor.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target/ is Maven's build folder when
        // run through mvn.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }

    /** Picks the firm in the firm list, types the phone, presses the button, types the password, presses again. */
    private static void logIn(LoginFormActivity login) throws Exception {
        login.firmField.performClick();
        Intent pick = shadowOf(login).getNextStartedActivity();
        Activity firms = Robolectric.buildActivity(Class.forName(pick.getComponent().getClassName()).asSubclass(Activity.class), pick).setup().get();
        // Without a recorded caller the firm list's setResult is not tied to the login screen.
        // Setting it makes the result below look like a real startActivityForResult.
        shadowOf(firms).setCallingActivity(login.getComponentName());   // opened for a result, as Android records it
        ListView list = find(firms.getWindow().getDecorView(), ListView.class);
        waitFor("firm " + System.getProperty("firm") + " in the list", () -> firmPosition(list) >= 0);
        int position = firmPosition(list);
        // performItemClick needs a row view, so one is made from the adapter for the found
        // position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        shadowOf(login).receiveResult(pick, shadowOf(firms).getResultCode(), shadowOf(firms).getResultIntent());
        // Picking a firm loads its info in the background, and an empty server host means it has
        // not arrived yet.
        waitFor("the firm's info", () -> !login.app.getServerHost().isEmpty());
        login.phoneField.setText(System.getProperty("phone"));
        login.loadingButton.performClick();
        // The button text switching to the vhod string is the sign that the phone was accepted and
        // the password step began.
        waitFor("the driver's record", () -> login.loadingButton.getText().equals(login.app.getResString(R.string.vhod)));
        // A missing password property types an empty password.
        login.passField.setText(System.getProperty("password", ""));
        login.loadingButton.performClick();
        waitFor("the password accepted", login::isFinishing);
    }

    private static int firmPosition(ListView list) {
        for (int i = 0; i < list.getCount(); i++) {
            if (String.valueOf(list.getItemAtPosition(i)).equals(System.getProperty("firm"))) return i;
        }
        return -1;
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Up to 750 rounds of 20 ms, about 15 s. idleFor also advances the looper clock, so
        // messages posted with a delay fire during the wait.
        for (int i = 0; i < 750 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        if (!done.getAsBoolean()) throw new AssertionError("no " + what + " (are the stand-ins started?)");
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search in child order: the first match wins, and null comes back when
        // nothing in the tree matches.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static void printTexts(View view) {
        // An invisible or gone view hides its whole subtree, so none of its texts are printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields are TextView subclasses, so their non-empty texts are printed
        // too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
