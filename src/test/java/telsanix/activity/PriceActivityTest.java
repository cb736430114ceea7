/*
 * Drives PriceActivity and RatingStarActivity against a local DispatchServer and checks the lines
 * the app writes back. connect() points the application at the server's port and waits until both
 * the socket thread and the application report a connection, then clears what the server has
 * received so far. The price tests seed app.currency and app.lastPriceInfo before building the
 * screen, because the screen reads them while it is set up. The rating test builds its screen from
 * intent extras alone. disconnect() stops the connection before the server socket closes, so each
 * test starts with a fresh one.
 */
package telsanix.activity;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.DispatchServer;
import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** End of an order: the price screen's confirmation and the rating screen send their commands to dispatch. */
@RunWith(RobolectricTestRunner.class)
public class PriceActivityTest {
    private OsmandApplication app;
    private DispatchServer server;

    @Before
    public void connect() throws Exception {
        app = (OsmandApplication) RuntimeEnvironment.getApplication();
        // Port 0 lets the server take any free port; port() reads it back for the app's port
        // setting.
        server = new DispatchServer(0);
        app.serverJar = "127.0.0.1";
        app.port = String.valueOf(server.port());
        app.connect();
        // Up to 300 rounds of 50 ms, about 15 s; idling the main looper each round runs what the
        // socket thread posted to the main thread, which Robolectric does not do by itself.
        for (int i = 0; i < 300 && !(app.socketThread.connected && app.isConnected()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("connected to the dispatch stand-in", app.isConnected());
        // Lines sent while logging in are dropped, so they cannot answer a later await in the
        // test.
        server.received.clear();
    }

    @After
    public void disconnect() throws Exception {
        // The same shutdown helper the socket tests use; it runs before server.close() so the app
        // is not left reading from a closed socket.
        unnamed.SocketThreadTest.stopAll(app, java.util.Collections.emptyList());
        server.close();
    }

    @Test
    public void priceShowsServerSumAndOkConfirmsOrder() throws Exception {
        // as ServerMessageHandler.openPriceActivity leaves it: the server's lines and the sum after "итого:"
        app.currency = "руб";   // with a currency no firm info download is started for it
        // The second entry carries the order id between ':' and ';', so OK is expected to send 555
        // as "02:555".
        app.lastPriceInfo = new String[]{"Расстояние=3 км&Время=10 мин итого: 350 руб", "x:555;Иван", ""};
        ActivityController<PriceActivity> c = Robolectric.buildActivity(PriceActivity.class,
                new Intent(app, PriceActivity.class).putExtra("sum", "350")).setup();
        PriceActivity activity = c.get();
        // The large sum comes from the "sum" extra, not from the server text.
        assertEquals("350", ((TextView) activity.findViewById(R.id.price)).getText().toString());
        // the breakdown before "итого:", one "&" part a line
        assertEquals("Расстояние=3 км\nВремя=10 мин \n", ((TextView) activity.findViewById(R.id.rasshifrovka)).getText().toString());
        activity.findViewById(R.id.buttonOK).performClick();
        // await waits up to the given milliseconds for a received line with that prefix and
        // returns it, or null when none comes, as the null checks below rely on.
        assertEquals("02:555", server.await("02:", 15000));
        // The screen closes only after the confirmation went out.
        assertTrue(activity.isFinishing());
        c.destroy();
    }

    @Test
    public void okWhileOfflineKeepsTheScreenForAnotherTry() throws Exception {
        app.currency = "руб";
        app.lastPriceInfo = new String[]{"итого: 350 руб", "x:555;Иван", ""};
        PriceActivity activity = Robolectric.buildActivity(PriceActivity.class,
                new Intent(app, PriceActivity.class).putExtra("sum", "350")).setup().get();
        // With the connection stopped the OK cannot be sent, so the screen must stay open and the
        // driver can press again.
        unnamed.SocketThreadTest.stopAll(app, java.util.Collections.emptyList());
        activity.findViewById(R.id.buttonOK).performClick();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void emptyCurrencyIsFetchedWithoutReapplyingTheFirm() throws Exception {
        // The registration reply names another currency and another host and port; only the
        // currency may be taken from it.
        standin.WebServer web = new standin.WebServer(0)
                .reply("/reg", "{\"body\":{\"currency\":\"сом\",\"serverjar\":\"other.invalid\",\"port\":\"1\"}}");
        app.setPref("registration_server", "http://127.0.0.1:" + web.port() + "/reg");
        // app.currency is not set and no "sum" extra is given, so the screen has to fetch the
        // currency from the registration URL.
        app.lastPriceInfo = new String[]{"Время=10 мин итого: 350 сом", "x:555;Иван", ""};
        ActivityController<PriceActivity> c = Robolectric.buildActivity(PriceActivity.class,
                new Intent(app, PriceActivity.class)).setup();
        // Polls up to 300 times at 50 ms for the currency to arrive from the reply's body.
        for (int i = 0; i < 300 && app.currency.isEmpty(); i++) Thread.sleep(50);
        assertEquals("сом", app.currency);
        assertEquals("127.0.0.1", app.serverJar);   // mid-shift the firm's servers stay
        c.destroy();
        web.close();
    }

    /**
     * Each "textbutton" entry is "label:key" and gives one row of stars; the done button's command
     * is sent with each key and its star count, as in "02:ok_rating;polite=4;clean=2".
     */
    private ActivityController<RatingStarActivity> openRating() {
        Intent intent = new Intent(app, RatingStarActivity.class).putExtra("text", "Оцените клиента")
                .putExtra("time", "30000:ok_rating").putExtra("countPlaySound", 0)
                .putExtra("textbutton", new String[]{"Вежливость:polite", "Чистота:clean"})
                .putExtra("buttons_command", new String[]{"Готово:ok_rating"});
        return Robolectric.buildActivity(RatingStarActivity.class, intent).setup();
    }

    @Test
    public void ratingIsSentWithTheChosenStarsOnlyWhenAllAreRated() throws Exception {
        ActivityController<RatingStarActivity> c = openRating();
        RatingStarActivity activity = c.get();
        ListView list = activity.findViewById(R.id.list);
        // Without measure and layout the ListView creates no child views and getChildAt would
        // return null.
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        // The only button in buttonLayout is the "Готово" button from "buttons_command".
        Button done = (Button) ((LinearLayout) activity.findViewById(R.id.buttonLayout)).getChildAt(0);

        ((RatingBar) list.getChildAt(0).findViewById(R.id.rating_bar_star)).setRating(4f);
        done.performClick();                       // "Чистота" still unrated: nothing sent
        // A short 300 ms wait is enough to show that nothing was sent.
        assertNull(server.await("02:", 300));

        ((RatingBar) list.getChildAt(1).findViewById(R.id.rating_bar_star)).setRating(2f);
        done.performClick();
        assertEquals("02:ok_rating;polite=4;clean=2", server.await("02:", 15000));
        c.destroy();                                // stopRating: the timer stops, nothing sent twice
        assertNull(server.await("02:", 300));
    }
}
