package telsanix.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;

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

    /** A GPS fix at this latitude 10 s after the last one, through the LocationManager. */
    private void fix(double lat) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        Location loc = new Location("gps");
        loc.setLatitude(lat);
        loc.setLongitude(37.62);
        loc.setSpeed(10f);
        loc.setTime(ShadowSystem.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(instrumentedPackages = {"telsanix.driver"})   // the meter's clock follows the looper's
    public void serverTariffMetersTheTripAndFinishSendsFare() throws Exception {
        app.setPref("id_order_tek", "77");
        // the "t" key of the "var:" line: minimal 0, km rate 20, hour rate 600, ..., order id 77 (index 14)
        server.send("var:t:0,20,600,0,0,0,0,5,0,0,0,0,0,0,77,1000,0,0,0,0,0");
        assertTrue("tariff reached the meter", waitMain(app::hasActiveOrder));
        fix(55.75);
        fix(55.7509);      // ~100 m in 10 s
        fix(55.7518);
        assertEquals(200, service.get().distance, 3);
        long price = Math.round(service.get().distance * 20 / 1000);   // 4: shown without ".0"
        assertTrue(waitMain(() -> ws.actionButton2.getText().toString().equals(String.valueOf(price))));

        server.send("button_na_ekrane:Завершить:taxometr tochka");
        TableRow row = ws.findViewById(R.id.TableLayout_view);
        assertTrue(waitMain(() -> row.getChildCount() == 1));
        button(row, "Завершить").performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String line = server.await("01:", 15000);
        assertNotNull("fare sent on confirm", line);
        assertTrue(line, line.startsWith("01:taxometr tochka=" + app.getPrice(false, true) + ";"));
        assertTrue(line, line.contains(";id_order=77;"));

        app.currency = "руб";
        server.send("dialog:text_dialoga:Расстояние=0.2 км итого: 4 руб button_dialoga:OK:ok id_dialoga:2");
        assertTrue("order ended", waitMain(() -> !app.hasActiveOrder()));
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(PriceActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("4", shown.getStringExtra("sum").trim());   // the price screen shows the server's total
        assertEquals(0, app.getPrice(false, false), 1e-9);   // the ended order's fare is no longer shown
    }

    @Test
    public void startCalculationFromMenuStartsCounting() {
        app.mainActivity.handleMenuAction(83);
        assertEquals(1, service.get().calcState);
    }

    @Test
    public void pointPriceIsAddedOnlyNearThePointPressed() throws Exception {
        app.pointPrice = 50;
        app.setPref("dist_no_dop_adres", "100");
        server.send("button_na_ekrane:Точка:tochka");
        TableRow row = ws.findViewById(R.id.TableLayout_view);
        assertTrue(waitMain(() -> row.getChildCount() == 1));
        app.updatePosition(55.75, 37.62);
        button(row, "Точка").performClick();
        app.updatePosition(55.76, 37.62);     // ~1.1 km away when the next address comes
        server.send("text_na_ekrane:Абая 10");
        assertTrue(waitMain(() -> !app.getBooleanSetting("tochka_najata")));
        assertEquals(0, app.pointsPrice, 1e-9);

        button(row, "Точка").performClick();
        server.send("text_na_ekrane:Абая 12");
        assertTrue(waitMain(() -> !app.getBooleanSetting("tochka_najata")));
        assertEquals(50, app.pointsPrice, 1e-9);
    }
}
