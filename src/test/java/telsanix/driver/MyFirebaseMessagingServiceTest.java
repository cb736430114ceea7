/*
 * Robolectric tests deliver Firebase-style intents to the messaging service. They check what
 * reaches the local DispatchServer over the app's socket connection, what setting is stored, and
 * which alert the main screen shows. connect points the app's host and port preferences at the
 * DispatchServer before applying settings and connecting. tearDown stops the app's socket threads
 * before closing the server.
 */
package telsanix.driver;

import android.content.Intent;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.DispatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private final OsmandApplication app = (OsmandApplication) RuntimeEnvironment.getApplication();
    private DispatchServer dispatch;

    @After
    public void tearDown() throws Exception {
        // Socket threads stop first, so the app is no longer writing when the server closes.
        unnamed.SocketThreadTest.stopAll(app, java.util.Collections.emptyList());
        if (dispatch != null) dispatch.close();
    }

    private static Intent push(String tag, String body, String title, String payload) {
        // The gcm.n.* extras are Firebase's notification keys. Title and payload are added only
        // when non-null.
        Intent intent = new Intent().putExtra("gcm.n.e", "1").putExtra("gcm.n.tag", tag).putExtra("gcm.n.body", body);
        if (title != null) intent.putExtra("gcm.n.title", title);
        if (payload != null) intent.putExtra("payload", payload);
        return intent;
    }

    private void deliver(Intent intent) {
        // Every delivery builds and starts a new service instance with that intent.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private void connect() throws Exception {
        // Port 0 here, with the actual port read back through port() for the preference below.
        dispatch = new DispatchServer(0);
        app.setPref("serverjar", "127.0.0.1");
        app.setPref("port", String.valueOf(dispatch.port()));
        // Settings are reapplied after the preferences change, so connect uses the new host and
        // port.
        app.applySettings();
        app.connect();
    }

    /** A check_token push sends its body back to the dispatch server as check_rnd. */
    @Test
    public void checkTokenIsSentToDispatch() throws Exception {
        connect();
        // The push is sent only after login, so check_rnd arrives after the login traffic.
        assertNotNull("login line", dispatch.await("", 15000));
        deliver(push("check_token", "42", null, null));
        assertEquals("04:check_rnd=42", dispatch.await("04:check_rnd", 15000));
    }

    /** The token the push host hands over is kept and sent to the dispatch server. */
    @Test
    public void newTokenIsStoredAndSentToDispatch() throws Exception {
        connect();
        assertEquals("04:set_token=", dispatch.await("04:set_token", 15000));   // at login, none yet
        // The framework's new-token action, with the token in the "token" extra.
        deliver(new Intent(com.google.firebase.messaging.FirebaseMessagingService.NEW_TOKEN).putExtra("token", "tok1"));
        assertEquals("04:set_token=tok1", dispatch.await("04:set_token=tok1", 15000));
        assertEquals("tok1", app.getSetting("push_token"));
    }

    /** A message is shown on the main screen (with {..} spans stripped) only when its payload names this driver's firm. */
    @Test
    public void messageIsShownOnlyForOwnFirm() throws Exception {
        app.setPref("numfirm", "7");
        // The main activity must exist for the message alert to have a screen.
        Robolectric.buildActivity(sidemenu.SidemenuSampleActivity.class).create();
        deliver(push("news", "Привет{x}!", "Фирма", "{\"id_firm\":\"8\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        // The payload's firm 8 differs from numfirm 7, so no dialog is raised.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        deliver(push("news", "Привет{x}!", "Фирма", "{\"id_firm\":\"7\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        // The {x} span is removed from "Привет{x}!", leaving "Привет!".
        assertEquals("Привет!", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }
}
