/*
 * Drives the screens a driver uses towards the operator: messages, the paid options shop, option
 * choice, rating, web pages and the debug log. setUp points web_server at a local WebServer. Tests
 * that need the socket call connect, which sets serverJar and port directly, polls until both the
 * socket thread and the app report a connection, then clears received lines so later awaits see
 * only what the screen sends. click and confirm drive list rows and the latest alert's positive
 * button, idling the looper so their handlers run. tearDown stops socket threads only when a
 * connection was made.
 */
package telsanix.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import standin.DispatchServer;
import standin.WebServer;
import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;
import unnamed.MessagesLoader;
import unnamed.OptionsDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Screens the driver uses towards the operator: messages, paid options, options, rating, web pages, debug log. */
@RunWith(RobolectricTestRunner.class)
public class OperatorScreensTest {
    private OsmandApplication app;
    private WebServer web;
    private DispatchServer dispatch;

    @Before
    public void setUp() throws Exception {
        app = (OsmandApplication) RuntimeEnvironment.getApplication();
        web = new WebServer(0);
        app.setPref("web_server", "127.0.0.1:" + web.port());   // as login stores the firm info
        app.applySettings();
    }

    @After
    public void tearDown() throws Exception {
        // Only tests that called connect have socket threads to stop and a dispatch server to
        // close.
        if (dispatch != null) {
            unnamed.SocketThreadTest.stopAll(app, java.util.Collections.emptyList());
            dispatch.close();
        }
        web.close();
    }

    private void connect() throws Exception {
        dispatch = new DispatchServer(0);
        app.serverJar = "127.0.0.1";
        app.port = String.valueOf(dispatch.port());
        app.connect();
        // Waits up to 300 × 50 ms = 15 s; both flags must hold, and the looper is idled so posted
        // connection work runs.
        for (int i = 0; i < 300 && !(app.socketThread.connected && app.isConnected()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("connected to the dispatch stand-in", app.isConnected());
        // Clears the login traffic, so an await only matches lines the screen under test sends.
        dispatch.received.clear();
    }

    private static void click(ListView list, int position) {
        ListAdapter a = list.getAdapter();
        // Builds the row view and passes the adapter's id, so the list's click listener gets the
        // same arguments as a real tap.
        list.performItemClick(a.getView(position, null, list), position, a.getItemId(position));
    }

    private static void confirm() {
        // Uses the most recent alert, so it has to be called right after the click that opened the
        // dialog.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("confirmation dialog", d);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void messageScreenFromServerListSendsTextToOperator() throws Exception {
        connect();
        // The login is set before the loader runs; its "+" must reach the request URL-encoded as
        // %2B.
        web.reply("/driverService2/getMessages.php", "[{\"name\":\"Опаздываю на 5 минут\",\"index\":\"1\"}]");
        app.login = "+79001234567";
        MessagesLoader loader = new MessagesLoader(app);
        // The loader runs on its own thread; the join waits up to 15 s for the fetch and the
        // screen start.
        loader.join(15000);
        assertTrue(web.requests.get(0), web.requests.get(0).contains("login=%2B79001234567"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("the loader opens the message screen", started);
        assertEquals(MessageActivity.class.getName(), started.getComponent().getClassName());

        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class, started).setup().get();
        ListView list = screen.findViewById(R.id.messagePredz);
        assertEquals(1, list.getAdapter().getCount());
        // Picking a row copies its name into the message field.
        click(list, 0);
        EditText text = screen.findViewById(R.id.textMessage);
        assertEquals("Опаздываю на 5 минут", text.getText().toString());

        screen.buttonSendMessage(null);
        // A message from this screen goes out as 05 mes=<text>.
        assertEquals("05 mes=Опаздываю на 5 минут", dispatch.await("05 mes=", 15000));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void messageAboutAnOrderWaitsForReplyAndBlankTextStays() throws Exception {
        connect();
        // With a command extra the message is tied to it and is sent as 02:<command>;mes=<text>.
        Intent intent = new Intent(app, MessageActivity.class).putExtra("command", "17");
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        EditText text = screen.findViewById(R.id.textMessage);

        // Whitespace-only text sends nothing and keeps the screen open.
        text.setText("   ");
        screen.buttonSendMessage(null);
        assertFalse("blank text keeps the screen open", screen.isFinishing());

        text.setText("hi");
        screen.buttonSendMessage(null);
        assertEquals("02:17;mes=hi", dispatch.await("02:", 15000));
        assertTrue(screen.isFinishing());
    }

    private BonusActivity openShop() {
        // Option 5 costs 300 and cannot be refused; option 6 can be refused. The JSON is passed as
        // the first element of a string array extra.
        String options = "[{\"id\":\"5\",\"descr\":\"Приоритет\",\"price\":\"300\",\"dlitelnost\":\"1 день\","
                + "\"otkazatsya_mojno\":\"false\",\"descr_for_driver\":\"Заказы раньше других\"},"
                + "{\"id\":\"6\",\"descr\":\"Без комиссии\",\"price\":\"50\",\"dlitelnost\":\"1 час\","
                + "\"otkazatsya_mojno\":\"true\",\"descr_for_driver\":\"\"}]";
        Intent intent = new Intent(app, BonusActivity.class).putExtra("bonusValues", new String[]{options});
        return Robolectric.buildActivity(BonusActivity.class, intent).setup().get();
    }

    @Test
    public void bonusShopListsServerOptionsAndBuysOne() throws Exception {
        connect();
        // 500 minus the minimum 100 leaves 400 to spend, enough for option 5 at 300, so confirming
        // sends 05:shop=5.
        app.currency = "руб";
        app.balance = 500;
        app.setPref("min_balans", "100");
        BonusActivity shop = openShop();
        ListView list = shop.findViewById(R.id.listBonus);
        assertEquals(2, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Приоритет", ((TextView) row.findViewById(R.id.autotext1)).getText().toString());
        assertEquals("300", ((TextView) row.findViewById(R.id.autotext2)).getText().toString());
        assertEquals("руб", ((TextView) row.findViewById(R.id.autotext4)).getText().toString());

        click(list, 0);
        confirm();
        assertEquals("05:shop=5", dispatch.await("05:shop", 15000));

        click(list, 1); // an option that may be refused is removed, whatever the balance
        confirm();
        assertEquals("05:shop_del=6", dispatch.await("05:shop", 15000));
    }

    @Test
    public void bonusPriceAboveSpendableBalanceIsRefused() throws Exception {
        connect();
        app.balance = 350;
        app.setPref("min_balans", "100");  // 250 spendable, the option costs 300
        BonusActivity shop = openShop();
        // Clears alert tracking so dialogs from earlier screens are not mistaken for the refusal.
        ShadowAlertDialog.reset();
        click((ListView) shop.findViewById(R.id.listBonus), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // the refusal is among the shown dialogs (the connection may show its own meanwhile)
        boolean refused = false;
        for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            refused |= shown instanceof AlertDialog && app.getString(R.string.your_account_has_insufficient_funds)
                    .equals(String.valueOf(shadowOf((AlertDialog) shown).getMessage()));
        }
        assertTrue(refused);
        // A 300 ms wait returning null shows that no shop line was sent.
        assertNull("nothing bought", dispatch.await("05:shop", 300));
    }

    @Test
    public void optionsFromFirmServerToggleAndSaveCheckedIds() throws Exception {
        // getOptions2 lists three options with state t or f; updateOptions2 answers the save.
        web.reply("/driverService2/updateOptions2.php", "ok").reply("/driverService2/getOptions2.php",
                "[{\"id\":3,\"name\":\"Детское кресло\",\"cost\":\"100\",\"state\":\"t\"},"
                + "{\"id\":5,\"name\":\"Багаж\",\"cost\":\"\",\"state\":\"f\"},{\"id\":9,\"name\":\"Животные\",\"cost\":\"50\",\"state\":\"f\"}]");
        // The dialog fetches the options and starts ChoiceOptionActivity from the application.
        new OptionsDialog(app, null).join(15000);   // the side menu's "Опции"
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ChoiceOptionActivity.class.getName(), started.getComponent().getClassName());
        // Cleared so the save's POST is the first request recorded.
        web.requests.clear();
        ChoiceOptionActivity screen = Robolectric.buildActivity(ChoiceOptionActivity.class, started).setup().get();

        // Each checkbox has the id 100 + option id (103, 109), and each row has the option's own
        // id (9).
        CheckBox box3 = screen.findViewById(103);
        assertTrue(box3.isChecked());
        box3.performClick();                       // the checkbox itself
        screen.findViewById(9).performClick();     // the row of option 9
        assertFalse(box3.isChecked());
        assertTrue(((CheckBox) screen.findViewById(109)).isChecked());
        // optionStates follows list order: index 0 is option 3 and index 2 is option 9, each
        // toggled to the opposite state.
        assertEquals("f", app.optionStates[0]);
        assertEquals("t", app.optionStates[2]);

        screen.SaveOnClick(null);
        assertTrue(screen.isFinishing());
        // The save posts on another thread, so this polls up to 500 × 30 ms for the request.
        for (int i = 0; i < 500 && web.requests.isEmpty(); i++) Thread.sleep(30);
        // Only option 9 is left checked; each id is followed by a comma, which is URL-encoded as
        // %2C.
        assertEquals("POST /driverService2/updateOptions2.php id_option=9%2C", web.requests.get(0));
    }

    @Test
    public void ratingShowsBreakdownAndTotal() {
        // The header total is the sum of prices, 5 + (-2) = 3; an ost of 3 adds an orders-left
        // line, while null adds none.
        String values = "[{\"price\":\"5\",\"descr\":\"Без отказов\",\"dt_end\":\"2026-12-31\",\"ost\":\"3\"},"
                + "{\"price\":\"-2\",\"descr\":\"Опоздание\",\"dt_end\":\"2026-12-20\",\"ost\":null}]";
        Intent intent = new Intent(app, RatingActivity.class).putExtra("ratingValues", values);
        RatingActivity screen = Robolectric.buildActivity(RatingActivity.class, intent).setup().get();

        assertEquals(app.getString(R.string.overall_rating) + " 3",
                ((TextView) screen.findViewById(R.id.headerTextView)).getText().toString());
        ListView list = screen.findViewById(R.id.listRating);
        assertEquals(2, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Без отказов", ((TextView) row.findViewById(R.id.autotext1)).getText().toString());
        assertEquals("5", ((TextView) row.findViewById(R.id.autotext2)).getText().toString());
        assertEquals(app.getString(R.string.left_orders) + " 3",
                ((TextView) row.findViewById(R.id.autotext4)).getText().toString());
        @SuppressWarnings("unchecked")
        Map<String, String> second = (Map<String, String>) list.getAdapter().getItem(1);
        assertNull("no orders-left line for ost null", second.get("ost"));
    }

    @Test
    public void webViewOpensPageOfActionOrNewsOnFirmWebServer() {
        // The balance action loads balance.php with regim=r, the encoded login as id_bort, firmId,
        // the encoded version and os=android.
        app.firmNumber = "1";
        app.login = "+79001234567";
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("action", "balance");
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        String url = shadowOf(screen.webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:" + web.port() + "/driverService2/driver/balance.php?regim=r&id_bort=%2B79001234567&"));
        assertTrue(url, url.endsWith("&firmId=1&ver=" + java.net.URLEncoder.encode(app.getVersionName()) + "&os=android"));

        // An id extra loads onenews.php with that id instead of an action page.
        intent = new Intent(app, WebViewActivity.class).putExtra("id", "42");
        screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        url = shadowOf(screen.webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:" + web.port() + "/driverService2/driver/onenews.php?regim=r&id_bort="));
        assertTrue(url, url.contains("&id=42&"));
    }

    @Test
    public void debugScreenListsLogRowsAndClearsThem() {
        // Two rows with the same date; row 0 of the list is the one inserted last.
        for (String d : new String[]{"первая", "вторая"}) {
            ContentValues row = new ContentValues();
            row.put("messanger", "socket");
            row.put("date", "2026-12-15 10:00");
            row.put("description", d);
            app.getDbHelper().database.insert("debug", null, row);
        }
        DebugActivity screen = Robolectric.buildActivity(DebugActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.listDebug);
        assertEquals(2, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("вторая", ((TextView) row.findViewById(R.id.debugtext3)).getText().toString());
        // The empty-list label is blank while rows exist.
        assertEquals("", ((TextView) screen.findViewById(R.id.emptyDebug)).getText().toString());

        // A menu item with id -1 clears every row; the handler returns true and the list empties.
        android.view.MenuItem clearAll = new org.robolectric.fakes.RoboMenuItem(-1);
        assertTrue(screen.onContextItemSelected(clearAll));
        assertEquals(0, list.getAdapter().getCount());
    }
}
