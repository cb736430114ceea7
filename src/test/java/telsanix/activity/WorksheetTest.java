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
import org.robolectric.shadows.ShadowTextToSpeech;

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
        long sent = System.currentTimeMillis();
        server.send("dialog:text_dialoga:Заказ 77 Ленина 5 Тел: +79001234567 button_dialoga:Беру:prinyat=77;Отказ:otkaz=77"
                + " time_dialoga:30000:otkaz=77 id_dialoga:1");
        String info = server.await("dialog_info:", 15000);
        assertNotNull("dialog id reported", info);
        long shown = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(
                new JSONObject(info.substring("dialog_info:".length())).getString("date_dialoga")).getTime();
        assertTrue("date_dialoga in ms: " + info, shown >= sent && shown <= System.currentTimeMillis());
        assertTrue("order dialog shown", waitMain(() -> app.orderDialog != null && app.orderDialog.isShowing()));
        assertEquals("Заказ 77 Ленина 5", ((TextView) app.orderDialog.findViewById(R.id.text)).getText().toString());
        assertEquals("+79001234567", ((Button) app.orderDialog.findViewById(R.id.buttontelDialog)).getText().toString().trim());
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

        server.send("text_na_ekrane:Заказ 78&Абая 10&+79001234567");
        assertTrue("client's phone taken", waitMain(() -> app.clientPhone.equals("+79001234567")));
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

    @Test
    public void offlineFinishShowsTotalAsOrderDialogAnsweredOnceOnline() throws Exception {
        server.send("button_na_ekrane:Завершить:taxometr tochka");
        TableRow row = ws.findViewById(R.id.TableLayout_view);
        assertTrue(waitMain(() -> row.getChildCount() == 1));
        unnamed.SocketThreadTest.stopAll(app, java.util.Collections.emptyList());
        assertTrue(waitMain(() -> !app.isConnected()));

        button(row, "Завершить").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("total shown", waitMain(() -> app.orderDialog != null && app.orderDialog.isShowing()));
        assertTrue(((TextView) app.orderDialog.findViewById(R.id.text)).getText().toString().startsWith("итого:"));
        app.connect();
        assertTrue(waitMain(app::isConnected));
        button(app.orderDialog.findViewById(R.id.buttonLayout), "OK").performClick();
        assertEquals("02:next zakaz", server.await("02:", 15000));
    }

    @Test
    public void lapsedOfferIsAnsweredOnce() throws Exception {
        server.send("dialog:text_dialoga:Заказ 79 Мира 1 button_dialoga:Беру:prinyat=79;Отказ:otkaz=79 time_dialoga:2000:otkaz=79");
        assertTrue(waitMain(() -> app.orderDialog != null && app.orderDialog.isShowing()));
        assertTrue("closed at zero", waitMain(() -> !app.orderDialog.isShowing()));
        assertEquals("02:otkaz=79", server.await("02:", 15000));
        assertNull("one answer", server.await("02:", 1000));
    }

    @Test
    public void choiceWithoutTimeSendsOnlyThePick() throws Exception {
        server.send("dialog:text_dialoga:Куда едем?;Центр:centr;Вокзал:vokzal button_dialoga:OK:ok time_dialoga:-1:ok");
        assertTrue(waitMain(() -> ws.alertDialog != null && ws.alertDialog.isShowing()));
        assertNull("nothing unasked", server.await("02:", 1000));
        shadowOf(ws.alertDialog).clickOnItem(1);
        assertEquals("02:vokzal", server.await("02:", 15000).trim());
    }

    @Test
    public void finalSumIsSpokenAndAnsweredFromThePriceScreenOnly() throws Exception {
        app.currency = "руб";
        server.send("dialog:text_dialoga:Поездка итого: 350 button_dialoga:OK:zakaz_zakonchen=77 time_dialoga:1000:pay_timeout");
        android.content.Intent[] open = new android.content.Intent[1];
        assertTrue("price screen", waitMain(() -> (open[0] = shadowOf(app).getNextStartedActivity()) != null
                && PriceActivity.class.getName().equals(String.valueOf(open[0].getComponent() == null ? open[0] : open[0].getComponent().getClassName()))));
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        assertEquals("350 руб", tts.getLastSpokenText());
        PriceActivity price = Robolectric.buildActivity(PriceActivity.class, open[0]).setup().get();
        assertEquals(android.view.View.GONE, price.findViewById(R.id.id_add_client_to_black_list).getVisibility());
        assertEquals(android.view.View.GONE, price.findViewById(R.id.id_move_money).getVisibility());
        assertNull("nothing before OK", server.await("02:", 2000));
        price.findViewById(R.id.buttonOK).performClick();
        assertEquals("02:zakaz_zakonchen=77", server.await("02:", 15000).trim());
    }
}
