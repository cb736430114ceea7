/*
 * Exercises the squares tab, the driver's preorder list and the older preorder list against a
 * local DispatchServer. setUp stores the firm number, server host, port and login in preferences,
 * applies them and opens SidemenuSampleActivity, which connects and logs in; the test waits for
 * the login line and for isConnected before clearing the received lines. tab() takes the intent
 * that the main screen's TabHost would launch for a tag, checks that it names the expected
 * activity and builds that activity from it, so each tab gets the same extras it gets in the app.
 * Server lines are pushed with server.send, and waitFor idles the main looper until the parsed
 * result appears in views and in app fields.
 */
package telsanix.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import sidemenu.SidemenuSampleActivity;
import standin.DispatchServer;
import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Squares tab and the preorder lists: the main screen connects to the dispatch stand-in, the tabs
 * are started from the main screen's tab intents, server lines go through ServerMessageHandler.
 */
@RunWith(RobolectricTestRunner.class)
public class SquareActivityTest {
    private OsmandApplication app;
    private DispatchServer server;
    /**
     * The main screen; tab() reads its tabHost.
     */
    private SidemenuSampleActivity main;

    @Before
    public void setUp() throws Exception {
        app = (OsmandApplication) RuntimeEnvironment.getApplication();
        server = new DispatchServer(0);
        app.setPref("numfirm", "7");
        app.setPref("serverjar", "127.0.0.1");
        app.setPref("port", String.valueOf(server.port()));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pr_login), "79120000000")
                .putString(app.getString(R.string.pr_password), "secret").commit();
        app.applySettings();
        main = Robolectric.buildActivity(SidemenuSampleActivity.class).setup().get();
        // The login line starts with "+" and the stored login, so its arrival shows that the main
        // screen connected with these preferences.
        assertNotNull(server.await("+79120000000:", 15000));
        assertTrue("logged in", waitFor(app::isConnected));
        server.received.clear();
    }

    @After
    public void tearDown() throws Exception {
        unnamed.SocketThreadTest.stopAll(app, java.util.Collections.emptyList());
        server.close();
    }

    /**
     * At most 750 rounds of 20 ms, about 15 s; each round idles the main looper first, so updates
     * the reader thread posted are applied before the condition is checked.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        // One more idle after the loop catches posts that arrived during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    private <T extends android.app.Activity> T tab(String tag, Class<T> type) {
        // The shadow TabSpec exposes the content intent the tab would start.
        Intent intent = shadowOf(shadowOf(main.tabHost).getSpecByTag(tag)).getContentAsIntent();
        // Fails early if a tag is moved to another activity, rather than testing the wrong screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs whatever setup posted to the main looper, so the tab is settled before the test
        // sends lines.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Fields are ';' separated, as the assertions read them: name, order count 2, background
     * FF0000, text colour FFFFFF, then four more fields.
     */
    private static final String CENTER = "Центр;2;FF0000;FFFFFF;0;0;;k1";
    /**
     * This square has count 0; tapping it reports the press but requests no orders.
     */
    private static final String STATION = "Вокзал;0;00FF00;000000;0;0;;";

    @Test
    public void hotordersBuildSquaresAndTapRequestsTheSquaresOrders() throws Exception {
        SquareActivity sq = tab("TabSquare", SquareActivity.class);
        // Several entries go in one line, joined by '#', each with its own "add:" prefix.
        server.send("hotorders:add:" + CENTER + "#add:" + STATION);
        assertTrue(waitFor(() -> sq.vectorNames.size() == 2));
        assertEquals(Arrays.asList("Центр", "Вокзал"), app.squareNames);
        // Both squares fit in one TableRow: one row with two children.
        assertEquals(1, sq.fTableLayout.getChildCount());
        assertEquals(2, ((TableRow) sq.fTableLayout.getChildAt(0)).getChildCount());
        assertEquals("Центр", sq.vectorViewsName.get(0).getText().toString());
        assertEquals("2", sq.vectorViews.get(0).getText().toString());
        // A six-digit hex colour gets full alpha: FF0000 becomes 0xffff0000.
        assertEquals(0xffff0000, ((ColorDrawable) sq.vectorSquare.get(0).getBackground()).getColor());
        assertEquals(0xffffffff, sq.vectorViews.get(0).getCurrentTextColor());
        assertEquals(0xff00ff00, ((ColorDrawable) sq.vectorSquare.get(1).getBackground()).getColor());

        // "upd:" finds the square by name and changes its count and colours in place: 5,
        // background 0000FF and text FFFF00 give 0xff0000ff and 0xffffff00.
        server.send("hotorders:upd:Центр;5;0000FF;FFFF00;0;0;;k1");
        assertTrue(waitFor(() -> sq.vectorViews.get(0).getText().toString().equals("5")));
        assertEquals(0xff0000ff, ((ColorDrawable) sq.vectorSquare.get(0).getBackground()).getColor());
        assertEquals(0xffffff00, sq.vectorViews.get(0).getCurrentTextColor());
        assertEquals(5, (int) app.squareCounts.get(0));

        // "del:" needs only the name.
        server.send("hotorders:del:Вокзал");
        assertTrue(waitFor(() -> !sq.vectorNames.contains("Вокзал")));
        assertEquals(Arrays.asList("Центр"), sq.vectorNames);
        assertEquals(Arrays.asList("Центр"), app.squareNames);
        // The remaining square keeps its updated count after the other one is removed.
        assertEquals("5", sq.vectorViews.get(0).getText().toString());

        // A square that has orders sends the press as JSON with its name, then "getorders:" with
        // the name, and becomes app.currentSquare.
        sq.vectorSquare.get(0).performClick();
        String press = server.await("press_square:", 15000);
        assertNotNull(press);
        assertTrue(press, press.contains("\"name\":\"Центр\""));
        assertEquals("getorders:Центр", server.await("getorders:", 15000));
        assertEquals("Центр", app.currentSquare);
    }

    @Test
    public void tapWithoutOrdersOrWhileNotReadyRequestsNothing() throws Exception {
        SquareActivity sq = tab("TabSquare", SquareActivity.class);
        server.send("hotorders:add:" + CENTER + "#add:" + STATION);
        assertTrue(waitFor(() -> sq.vectorNames.size() == 2));

        // an empty square only reports the press
        sq.vectorSquare.get(1).performClick();
        assertNotNull(server.await("press_square:", 15000));
        // Waiting 300 ms shows that no orders were requested for the empty square.
        assertNull(server.await("getorders:", 300));

        // show_square=1: orders only while the driver's status is "ready"
        server.send("settings:show_square=1");
        // The status name is what app.currentStatus begins with; "Занят" is not the ready status.
        server.send("status:Занят:FF0000:1");
        assertTrue(waitFor(() -> app.getIntParam("show_square") == 1 && app.currentStatus.startsWith("Занят")));
        sq.vectorSquare.get(0).performClick();
        assertNull(server.await("getorders:", 300));
        // The refusal must be the not-ready message from resources, shown in an AlertDialog.
        String notReady = app.getResString(R.string.to_view_orders_you_have_placed_in_the_status_ready);
        assertTrue("not-ready alert", ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.AlertDialog
                && notReady.equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()))));

        // Once the status is "Готов" the same tap requests the square's orders.
        server.send("status:Готов:00FF00:1");
        assertTrue(waitFor(() -> app.currentStatus.startsWith("Готов")));
        sq.vectorSquare.get(0).performClick();
        assertEquals("getorders:Центр", server.await("getorders:", 15000));
    }

    @Test
    public void serverPreorderIsListedAndItsMenuDeletesIt() throws Exception {
        myPredzakazActivity my = tab("myPredz", myPredzakazActivity.class);
        // The first field becomes the row id and the last is sent back with a delete: 42 and 7
        // give "05:del:42:7".
        server.send("text_mypredz:42;2026-12-16 10:00;Ленина 1;350;new;7");
        server.send("text_mypredz:43;2026-12-17 09:30;Мира 5;400;new;7");
        assertTrue(waitFor(() -> my.listView.getAdapter() != null && my.listView.getAdapter().getCount() == 2));
        // app.predzakazCount holds the number shown on the tab, as a string.
        assertEquals("tab count", "2", app.predzakazCount);
        ListView list = my.listView;
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        assertEquals("2026-12-16 10:00", ((TextView) list.getChildAt(0).findViewById(R.id.hystorytext2)).getText().toString());

        // A preorder from the server has a single menu entry, code 200, and picking it sends the
        // delete.
        assertEquals(Arrays.asList(200), menuCodes(my, 0));
        pick(0);
        assertEquals("05:del:42:7", server.await("05:del", 15000));

        // "delmy:" with the id removes the row locally; only order 43 is left.
        server.send("delmy:42");
        assertTrue(waitFor(() -> my.listView.getAdapter().getCount() == 1));
        assertEquals(43, my.listView.getAdapter().getItemId(0));
    }

    @Test
    public void intercityPreorderUsesItsOwnDeleteAndOffersMapAndTakeToWork() throws Exception {
        // A locally stored order with these columns is listed as an intercity preorder, without
        // any server line.
        ContentValues v = new ContentValues();
        v.put("_id", 5);
        v.put("messanger", "Мост");
        v.put("date", "2026-12-16 10:00");
        v.put("description", "new");
        v.put("firm", "self");
        v.put("most", "Мост");
        v.put("dostav", "t");
        app.getOrderRepository().save(v);
        myPredzakazActivity my = tab("myPredz", myPredzakazActivity.class);
        assertEquals(1, my.listView.getAdapter().getCount());

        // Its menu has three entries, codes 200, 110 and 111; the first sends the intercity delete
        // and the third takes the order to work, both with _id 5 and firm "self".
        assertEquals(Arrays.asList(200, 110, 111), menuCodes(my, 0));
        pick(0);
        assertEquals("05:_del_mejgorod;5;self", server.await("05:_del", 15000));
        // Picking closed the menu, so the row is tapped again to reopen it; the codes are not
        // checked a second time.
        menuCodes(my, 0);
        pick(2);
        assertEquals("05:take_to_work;id_order=5;firma=self", server.await("05:take", 15000));
    }

    /** Taps a row; returns the codes of the menu it opens. */
    private static java.util.List<Integer> menuCodes(myPredzakazActivity my, int row) {
        shadowOf(my.listView).performItemClick(row);
        // The dialog shown last is the menu this tap opened; its codes are read from
        // contextMenu.codes, which the activity fills as it builds the menu.
        android.app.Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        return my.contextMenu.codes;
    }

    /**
     * Clicks an entry of the latest AlertDialog's list and idles the looper so the click handler's
     * posts run before the test awaits a line.
     */
    private static void pick(int position) {
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(items).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void olderPreorderListShowsStoredRowsAndRequestsOne() throws Exception {
        ContentValues v = new ContentValues();
        v.put("_id", 17);
        v.put("messanger", "Ленина 1");
        v.put("date", "2026-12-16 10:00");
        v.put("description", "350");
        // The row goes straight into the "predzakaz" table, where the older list reads it on
        // creation.
        app.getDbHelper().database.insert("predzakaz", null, v);
        PredzakazActivity p = Robolectric.buildActivity(PredzakazActivity.class).setup().get();
        ListView list = p.findViewById(R.id.listPredz);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(17, list.getAdapter().getItemId(0));
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        assertEquals("Ленина 1", ((TextView) list.getChildAt(0).findViewById(R.id.hystorytext1)).getText().toString());

        // the list's context menu entry "request this preorder", as the framework hands it on for row 0
        android.view.ContextMenu.ContextMenuInfo info = new android.widget.AdapterView.AdapterContextMenuInfo(list, 0, 17);
        // Item id 2 is the "request this preorder" entry; getMenuInfo is overridden so the
        // activity can read the row's position 0 and id 17.
        org.robolectric.fakes.RoboMenuItem item = new org.robolectric.fakes.RoboMenuItem(2) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
        assertTrue(p.onContextItemSelected(item));
        // The request carries the row id: "05:get:17".
        assertEquals("05:get:17", server.await("05:get", 15000));
    }
}
