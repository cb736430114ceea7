/*
 * Tests the current-order screen as dispatch-server lines drive it and checks the lines its
 * buttons and dialogs send back. Each setUp grants fine location, points the settings at a local
 * DispatchServer, sets up the main screen so the app connects, creates the taximeter service by
 * hand, sets up a Worksheet, and waits for login. Tests send dialog, button, text, tariff and menu
 * lines, run the main looper through waitMain, and check dialogs, button rows, the log, the meter
 * and server answers. GPS fixes are fed through the shadow LocationManager on a looper clock that
 * the test moves forward. tearDown stops the alarm timer and notify thread, the socket threads,
 * the meter and service, and then the server.
 */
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

import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowTextToSpeech;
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
import static org.junit.Assert.assertNull;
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
        // Fine location is granted so the screen and service can receive the simulated fixes.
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
        // startCommand passes flags 0 and start id 1.
        service = Robolectric.buildService(AdditionService.class).create().startCommand(0, 1);
        ws = Robolectric.buildActivity(Worksheet.class).setup().get();
        // Setting up the Worksheet must register it as app.workScreen.
        assertSame(ws, app.workScreen);
        assertNotNull(server.await("connected", 15000));
        assertTrue("logged in", waitMain(app::isConnected));
    }

    @After
    public void tearDown() throws Exception {
        // The alarm timer and notify thread are stopped before the sockets, and the meter is reset
        // before its service is destroyed.
        if (app.alarmTimer != null) app.alarmTimer.stop();
        if (app.notifyThread != null) app.notifyThread.signal("");
        unnamed.SocketThreadTest.stopAll(app, java.util.Collections.emptyList());
        service.get().resetCalc();
        service.destroy();
        server.close();
    }

    /** Runs the main looper until the condition holds (posts from the reader thread), at most 15 s. */
    private static boolean waitMain(BooleanSupplier condition) throws InterruptedException {
        // 750 rounds of 20 ms bound the wait at 15 s; the looper runs before each check so posted
        // work is seen, and one last check follows the loop.
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /**
     * Every child is cast to Button, and the first whose text starts with the label is returned,
     * so longer texts still match.
     */
    private static Button button(android.view.ViewGroup row, String label) {
        for (int i = 0; i < row.getChildCount(); i++) {
            Button b = (Button) row.getChildAt(i);
            if (b.getText().toString().startsWith(label)) return b;
        }
        throw new AssertionError("no button " + label);
    }

    @Test
    public void serverDialogShowsOrderButtonsAndAnswerGoesBack() throws Exception {
        long sent = System.currentTimeMillis();
        // Button pairs are "label:command" split by ';', time_dialoga is milliseconds then the
        // command it sends, and id_dialoga is the id reported back.
        server.send("dialog:text_dialoga:Заказ 77 Ленина 5 Тел: +79001234567 button_dialoga:Беру:prinyat=77;Отказ:otkaz=77"
                + " time_dialoga:30000:otkaz=77 id_dialoga:1");
        String info = server.await("dialog_info:", 15000);
        assertNotNull("dialog id reported", info);
        // date_dialoga is a JSON field in millisecond format, and it must lie between the send
        // time and now.
        long shown = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(
                new JSONObject(info.substring("dialog_info:".length())).getString("date_dialoga")).getTime();
        assertTrue("date_dialoga in ms: " + info, shown >= sent && shown <= System.currentTimeMillis());
        assertTrue("order dialog shown", waitMain(() -> app.orderDialog != null && app.orderDialog.isShowing()));
        // The phone is cut from the order text and shown on its own call button.
        assertEquals("Заказ 77 Ленина 5", ((TextView) app.orderDialog.findViewById(R.id.text)).getText().toString());
        assertEquals("+79001234567", ((Button) app.orderDialog.findViewById(R.id.buttontelDialog)).getText().toString().trim());
        LinearLayout buttons = app.orderDialog.findViewById(R.id.buttonLayout);
        assertEquals(2, buttons.getChildCount());

        button(buttons, "Беру").performClick();
        // Pressing "Беру" sends "02:" with its command, closes the dialog, and, because the
        // command holds "prinyat=", stores a start time under timeStartDriver.
        assertEquals("02:prinyat=77", server.await("02:", 15000));
        assertFalse(app.orderDialog.isShowing());
        assertFalse("delivery timer started", app.getSetting("timeStartDriver").isEmpty());
    }

    @Test
    public void recreatedWorkScreenShowsTheOrderAgain() throws Exception {
        server.send("dialog:text_dialoga:Заказ 80 Мира 2 button_dialoga:Беру:prinyat=80;Отказ:otkaz=80 time_dialoga:30000:otkaz=80");
        assertTrue(waitMain(() -> app.orderDialog != null && app.orderDialog.isShowing()));
        // Dismissing the dialog by hand must let the alarm end.
        app.orderDialog.dismiss();        // gone with the old screen; its countdown ends with it
        assertTrue(waitMain(() -> !app.alarmActive));
        // A new Worksheet must show the pending order again with its text and both buttons.
        Robolectric.buildActivity(Worksheet.class).setup();   // the tab's screen made anew
        assertTrue("order shown again", waitMain(() -> app.orderDialog.isShowing()));
        assertEquals("Заказ 80 Мира 2", ((TextView) app.orderDialog.findViewById(R.id.text)).getText().toString());
        assertEquals(2, ((LinearLayout) app.orderDialog.findViewById(R.id.buttonLayout)).getChildCount());
    }

    @Test
    public void statusButtonsFromServerSendStatusWithPosition() throws Exception {
        server.send("button_na_ekrane:В пути:v puti;На месте:tochka gdu");
        TableRow row = ws.findViewById(R.id.TableLayout_view);
        assertTrue("status buttons shown", waitMain(() -> row.getChildCount() == 2));
        // After this line the driver_status setting reads "2".
        assertEquals("2", app.getSetting("driver_status"));

        button(row, "На месте").performClick();
        String line = server.await("01:", 15000);
        assertNotNull(line);
        // The press sends "01:", the command and ';', followed by more data, so the line is longer
        // than that prefix.
        assertTrue(line, line.startsWith("01:tochka gdu;"));
        assertTrue(line, line.length() > "01:tochka gdu;".length());
    }

    @Test
    public void serverTextShowsInLog() throws Exception {
        // Each '&' in the server text becomes a line break in the log.
        server.send("text_na_ekrane:Заказ 77&Ленина 5&Абая 10");
        TextView log = ws.findViewById(R.id.textViewid2);
        assertTrue("text shown", waitMain(() -> log.getText().toString().contains("Абая 10")));
        assertEquals("Заказ 77\nЛенина 5\nАбая 10", log.getText().toString());

        server.send("text_na_ekrane:Заказ 78&Абая 10&+79001234567");
        // A phone in a text line is stored in app.clientPhone.
        assertTrue("client's phone taken", waitMain(() -> app.clientPhone.equals("+79001234567")));
    }

    /** A GPS fix at this latitude 10 s after the last one, through the LocationManager. */
    private void fix(double lat) {
        fix(lat, 10);
    }

    /**
     * idleFor moves the looper clock forward first, and the fix takes its times from that clock,
     * so fixes are the given seconds apart.
     */
    private void fix(double lat, int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
        Location loc = new Location("gps");
        loc.setLatitude(lat);
        // Only latitude changes: 0.0009 degrees is about 0.0009 × 111 km ≈ 100 m.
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
        server.send("getlog:t");
        // the "t" key of the "var:" line: minimal 0, km rate 20, hour rate 600, ..., order id 77 (index 14),
        // downtime price 10 a minute (index 27)
        server.send("var:t:0,20,600,0,0,0,0,5,0,0,0,0,0,0,77,1000,0,0,0,0,0,,0,0,0,0,0,10");
        // The tariff line must give the app an active order before any fix.
        assertTrue("tariff reached the meter", waitMain(app::hasActiveOrder));
        fix(55.75);
        fix(55.7509);      // ~100 m in 10 s
        fix(55.7518);
        // Two steps of about 100 m give 200 m, within 3 m.
        assertEquals(200, service.get().distance, 3);
        assertNotNull("track sent while counting", server.await("trek:77;", 15000));
        long price = Math.round(service.get().distance * 20 / 1000);   // 4: shown without ".0"
        assertTrue(waitMain(() -> ws.actionButton2.getText().toString().equals(String.valueOf(price))));

        server.send("button_na_ekrane:Простой:gdu klienta temp");
        TableRow row = ws.findViewById(R.id.TableLayout_view);
        assertTrue(waitMain(() -> row.getChildCount() == 1));
        button(row, "Простой").performClick();
        // The "Простой" button sends "01:prostoi_start".
        assertNotNull("downtime started", server.await("01:prostoi_start", 15000));
        // standing with a fix every second or two; the 1-s downtime Timer follows the clock
        for (int i = 1; app.downtimeCurrent < 60000; i++) {
            fix(55.7518, 1);
            long due = ShadowSystem.currentTimeMillis() - service.get().downtimeStart - 1000;
            if (i % 5 == 0) assertTrue("downtime counts up", waitMain(() -> app.downtimeCurrent >= due));
        }
        TextView idle = ws.dialog.findViewById(R.id.textTimeProstoi);
        // After a minute of downtime the dialog's time text starts with "01:".
        assertTrue(idle.getText().toString(), waitMain(() -> idle.getText().toString().startsWith("01:")));

        server.send("button_na_ekrane:Завершить:taxometr tochka");
        assertTrue(waitMain(() -> ((Button) row.getChildAt(0)).getText().toString().startsWith("Завершить")));
        button(row, "Завершить").performClick();
        // Finishing first asks for confirmation, and the fare goes out only after the positive
        // button.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String line = server.await("01:", 15000);
        assertNotNull("fare sent on confirm", line);
        // The fare line holds the price, S_ as 200 m, the order id, and pp as downtime minutes ×
        // 10 rounded: 60000 ms gives 1 × 10 = 10.
        assertTrue(line, line.startsWith("01:taxometr tochka=" + app.getPrice(false, true) + ";"));
        assertTrue(line, line.contains(";S_=200;") && line.contains(";id_order=77;"));
        assertTrue(line, line.contains(";pp=" + Math.round(app.downtimeSum / 60000.0 * 10) + ";") && app.downtimeSum >= 60000);

        app.currency = "руб";
        // A closing dialog with "итого:" ends the order and opens PriceActivity, which shows the
        // server's total of 4 while the app's own fare drops to 0.
        server.send("dialog:text_dialoga:Расстояние=0.2 км итого: 4 руб button_dialoga:OK:ok id_dialoga:2");
        assertTrue("order ended", waitMain(() -> !app.hasActiveOrder()));
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(PriceActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("4", shown.getStringExtra("sum").trim());   // the price screen shows the server's total
        assertEquals(0, app.getPrice(false, false), 1e-9);   // the ended order's fare is no longer shown
    }

    @Test
    public void startCalculationFromMenuStartsCountingAndPauses() {
        // Action 83 sets calcState to 1; with an order id set, action 81 turns pauseState on and
        // then off.
        app.mainActivity.handleMenuAction(83);
        assertEquals(1, service.get().calcState);
        app.taxometerOrderId = "77";
        app.mainActivity.handleMenuAction(81);
        assertEquals(1, app.tripState.pauseState);
        app.mainActivity.handleMenuAction(81);
        assertEquals(0, app.tripState.pauseState);
    }

    @Test
    public void pointPriceIsAddedOnlyNearThePointPressed() throws Exception {
        // A point adds 50 only if the next address comes within 100 m of where "Точка" was
        // pressed.
        app.pointPrice = 50;
        app.setPref("dist_no_dop_adres", "100");
        server.send("button_na_ekrane:Точка:tochka");
        TableRow row = ws.findViewById(R.id.TableLayout_view);
        assertTrue(waitMain(() -> row.getChildCount() == 1));
        app.updatePosition(55.75, 37.62);
        button(row, "Точка").performClick();
        // 0.01 degrees of latitude is about 1.1 km, beyond 100 m, so the first press adds nothing.
        app.updatePosition(55.76, 37.62);     // ~1.1 km away when the next address comes
        server.send("text_na_ekrane:Абая 10");
        assertTrue(waitMain(() -> !app.getBooleanSetting("tochka_najata")));
        assertEquals(0, app.pricePN, 1e-9);

        // The second press happens at the current spot, so the next address adds the 50.
        button(row, "Точка").performClick();
        server.send("text_na_ekrane:Абая 12");
        assertTrue(waitMain(() -> !app.getBooleanSetting("tochka_najata")));
        assertEquals(50, app.pricePN, 1e-9);
    }

    @Test
    public void offlineFinishShowsTotalAsOrderDialogAnsweredOnceOnline() throws Exception {
        server.send("button_na_ekrane:Завершить:taxometr tochka");
        TableRow row = ws.findViewById(R.id.TableLayout_view);
        assertTrue(waitMain(() -> row.getChildCount() == 1));
        // Stopping the socket threads takes the app offline before the finish is confirmed.
        unnamed.SocketThreadTest.stopAll(app, java.util.Collections.emptyList());
        assertTrue(waitMain(() -> !app.isConnected()));

        button(row, "Завершить").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Offline, the finish shows a local dialog whose text starts with "итого:".
        assertTrue("total shown", waitMain(() -> app.orderDialog != null && app.orderDialog.isShowing()));
        assertTrue(((TextView) app.orderDialog.findViewById(R.id.text)).getText().toString().startsWith("итого:"));
        app.connect();
        assertTrue(waitMain(app::isConnected));
        // Once reconnected, its OK button sends "02:next zakaz".
        button(app.orderDialog.findViewById(R.id.buttonLayout), "OK").performClick();
        assertEquals("02:next zakaz", server.await("02:", 15000));
    }

    @Test
    public void lapsedOfferIsAnsweredOnce() throws Exception {
        // When the 2000 ms run out the dialog closes and the timed command goes out once; a second
        // await of 1 s gets nothing.
        server.send("dialog:text_dialoga:Заказ 79 Мира 1 button_dialoga:Беру:prinyat=79;Отказ:otkaz=79 time_dialoga:2000:otkaz=79");
        assertTrue(waitMain(() -> app.orderDialog != null && app.orderDialog.isShowing()));
        assertTrue("closed at zero", waitMain(() -> !app.orderDialog.isShowing()));
        assertEquals("02:otkaz=79", server.await("02:", 15000));
        assertNull("one answer", server.await("02:", 1000));
    }

    @Test
    public void pressAfterTheTimedAnswerSendsNothing() throws Exception {
        server.send("dialog:text_dialoga:Заказ 78 Мира 3 button_dialoga:Беру:prinyat=78;Отказ:otkaz=78 time_dialoga:1000:otkaz=78");
        assertTrue(waitMain(() -> app.orderDialog != null && app.orderDialog.isShowing()));
        // The timed command went out after 1000 ms. The button's listener took the notify thread
        // when the dialog was built, and takeAnswer then fails, so this press sends nothing.
        assertEquals("02:otkaz=78", server.await("02:", 15000));   // the looper is not run, so the dialog stays
        button(app.orderDialog.findViewById(R.id.buttonLayout), "Беру").performClick();
        assertNull("one answer", server.await("02:", 1000));
    }

    @Test
    public void choiceWithoutTimeSendsOnlyThePick() throws Exception {
        // Items after ';' in the text become a choice list in ws.alertDialog. With time -1 nothing
        // is sent until an item is picked, and item 1 sends "02:vokzal".
        server.send("dialog:text_dialoga:Куда едем?;Центр:centr;Вокзал:vokzal button_dialoga:OK:ok time_dialoga:-1:ok");
        assertTrue(waitMain(() -> ws.alertDialog != null && ws.alertDialog.isShowing()));
        assertNull("nothing unasked", server.await("02:", 1000));
        shadowOf(ws.alertDialog).clickOnItem(1);
        assertEquals("02:vokzal", server.await("02:", 15000).trim());
    }

    @Test
    public void finalSumIsSpokenAndAnsweredFromThePriceScreenOnly() throws Exception {
        app.currency = "руб";
        // Although time_dialoga is 1000 ms, nothing may reach the server before OK on the price
        // screen.
        server.send("dialog:text_dialoga:Поездка итого: 350 button_dialoga:OK:zakaz_zakonchen=77 time_dialoga:1000:pay_timeout");
        android.content.Intent[] open = new android.content.Intent[1];
        // Started activities are taken until one names PriceActivity; an intent without a
        // component is compared by its string form.
        assertTrue("price screen", waitMain(() -> (open[0] = shadowOf(app).getNextStartedActivity()) != null
                && PriceActivity.class.getName().equals(String.valueOf(open[0].getComponent() == null ? open[0] : open[0].getComponent().getClassName()))));
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The speech engine is reported ready by hand, so the total is spoken as the amount and
        // the currency.
        tts.getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        assertEquals("350 руб", tts.getLastSpokenText());
        PriceActivity price = Robolectric.buildActivity(PriceActivity.class, open[0]).setup().get();
        // The blacklist and move-money controls are hidden on this price screen.
        assertEquals(android.view.View.GONE, price.findViewById(R.id.id_add_client_to_black_list).getVisibility());
        assertEquals(android.view.View.GONE, price.findViewById(R.id.id_move_money).getVisibility());
        assertNull("nothing before OK", server.await("02:", 2000));
        price.findViewById(R.id.buttonOK).performClick();
        assertEquals("02:zakaz_zakonchen=77", server.await("02:", 15000).trim());
    }
}
