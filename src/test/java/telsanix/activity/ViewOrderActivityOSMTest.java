/*
 * Checks ViewOrderActivityOSM, the order offer screen: it shows address text, price with currency
 * and distance from intent extras, and its buttons send their commands to dispatch. The online
 * test connects to a local DispatchServer, builds a Worksheet first and stores a beru_na_gorb JSON
 * preference for order 123, then expects the accept command to go out, the screen to close and
 * timeStartDriver to read that JSON's timestart of 1000. The offline test never connects and
 * expects a refusal dialog while the screen stays open. tearDown always stops the socket threads
 * and closes the server only if a test created one.
 */
package telsanix.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DispatchServer;
import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewOrderActivityOSMTest {
    /**
     * JUnit builds a new instance for each test, so every test reads the application anew.
     */
    private final OsmandApplication app = (OsmandApplication) RuntimeEnvironment.getApplication();
    /**
     * Stays null in the offline test, hence the null check in tearDown.
     */
    private DispatchServer dispatch;

    @After
    public void tearDown() throws Exception {
        unnamed.SocketThreadTest.stopAll(app, java.util.Collections.emptyList());
        if (dispatch != null) dispatch.close();
    }

    /** The offer screen with the extras the activity reads: text, price, distance, "label:command" buttons, timeout. */
    private ViewOrderActivityOSM offer() {
        // "Беру:prinyat=123" gives a button labelled "Беру" that sends "02:prinyat=123"; the price
        // line is built from "cena" and app.currency.
        Intent intent = new Intent(app, ViewOrderActivityOSM.class)
                .putExtra("text", "Ленина 5 - Абая 10")
                .putExtra("textbutton", new String[]{"Беру:prinyat=123", "Отказ:otkaz=123"})
                .putExtra("cena", "150").putExtra("distance", "1.2 км").putExtra("razmer", "")
                .putExtra("countPlaySound", 1).putExtra("time", "30000:prinyat")
                .putExtra("gotoLat", "42.87").putExtra("gotoLon", "74.59");
        return Robolectric.buildActivity(ViewOrderActivityOSM.class, intent).setup().get();
    }

    private static Button button(ViewOrderActivityOSM activity, String label) {
        LinearLayout buttons = activity.findViewById(R.id.buttonLayout);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button b = (Button) buttons.getChildAt(i);
            // Matches by prefix, so any text shown after the label does not stop the match.
            if (b.getText().toString().startsWith(label)) return b;
        }
        throw new AssertionError("no button " + label);
    }

    @Test
    public void acceptSendsTakeCommand() throws Exception {
        dispatch = new DispatchServer(0);
        app.setPref("serverjar", "127.0.0.1");
        app.setPref("port", String.valueOf(dispatch.port()));
        app.applySettings();
        app.connect();
        // Sleeps in 20 ms steps until connected or 15 s have passed, without idling the looper.
        for (long end = System.currentTimeMillis() + 15000; !app.isConnected() && System.currentTimeMillis() < end; ) Thread.sleep(20);
        assertTrue("logged in", app.isConnected());

        Robolectric.buildActivity(Worksheet.class).setup();   // the order screen keeps the accept time
        app.setPref("beru_na_gorb", "{\"id_order\":\"123\",\"timestart\":1000}");
        app.currency = "сом";
        ViewOrderActivityOSM activity = offer();
        assertEquals("Ленина 5 - Абая 10", ((TextView) activity.findViewById(R.id.tochka1)).getText().toString());
        // "150" from the "cena" extra followed by app.currency "сом".
        assertTrue(((TextView) activity.findViewById(R.id.price)).getText().toString().contains("150 сом"));
        assertTrue(((TextView) activity.findViewById(R.id.distance)).getText().toString().contains("1.2 км"));

        button(activity, "Беру").performClick();
        assertEquals("02:prinyat=123", dispatch.await("02:", 15000));
        assertTrue(activity.isFinishing());
        // After the accept, timeStartDriver holds the timestart from the beru_na_gorb preference.
        assertEquals("1000", app.getSetting("timeStartDriver"));
    }

    @Test
    public void offlineAcceptIsRefused() {
        ViewOrderActivityOSM activity = offer();
        button(activity, "Беру").performClick();
        // Idling lets the refusal dialog be shown before the dialogs are searched.
        shadowOf(Looper.getMainLooper()).idle();
        // The message must match the lost-connection resource string exactly.
        String refusal = app.getResString(R.string.last_action_failed_the_connection_to_the_server_is_lost);
        assertTrue(refusal, org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && refusal.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
        assertFalse(activity.isFinishing());
    }
}
