/*
 * Robolectric tests that drive side-menu actions against a local HTTP WebServer and, in one test,
 * a DispatchServer socket. setUp points the app's web address at the WebServer's port and sets a
 * login. Each test records a canned reply, triggers the screen the way the app does, and then
 * checks the recorded request line or the dispatch line. tearDown stops socket threads only when a
 * DispatchServer was started.
 */
package sidemenu;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.DispatchServer;
import standin.WebServer;
import telsanix.activity.FeedbackActivity;
import telsanix.activity.MessageActivity;
import telsanix.activity.WebViewActivity;
import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;
import unnamed.MessagesLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Menu actions that reach the firm's servers: a message to the director and the operator's message list. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuActionsTest {
    private OsmandApplication app;
    private WebServer web;
    private DispatchServer server;

    @Before
    public void setUp() throws Exception {
        app = (OsmandApplication) RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, and port() reports it so the app's address can
        // follow.
        web = new WebServer(0);
        app.webServer = "127.0.0.1:" + web.port();
        app.login = "+79120000000";
    }

    @After
    public void tearDown() throws Exception {
        // Only the operator-message test creates a DispatchServer and connects, so the other tests
        // have no socket threads to stop.
        if (server != null) {
            unnamed.SocketThreadTest.stopAll(app, java.util.Collections.emptyList());
            server.close();
        }
        web.close();
    }

    /**
     * Makes up to 500 checks 30 ms apart, about 15 s in all, and idles the main looper each round
     * so that UI work posted by background threads runs. The last check decides the result after
     * the final wait.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) return true;
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    @Test
    public void messageToDirectorIsPostedToFirmServer() throws Exception {
        // The reply is registered before the click, so the POST the screen sends is answered with
        // "ok".
        web.reply("/driverService2/sendMessageDirector.php", "ok");
        // as the menu's "write to the director" (id 70) and the settings screens start it
        Intent intent = new Intent(app, FeedbackActivity.class).putExtra("namePHP", "sendMessageDirector");
        FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        f.messageEdit.setText("Нужна замена шин");
        f.sendButton.performClick();
        // The screen finishing is taken as the sign that the send completed. requests.get(0) then
        // assumes it was the only HTTP call.
        assertTrue("sent screen closes", waitFor(f::isFinishing));
        String request = web.requests.get(0);
        assertTrue(request, request.startsWith("POST /driverService2/sendMessageDirector.php "));
        // Form encoding turns the plus sign of the login into %2B, so the raw request is matched
        // in encoded form.
        assertTrue(request, request.contains("login=%2B79120000000"));
        assertTrue(request, request.contains("message=" + java.net.URLEncoder.encode("Нужна замена шин", "UTF-8")));
    }

    @Test
    public void driverCabinetOpensFirmPage() {
        app.firmNumber = "1";
        app.setConnected(true);
        SidemenuSampleActivity a = Robolectric.buildActivity(SidemenuSampleActivity.class).create().get();
        // Drains the activities that creating the main screen started, so the next started
        // activity read below is the one opened by menu item 90.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        a.handleMenuAction(90);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        String url = shadowOf(page.webView).getLastLoadedUrl();
        // The page address is built from app.webServer, so it must start with the local port and
        // the cabinet path.
        assertTrue(url, url.startsWith("http://127.0.0.1:" + web.port() + "/driverService2/driver/driver_cabinet.php?"));
    }

    @Test
    public void operatorMessageListOpensAndPickedMessageGoesToDispatch() throws Exception {
        server = new DispatchServer(0);
        app.serverJar = "127.0.0.1";
        app.port = String.valueOf(server.port());
        app.connect();
        assertTrue(waitFor(() -> app.socketThread.connected && app.isConnected()));
        web.reply("/driverService2/getMessages.php",
                "[{\"name\":\"Задерживаюсь на 5 минут\",\"index\":\"1\"},{\"name\":\"Клиент не выходит\",\"index\":\"2\"}]");

        // The constructor's HTTP fetch is what starts MessageActivity. The one-element array lets
        // the lambda hand the captured intent out of waitFor.
        new MessagesLoader(app); // the work screen's order menu item "messages to the operator"
        Intent[] open = new Intent[1];
        assertTrue("message screen opened", waitFor(() -> (open[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(MessageActivity.class.getName(), open[0].getComponent().getClassName());
        MessageActivity m = Robolectric.buildActivity(MessageActivity.class, open[0]).setup().get();
        ListView list = (ListView) m.findViewById(R.id.messagePredz);
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is the second entry of the reply, and clicking it copies its name into the
        // text field.
        shadowOf(list).performItemClick(1);
        assertEquals("Клиент не выходит", ((EditText) m.findViewById(R.id.textMessage)).getText().toString());
        m.buttonSendMessage(null);
        // Sending forwards the picked text to the dispatch socket as a line starting with "05
        // mes=".
        assertEquals("05 mes=Клиент не выходит", server.await("05 mes=", 15000));
    }
}
