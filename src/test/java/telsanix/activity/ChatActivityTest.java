/*
 * Robolectric tests that feed chat and client-chat lines from a local DispatchServer and check
 * both the screens and what is sent back. Before each test the app connects to the DispatchServer,
 * points HTTP at a local WebServer and creates the main screen, which passes server lines on to
 * the chats. Received lines are then cleared, so each await sees only the test's own traffic. A
 * third test checks the taximeter screen's price text against the app's own price formula.
 */
package telsanix.activity;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import sidemenu.SidemenuSampleActivity;
import standin.DispatchServer;
import standin.WebServer;
import telsanix.driver.OsmandApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drivers' chat and the chat with the client fed by the dispatch server, and the taximeter's price screen. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private OsmandApplication app;
    private DispatchServer server;
    private WebServer web;

    @Before
    public void connect() throws Exception {
        app = (OsmandApplication) RuntimeEnvironment.getApplication();
        server = new DispatchServer(0);
        web = new WebServer(0);
        app.webServer = "127.0.0.1:" + web.port();
        app.serverJar = "127.0.0.1";
        app.port = String.valueOf(server.port());
        app.connect();
        // waitFor gives the socket thread up to about 15 s to connect and log in before the test
        // body runs.
        assertTrue("connected to the dispatch stand-in", waitFor(() -> app.socketThread.connected && app.isConnected()));
        // the main screen the server lines are shown through
        Robolectric.buildActivity(SidemenuSampleActivity.class).create().get();
        assertNotNull(app.mainActivity);
        // Drops the login lines received so far, so a later await cannot match one of them.
        server.received.clear();
    }

    @After
    public void disconnect() throws Exception {
        unnamed.SocketThreadTest.stopAll(app, java.util.Collections.emptyList());
        server.close();
        web.close();
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) return true;
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    private static String lastLine(ListView list) {
        int n = list.getAdapter().getCount();
        // Returns the adapter's last item as text, or "" for an empty list, so waitFor can poll
        // before any line arrives.
        return n == 0 ? "" : String.valueOf(list.getAdapter().getItem(n - 1));
    }

    @Test
    public void driversChatShowsServerLineAndSendsTypedMessage() throws Exception {
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class).setup();
        ChatActivity chat = c.get();
        // The line carries a JSON array of rows, and the screen shows the third field, a colon and
        // the fourth field, as the assertion expects.
        server.send("chat:[[\"11\",\"0\",\"Иван (77)\",\"Пробка на Ленина\"]]");
        assertTrue("server chat line shows in the chat",
                waitFor(() -> lastLine(chat.listView).equals("Иван (77): Пробка на Ленина")));

        chat.messageEdit.setText("Спасибо");
        ((android.view.ViewGroup) chat.messageEdit.getParent()).getChildAt(1).performClick();
        assertEquals("chat:Спасибо", server.await("chat:", 15000));
        assertEquals("", chat.messageEdit.getText().toString());
        c.destroy();
    }

    @Test
    public void clientChatLineOpensClientChatAndReplyGoesToServer() throws Exception {
        // Adds one client message. An unread message makes the app mark it read over HTTP and then
        // open the client chat from the main screen.
        server.send("chat_client:add:[[\"5\",\"0\",\"0\",\"Я у подъезда\",\"0\",\"f\",\"1\",\"0\"]]");
        // an unread client message is marked read over HTTP and opens the client chat
        assertTrue(waitFor(() -> web.requests.stream().anyMatch(r -> r.contains("chat_client_driver_status"))));
        Intent open = shadowOf(app.mainActivity).getNextStartedActivity();
        assertNotNull("client chat opened", open);
        assertEquals(ChatClientActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<ChatClientActivity> c = Robolectric.buildActivity(ChatClientActivity.class, open).setup();
        ChatClientActivity chat = c.get();
        // The new message shows with a "Клиент: " prefix ahead of its text.
        assertEquals("Клиент: Я у подъезда", lastLine(chat.listView));

        chat.messageEdit.setText("Выхожу");
        chat.sendMessage();
        // A reply goes to the dispatch socket as "chat_client:" plus the typed text.
        assertEquals("chat_client:Выхожу", server.await("chat_client:", 15000));
        c.destroy();
    }

    @Test
    public void taximeterScreenShowsTheRunningPriceOfTheWorkScreen() {
        app.currency = "руб";
        app.tarifPickup = 100;      // the fare's pickup part, in the work screen's price too
        app.currentPrice = 50;
        app.distanceSum = 1200;
        ActivityController<TaxometrActivity> c = Robolectric.buildActivity(TaxometrActivity.class,
                new Intent(app, TaxometrActivity.class).putExtra("back", true)).setup();
        TaxometrActivity t = c.get();
        String shown = t.priceText.getText().toString();
        // The expected total comes from the app's own getPrice and roundMoney, so the check
        // follows the formula instead of repeating it. The distance shows in metres.
        assertTrue(shown, shown.startsWith("Итого: " + Math.round(app.roundMoney(app.getPrice(true, false))) + " руб"));
        assertTrue(shown, shown.contains("Расстояние: 1200 м"));

        app.currentPrice = 80;     // the taximeter's total grows: the screen follows each second
        // Moving the main looper's clock one second runs the screen's next refresh. Pickup 100
        // plus current 80 gives the 180 expected.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(t.priceText.getText().toString().startsWith("Итого: 180 руб"));
        c.pause();
        app.tarifPickup = 0;
        app.currentPrice = 0;
        app.distanceSum = 0;
    }
}
