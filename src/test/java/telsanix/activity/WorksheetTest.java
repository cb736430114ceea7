package telsanix.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import sidemenu.SidemenuSampleActivity;
import standin.DispatchServer;
import telsanix.driver.AdditionService;
import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The current-order screen as the dispatch server drives it: server lines from standin.DispatchServer
 * go through ServerMessageHandler to the Worksheet registered as app.workScreen, and its buttons answer
 * the server.
 */
@RunWith(RobolectricTestRunner.class)
public class WorksheetTest {
    private OsmandApplication app;
    private DispatchServer server;
    private ServiceController<AdditionService> service;
    private Worksheet ws;

    @Before
    public void setUp() throws Exception {
        app = (OsmandApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        server = new DispatchServer(0);
        app.setPref("serverjar", "127.0.0.1");
        app.setPref("port", String.valueOf(server.port()));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pr_login), "79120000000")
                .putString(app.getString(R.string.pr_password), "secret").commit();
        app.applySettings();
        // The main screen connects and starts the taximeter service; Robolectric does not run a
        // started service, so it is created here as the system would.
        Robolectric.buildActivity(SidemenuSampleActivity.class).setup();
        service = Robolectric.buildService(AdditionService.class).create().startCommand(0, 1);
        ws = Robolectric.buildActivity(Worksheet.class).setup().get();
        assertSame(ws, app.workScreen);
        assertNotNull(server.await("connected", 15000));
        assertTrue("logged in", waitMain(app::isConnected));
    }

    @After
    public void tearDown() throws Exception {
        if (app.alarmTimer != null) app.alarmTimer.stop();
        if (app.notifyThread != null) app.notifyThread.signal("");
        unnamed.SocketThreadTest.stopAll(app, java.util.Collections.emptyList());
        service.get().resetCalc();
        service.destroy();
        server.close();
    }

    /** Runs the main looper until the condition holds (posts from the reader thread), at most 15 s. */
    private static boolean waitMain(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    private static Button button(android.view.ViewGroup row, String label) {
        for (int i = 0; i < row.getChildCount(); i++) {
            Button b = (Button) row.getChildAt(i);
            if (b.getText().toString().startsWith(label)) return b;
        }
        throw new AssertionError("no button " + label);
    }

    @Test
    public void serverDialogShowsOrderButtonsAndAnswerGoesBack() throws Exception {
        server.send("dialog:text_dialoga:Заказ 77 Ленина 5 button_dialoga:Беру:prinyat=77;Отказ:otkaz=77"
                + " time_dialoga:30000:otkaz=77 id_dialoga:1");
        assertNotNull("dialog id reported", server.await("dialog_info:", 15000));
        assertTrue("order dialog shown", waitMain(() -> app.orderDialog != null && app.orderDialog.isShowing()));
        assertTrue(((TextView) app.orderDialog.findViewById(R.id.text)).getText().toString().contains("Ленина 5"));
        LinearLayout buttons = app.orderDialog.findViewById(R.id.buttonLayout);
        assertEquals(2, buttons.getChildCount());

        button(buttons, "Беру").performClick();
        assertEquals("02:prinyat=77", server.await("02:", 15000));
        assertFalse(app.orderDialog.isShowing());
        assertFalse("delivery timer started", app.getSetting("timeStartDriver").isEmpty());
    }

    @Test
    public void statusButtonsFromServerSendStatusWithPosition() throws Exception {
        server.send("button_na_ekrane:В пути:v puti;На месте:tochka gdu");
        TableRow row = ws.findViewById(R.id.TableLayout_view);
        assertTrue("status buttons shown", waitMain(() -> row.getChildCount() == 2));
        assertEquals("2", app.getSetting("driver_status"));

        button(row, "На месте").performClick();
        String line = server.await("01:", 15000);
        assertNotNull(line);
        assertTrue(line, line.startsWith("01:tochka gdu;"));
        assertTrue(line, line.length() > "01:tochka gdu;".length());
    }

    @Test
    public void serverTextShowsInLog() throws Exception {
        server.send("text_na_ekrane:Заказ 77&Ленина 5&Абая 10");
        TextView log = ws.findViewById(R.id.textViewid2);
        assertTrue("text shown", waitMain(() -> log.getText().toString().contains("Абая 10")));
        assertEquals("Заказ 77\nЛенина 5\nАбая 10", log.getText().toString());
    }

    @Test
    public void finishAtPointSendsFareOfMeteredOrder() throws Exception {
        app.setPref("id_order_tek", "77");
        service.get().initTaxometrJson(new JSONObject().put("id_order", "77").put("id", "1")
                .put("rub_km", "20").put("minimalka", "100"));
        server.send("button_na_ekrane:Завершить:taxometr tochka");
        TableRow row = ws.findViewById(R.id.TableLayout_view);
        assertTrue(waitMain(() -> row.getChildCount() == 1));

        button(row, "Завершить").performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String line = server.await("01:", 15000);
        assertNotNull("fare sent on confirm", line);
        assertTrue(line, line.startsWith("01:taxometr tochka="));
        assertTrue(line, line.contains(";id_order=77;"));
    }
}
