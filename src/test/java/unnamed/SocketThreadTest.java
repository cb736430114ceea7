/*
 * Tests the dispatch socket connection against a local DispatchServer on a free port. connect
 * stores the host, port and credentials as login does and calls app.connect; each test then reads
 * lines the server received with await and pushes lines to the app with send. The connection runs
 * on its own threads, so waitFor polls app state rather than idling a looper. stopAll runs after
 * every test and stops every connection made, so no worker, SessionKeeper or ShiftTimer thread
 * carries into the next test.
 */
package unnamed;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.DispatchServer;
import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The dispatch connection: firm info as login stores it, app.connect(), login echo, server lines. */
@RunWith(RobolectricTestRunner.class)
public class SocketThreadTest {
    private DispatchServer server;
    private OsmandApplication app;
    /**
     * Every SocketThread a test created, kept so tearDown still stops it after app.socketThread is
     * replaced or cleared.
     */
    private final List<SocketThread> threads = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new DispatchServer(0);
        app = (OsmandApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        stopAll(app, threads);
        server.close();
    }

    /** Stops the app's connections (and those given) and their helper threads, so none outlives the test. */
    public static void stopAll(OsmandApplication app, java.util.Collection<SocketThread> more) throws InterruptedException {
        // The set merges the given threads, the app's connections and its current socketThread
        // without duplicates; null is dropped because socketThread is cleared after a refused
        // login.
        java.util.Set<SocketThread> all = new java.util.LinkedHashSet<>(more);
        all.addAll(java.util.Arrays.asList(app.connections.toArray(new SocketThread[0])));
        all.add(app.socketThread);
        all.remove(null);
        for (SocketThread t : all) {
            // stopped is what ends reconnecting, as the refused-login test shows, so it is set
            // before the socket is dropped.
            t.stopped = true;
            t.disconnect();
            // The worker may swallow one interrupt (a settings commit waits on a latch); repeat it.
            for (int i = 0; i < 50 && t.worker.isAlive(); i++) {
                // Up to 50 rounds of interrupt and a 100 ms join, about 5 s per thread.
                t.worker.interrupt();
                t.worker.join(100);
            }
            if (t.reader != null && t.reader.shiftTimer != null) t.reader.shiftTimer.interrupt();
        }
        // Sweeps every live thread for SessionKeeper and ShiftTimer instances that the connections
        // no longer reference.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof SessionKeeper || t instanceof ShiftTimer) t.interrupt();
        }
    }

    /** Firm info and credentials stored as at login, then the app's own start of the connection. */
    private SocketThread connect(String login, String password) {
        // Host and port go in as firm info; the credentials go straight into default preferences
        // with commit, which writes synchronously, before applySettings reads them.
        app.setPref("serverjar", "127.0.0.1");
        app.setPref("port", String.valueOf(server.port()));
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app).edit();
        prefs.putString(app.getString(R.string.pr_login), login);
        prefs.putString(app.getString(R.string.pr_password), password);
        prefs.commit();
        app.applySettings();
        app.connect();
        SocketThread t = app.socketThread;
        assertNotNull(t);
        threads.add(t);
        return t;
    }

    /**
     * Up to 500 polls 30 ms apart; it returns the result instead of asserting so each caller can
     * attach its own message.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {   // up to 15 s on a loaded machine
            if (condition.getAsBoolean()) return true;
            Thread.sleep(30);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void connectLogsInAndSendsCommands() throws Exception {
        // The login is given with a leading 8; the login line and the stored preference show it
        // rewritten with the +7 prefix.
        connect("89001234567", "secret");

        String login = server.await("+79001234567:", 15000);
        assertNotNull("login line with the normalised phone", login);
        assertTrue(login, login.endsWith(":secret"));
        assertEquals("connected", server.await("connected", 15000));
        assertTrue(waitFor(app::isConnected));
        assertEquals("+79001234567", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.pr_login), ""));

        assertTrue(app.sendCommand("04:free"));
        assertEquals("04:free", server.await("04:free", 15000));

        // The app's own stop (exit, loading dialog's back key) while the reader is blocked in readLine.
        server.send("tc");
        assertEquals("tc", server.await("tc", 15000));
        // The short pause lets the reader go back into the blocking readLine before the stop
        // starts.
        Thread.sleep(100);
        // The stop runs on its own thread with a 10 s join, so a hang fails the assertion instead
        // of blocking the test.
        Thread stop = new Thread(app::stopPreviousConnect);
        stop.start();
        stop.join(10000);
        assertFalse("stopPreviousConnect hangs on the blocked reader", stop.isAlive());
        assertFalse(app.isConnected());
    }

    @Test
    public void serverLinesChangeAppState() throws Exception {
        connect("+79001234567", "secret");
        assertNotNull(server.await("connected", 15000));
        assertTrue(waitFor(app::isConnected));

        server.send("balance:150.5");
        server.send("status:Свободен:00FF00:1");
        server.send("pozivnoi:77");
        server.send("id_bort:12");
        server.send("settings:show_chat_tab=1");
        server.send("text_mypredz:42;2026-12-16 10:00;Ленина 1;350;new;7");

        // Only the settings line is waited on; the assertions that follow without waiting rely on
        // the reader handling lines in order.
        assertTrue("settings line stored", waitFor(() -> "1".equals(app.getSetting("show_chat_tab"))));
        assertEquals(150.5, app.balance, 0.001);
        assertEquals("Свободен:00FF00:1", app.currentStatus);
        assertEquals("77", app.getDriverId());
        assertEquals("12", app.getBortId());
        assertTrue("first logged-in line registers the connection", app.socketThread.isRegistered());
        assertTrue("a preorder line lands in the driver's preorders", waitFor(() -> {
            // readById finds the row by the preorder's first field, 42; column 4 holds the line's
            // last field.
            android.database.Cursor row = app.getOrderRepository().readById(42);
            return row != null && "7".equals(row.getString(4));
        }));
        // The stored time is the epoch milliseconds of the line's date and time, parsed here in
        // the default time zone.
        assertEquals("the preorder's time is its date, hour and minute",
                String.valueOf(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-16 10:00").getTime()),
                android.database.DatabaseUtils.stringForQuery(app.getOrderRepository().db, "select time from my_predzakaz where _id = 42", null));
        // The app's keep-alive "1" is answered, and the answer feeds the silence watchdog.
        long touched = app.socketThread.reader.shiftTimer.lastTime;
        // The pause ensures a later lastTime can be told apart from the earlier one.
        Thread.sleep(20);
        app.socketThread.send("1");
        assertTrue(waitFor(() -> app.socketThread.reader.shiftTimer.lastTime > touched));
    }

    @Test
    public void droppedLineReconnectsAndLogsInAgain() throws Exception {
        SocketThread t = connect("+79001234567", "secret");
        assertNotNull(server.await("connected", 15000));
        assertTrue(waitFor(app::isConnected));

        // After the drop, the connection comes back by itself and sends the login line again.
        t.closeSocket(); // what the silence watchdog (ShiftTimer) does
        assertTrue(waitFor(() -> !app.isConnected()));
        assertNotNull("login again after the 3 s pause", server.await("+79001234567:", 15000));
        assertNotNull(server.await("connected", 15000));
        assertTrue(waitFor(app::isConnected));
    }

    @Test
    public void refusedLoginLeavesAppOffline() throws Exception {
        SocketThread t = connect("+79001234567", "secret");
        // Matches the login line by its +7 prefix; the whole line is reused in the refusal.
        String login = server.await("+7", 15000);
        assertNotNull(login);
        // The stand-in echoes every login; the refusal follows it and must undo the login.
        assertTrue(waitFor(app::isConnected));
        server.send("wrong l: " + login);

        // the reader drops the login first and stops the reconnects last: wait for the last step
        assertTrue("no reconnect after a refused login", waitFor(() -> t.stopped));
        assertFalse(app.isConnected());
        assertTrue(app.loginFailed);
        assertNull(app.socketThread);
        // With no connection left, sending a command reports failure.
        assertFalse(app.sendCommand("04:free"));
    }
}
