/*
 * Robolectric tests for the special-vehicle order form against a local WebServer. setUp serves the
 * service and option catalogue, stores a first address point as tochka1, builds the activity and
 * waits until the header holds the service spinner. fillAndSave chooses the service and its
 * option, types a phone and presses Save. awaitRequest scans the server's recorded raw requests,
 * and awaitAlert polls the shown dialogs. The tests check the posted order JSON, the clearing of
 * the form after success, and the refusal paths.
 */
package telsanix.spectehnika;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;

import standin.WebServer;
import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateOrderActivityTest {
    /**
     * One service, id 3. Option 10 is top-level; option 11 has parent_ids {10}. Both are limited
     * to service 3 by for_services.
     */
    private static final String SERVICES = "{\"hint\":\"Вид техники\",\"slugbi\":[{\"id\":\"3\",\"name\":\"Кран\"}],"
            + "\"options\":[{\"id\":\"10\",\"name\":\"Стрела\",\"parent_ids\":\"\",\"for_services\":\"{3}\"},"
            + "{\"id\":\"11\",\"name\":\"20 м\",\"parent_ids\":\"{10}\",\"for_services\":\"{3}\",\"sort\":\"1\"}]}";

    private final OsmandApplication app = (OsmandApplication) RuntimeEnvironment.getApplication();
    private WebServer web;
    private CreateOrderActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0, with the real port read back through port() for the web_server preference.
        web = new WebServer(0).reply("/driverService2/getSlugbiAndOptions.php", SERVICES);
        app.setPref("web_server", "127.0.0.1:" + web.port());
        app.applySettings();
        // Stored before the activity starts, so the form reads this point and sends it in tochki.
        app.saveJson("tochka1", new JSONObject().put("city", "Бишкек").put("street", "Ленина").put("dom", "5").put("podezd", "2"));
        activity = Robolectric.buildActivity(CreateOrderActivity.class).setup().get();
        LinearLayout header = activity.findViewById(R.id.optionHeaderLayout);
        // The catalogue loads off the main thread. The loop idles the main looper every 20 ms, for
        // up to 15 s, until the header gets its child.
        for (long end = System.currentTimeMillis() + 15000; header.getChildCount() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("services loaded", 1, header.getChildCount());
    }

    @After
    public void tearDown() {
        web.close();
    }

    @Test
    public void addressPickerOpensWithStorageCountedAsGranted() {
        activity.otkudaOnClick(null);
        assertEquals(MapMyLocationChangeActivityOSM.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Picks the service and its option, types the phone and presses Save. */
    private void fillAndSave(String phone) {
        ((Spinner) activity.findViewById(R.id.optionHeaderLayout).findViewById(R.id.spinner)).setSelection(1);
        // Lets the selection handler run, so optionLayout holds its spinner before that spinner is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) activity.findViewById(R.id.optionLayout).findViewById(R.id.spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.textViewPhone)).setText(phone);
        activity.buttonSaveOnClick(null);
    }

    private String awaitRequest(String path, long millis) throws InterruptedException {
        // Polls every 20 ms and returns null on timeout. The short 300 ms call relies on that null
        // to prove that no request was sent.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (String r : web.requests) if (r.contains(path)) return r;
        }
        return null;
    }

    /** Waits until the reply's alert is up; returns its message. */
    private String awaitAlert(String startsWith) throws InterruptedException {
        // Idles on each pass, so dialogs posted from the reply's thread get shown. Several dialogs
        // may be up, so the message prefix picks the right one.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                if (shown instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) shown).getMessage()).startsWith(startsWith)) {
                    return String.valueOf(shadowOf((AlertDialog) shown).getMessage());
                }
            }
        }
        return null;
    }

    @Test
    public void orderIsPostedAndFormCleared() throws Exception {
        web.reply("/driverService2/createOrder.php", "{\"message_\":\"Заказ 77 создан\"}");
        // Set as the driver's own phone, which the order sends in its phone field.
        app.login = "+79120000000";
        fillAndSave("9001234567");
        String request = awaitRequest("createOrder.php", 15000);
        assertTrue(request, request.startsWith("POST /driverService2/createOrder.php "));
        // The space searched from index 5 is the one after the path. The rest, with the body, is
        // then searched for form fields.
        String form = request.substring(request.indexOf(' ', 5) + 1);
        assertTrue(form, form.contains("operPressOk=true"));
        // The jsonString form field is URL-decoded and parsed as the order.
        JSONObject order = new JSONObject(URLDecoder.decode(form.split("jsonString=")[1].split("&")[0], "UTF-8"));
        assertEquals("3", order.getString("id_slugbi"));
        assertEquals("11", order.getString("options"));
        assertEquals("2", order.getString("podezd"));
        // The typed 9001234567 is formatted as +7(900) 123 4567. It is URL-encoded inside the
        // JSON, hence a second decode.
        assertEquals("+7(900) 123 4567", URLDecoder.decode(order.getString("phone2"), "UTF-8"));
        assertEquals("the driver's own phone", "+79120000000", URLDecoder.decode(order.getString("phone"), "UTF-8"));
        JSONArray points = order.getJSONArray("tochki");
        assertEquals(1, points.length());
        assertEquals("Ленина", points.getJSONObject(0).getString("street"));

        assertEquals("Заказ 77 создан", awaitAlert("Заказ"));
        assertEquals("", ((EditText) activity.findViewById(R.id.textViewPhone)).getText().toString());
        // Success also resets the stored first point to an empty object.
        assertEquals("{}", app.getSetting("tochka1"));
    }

    @Test
    public void badPhoneIsRefusedBeforeSending() throws Exception {
        fillAndSave("12");
        assertNotNull("phone refused", awaitAlert("Телефон"));
        // 300 ms after the refusal alert, the create request is still absent.
        assertEquals(null, awaitRequest("createOrder.php", 300));
    }

    @Test
    public void refusedOrderKeepsTheForm() throws Exception {
        // A plain false reply gives the failure alert, and the typed phone stays in the field.
        web.reply("/driverService2/createOrder.php", "false");
        fillAndSave("9001234567");
        assertNotNull("refusal shown", awaitAlert("Не удалось создать заказ."));
        assertEquals("+7(900) 123 4567", ((EditText) activity.findViewById(R.id.textViewPhone)).getText().toString());
    }
}
