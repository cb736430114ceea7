/*
 * Robolectric tests that drive the driver app's order list, address and city pickers, the "Мост"
 * request form and the older registration form against two local servers: an HTTP server for web
 * and Google API calls, and a dispatch socket server. setUp points the app's web addresses at the
 * HTTP server, and tests that need dispatch call connect first, which logs in and waits until the
 * socket is up. Screens are opened with Robolectric, driven through their click handlers, and
 * checked through what the servers received or what the app stored. The helpers waitFor and
 * awaitRequest poll with a 15-second deadline, and waitFor also runs the main looper. tearDown
 * stops every recorded socket thread and closes both servers.
 */
package telsanix.spectehnika;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.DispatchServer;
import standin.WebServer;
import telsanix.activity.AdressActivity;
import telsanix.activity.CreateMostActivity;
import telsanix.activity.MostSelectCityActivity;
import telsanix.activity.driverActivity;
import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;
import unnamed.SocketThread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The driver's order list, the address pickers, the "Мост" request and the older registration form. */
@RunWith(RobolectricTestRunner.class)
public class OrderScreensTest {
    /**
     * The one application object that every screen in a test reads; preferences written here
     * through setPref decide where the screens send their requests.
     */
    private final OsmandApplication app = (OsmandApplication) RuntimeEnvironment.getApplication();
    private WebServer web;
    private DispatchServer dispatch;
    /**
     * Socket threads started during a test, passed to stopAll in tearDown so that none keeps
     * running into the next test.
     */
    private final List<SocketThread> threads = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which web.port() then reports; both preferences
        // below use that same port, and only google_api_url carries the http scheme.
        web = new WebServer(0);
        app.setPref("web_server", "127.0.0.1:" + web.port());
        app.setPref("google_api_url", "http://127.0.0.1:" + web.port());
        app.applySettings();
    }

    @After
    public void tearDown() throws Exception {
        // Threads are stopped before the servers close; dispatch is still null in tests that never
        // called connect, hence the check.
        unnamed.SocketThreadTest.stopAll(app, threads);
        if (dispatch != null) dispatch.close();
        web.close();
    }

    /** The dispatch connection as login starts it, pointed at the stand-in. */
    private void connect() throws Exception {
        // Opened only here, so only tests that need dispatch start a socket server.
        dispatch = new DispatchServer(0);
        app.setPref("serverjar", "127.0.0.1");
        app.setPref("port", String.valueOf(dispatch.port()));
        // Login and password go into the default preferences under keys taken from string
        // resources; commit writes synchronously, so both are stored before connect runs.
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app).edit();
        prefs.putString(app.getString(R.string.pr_login), "+79001234567");
        prefs.putString(app.getString(R.string.pr_password), "secret");
        prefs.commit();
        app.applySettings();
        app.connect();
        // The thread is recorded as soon as it exists, so tearDown stops it even if one of the
        // waits below fails.
        threads.add(app.socketThread);
        // Two separate checks: the server must report a connection, then the app's own isConnected
        // flag must turn true.
        assertNotNull(dispatch.await("connected", 15000));
        assertTrue(waitFor(app::isConnected));
    }

    /**
     * Runs the main looper and then tests the condition every 20 ms for up to 15 seconds, so UI
     * work posted by background threads gets done. One last check after the deadline catches a
     * condition that turned true during the final sleep. It returns false instead of throwing, so
     * callers wrap it in assertTrue with a message.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
        }
        return condition.getAsBoolean();
    }

    /**
     * Returns the first recorded request whose text contains path, or null after 15 seconds;
     * unlike waitFor it does not run the main looper.
     */
    private String awaitRequest(String path) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (String r : web.requests) if (r.contains(path)) return r;
        }
        return null;
    }

    /** Waits for the list to show n rows, then taps row i. */
    private void tapRow(Activity a, int n, int i) throws InterruptedException {
        ListView list = a.findViewById(R.id.AdresslistView);
        assertTrue("rows shown", waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == n));
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Measures and lays out the list at a fixed 480 by 800 so the ListView creates its child
     * views; child index i matches adapter position i only while the list is not scrolled.
     */
    private static View row(ListView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(i);
    }

    @Test
    public void orderListShowsServerOrdersAndCancelsTheTappedOne() throws Exception {
        connect();
        // Connecting first means the screen opens with a live dispatch link, and the orders
        // message sent below reaches it.
        ListOrderActivity screen = Robolectric.buildActivity(ListOrderActivity.class).setup().get();
        // A short entry (skipped by the list) before the two orders: rows no longer match app.orders.
        dispatch.send("orders:[[\"5\",\"x\"],[\"11\",\"(1)Ленина 1&(2)Мира 5&Наличные\",\"Принят\"],"
                + "[\"12\",\"(1)Токтогула 3&(2)Аэропорт&(3)Ош&Безнал, Телефон водителя: +79005554433\",\"В пути\"]];#");
        ListView list = screen.findViewById(R.id.list);
        // Three entries arrive but two rows are expected, because the short entry is skipped.
        assertTrue("orders listed", waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        assertEquals(View.GONE, screen.findViewById(R.id.empty).getVisibility());

        // Row 1 is order 12: the text after "(1)" goes into item1, point "(3)" shows in the
        // item2_1 line, payment "Безнал" comes before the comma, and the rest becomes the call
        // button's label.
        View second = row(list, 1);
        assertEquals("Токтогула 3", ((TextView) second.findViewById(R.id.item1)).getText().toString());
        assertEquals("Ош", ((TextView) second.findViewById(R.id.item2_1)).getText().toString());
        assertEquals(View.VISIBLE, second.findViewById(R.id.LinearLayoutitem2_1).getVisibility());
        assertEquals("Безнал", ((TextView) second.findViewById(R.id.item4)).getText().toString());
        assertEquals("Телефон водителя: +79005554433", ((Button) second.findViewById(R.id.buttonTelVodit)).getText().toString());
        // Order 11 has no driver's phone, so its button area stays hidden.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.buttonLayout).getVisibility());
        second.findViewById(R.id.buttonTelVodit).performClick();   // no call permission: the launcher asks for it
        // The click starts a permission activity; building it from that exact intent shows which
        // permission it asks for.
        Activity ask = Robolectric.buildActivity(CheckStoragePermissionsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("android.permission.CALL_PHONE", shadowOf(ask).getLastRequestedPermission().requestedPermissions[0]);

        second.findViewById(R.id.cancelOrder).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The command carries 12, the id from the tapped row, although index 1 of the received
        // list is order 11.
        assertEquals("05:Cancel=12", dispatch.await("05:Cancel", 15000));
    }

    @Test
    public void cancelReasonsFromServerSettingsAreOffered() throws Exception {
        connect();
        dispatch.send("settings:order_cancel_reason=Долго;Дорого;auto_request_orders=0");
        // Waiting for auto_request_orders to read "0" shows the settings message was handled
        // before the screen opens, so the reasons are known when the dialog is built.
        assertTrue(waitFor(() -> app.getSetting("auto_request_orders").equals("0")));
        ListOrderActivity screen = Robolectric.buildActivity(ListOrderActivity.class).setup().get();
        dispatch.send("orders:[[\"12\",\"(1)Токтогула 3&(2)Аэропорт&Безнал\",\"В пути\"]];#");
        ListView list = screen.findViewById(R.id.list);
        assertTrue("order listed", waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        row(list, 0).findViewById(R.id.cancelOrder).performClick();
        ListView reasons = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The two reasons come from order_cancel_reason in the settings message.
        assertEquals(2, reasons.getCount());
        shadowOf(reasons).performItemClick(1);
        // Picking reason index 1 adds it after a semicolon to the same cancel command.
        assertEquals("05:Cancel=12;Дорого", dispatch.await("05:Cancel", 15000));
    }

    @Test
    public void orderAddressPickerStoresStreetHouseAndEntrance() throws Exception {
        // One street match, two houses and three entrances, which are the row counts that the
        // three taps below wait for.
        web.reply("/driverService2/search.php", "[{\"name\":\"Ленина\",\"object\":\"\",\"id\":\"\",\"city\":\"Бишкек\",\"street\":\"Ленина\",\"bobject\":false}]")
                .reply("/driverService2/searchDom.php", "[{\"dom\":\"5\"},{\"dom\":\"7а\"}]")
                .reply("/driverService2/getPodezd.php", "[{\"name\":\"1\",\"key\":\"1\"},{\"name\":\"2\",\"key\":\"2\"},{\"name\":\"3\",\"key\":\"3\"}]");
        // Extra "hu" set to "1" gives the header "Откуда" and stores the result as tochka1; the
        // next test's "2" writes tochka2.
        ActivityController<OrderAdressActivity> c = Robolectric.buildActivity(OrderAdressActivity.class,
                new Intent(app, OrderAdressActivity.class).putExtra("hu", "1")).setup();
        OrderAdressActivity screen = c.get();
        assertEquals("Откуда", ((TextView) screen.findViewById(R.id.headerTextView)).getText().toString());
        ((EditText) screen.findViewById(R.id.autoCompleteTextViewSearch)).setText("Лен");
        // The same list is reused for each step: one street row, then two house rows where index 1
        // is "7а", then three entrance rows where index 1 is "2".
        tapRow(screen, 1, 0);
        String houses = awaitRequest("searchDom.php");
        // The house lookup must carry the city and street of the chosen street row.
        assertTrue(houses, houses.contains("city=") && houses.contains("street="));
        tapRow(screen, 2, 1);
        tapRow(screen, 3, 1);

        JSONObject point = new JSONObject(app.getSetting("tochka1"));
        assertEquals("Бишкек", point.getString("city"));
        assertEquals("Ленина", point.getString("street"));
        assertEquals("7а", point.getString("dom"));
        assertEquals("2", point.getString("podezd"));
        // The picker closes itself once the entrance is picked.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void addressSearchStoresChosenOrganisation() throws Exception {
        // The second match has bobject true and id 77, so picking it is choosing an organisation.
        web.reply("/driverService2/search.php", "[{\"name\":\"Ленина\",\"object\":\"\",\"id\":\"\",\"city\":\"Бишкек\",\"street\":\"Ленина\",\"bobject\":false},"
                + "{\"name\":\"ТЦ Лента\",\"object\":\"ТЦ\",\"id\":\"77\",\"city\":\"Бишкек\",\"street\":\"Ленина 2\",\"bobject\":true}]");
        AdressActivity screen = Robolectric.buildActivity(AdressActivity.class,
                new Intent(app, AdressActivity.class).putExtra("hu", "2")).setup().get();
        ((EditText) screen.findViewById(R.id.autoCompleteTextViewSearch)).setText("Лен");
        // Tapping the organisation ends the pick at once: no house or entrance list follows, and
        // its id is stored as id_org.
        tapRow(screen, 2, 1);

        JSONObject point = new JSONObject(app.getSetting("tochka2"));
        assertEquals("77", point.getString("id_org"));
        assertEquals("Ленина 2", point.getString("street"));
        assertEquals("Бишкек", point.getString("city"));
        assertTrue(screen.isFinishing());
    }

    /** Picks a city in MostSelectCityActivity as CreateMostActivity opens it; returns the intent it starts. */
    private Intent pickCity(CreateMostActivity form, boolean from) throws Exception {
        if (from) form.otkudaOnClick(null); else form.kudaOnClick(null);
        Intent open = shadowOf(form).getNextStartedActivity();
        assertEquals(MostSelectCityActivity.class.getName(), open.getComponent().getClassName());
        MostSelectCityActivity picker = Robolectric.buildActivity(MostSelectCityActivity.class, open).setup().get();
        // The shared layout's map button has no handler here: it must not be tappable.
        View map = ((ViewGroup) ((ViewGroup) picker.findViewById(R.id.AdresslistView).getParent()).getChildAt(3)).getChildAt(0);
        if (map.getVisibility() == View.VISIBLE) map.performClick();
        ((EditText) picker.findViewById(R.id.autoCompleteTextViewSearch)).setText("Бок");
        tapRow(picker, 2, from ? 0 : 1);
        Intent back = shadowOf(picker).getNextStartedActivity();
        assertEquals(CreateMostActivity.class.getName(), back.getComponent().getClassName());
        return back;
    }

    @Test
    public void mostRequestGoesToDispatchWithPickedCities() throws Exception {
        connect();
        // Both pickers get the same two predictions; geocode gives latitude 42.87 and longitude
        // 74.59; the distance matrix reports a distance of 600000.
        web.reply("/maps/api/place/autocomplete/json", "{\"status\":\"OK\",\"predictions\":["
                + "{\"description\":\"Бишкек, Кыргызстан\",\"place_id\":\"P1\"},{\"description\":\"Ош, Кыргызстан\",\"place_id\":\"P2\"}]}")
                .reply("/maps/api/geocode/json", "{\"status\":\"OK\",\"results\":[{\"geometry\":{\"location\":{\"lat\":42.87,\"lng\":74.59}}}]}")
                .reply("/maps/api/distancematrix/json", "{\"status\":\"OK\",\"rows\":[{\"elements\":[{\"distance\":{\"value\":600000}}]}]}");
        // mostParams is set to an empty object before the first form is built.
        app.mostParams = new JSONObject();
        CreateMostActivity form = Robolectric.buildActivity(CreateMostActivity.class).setup().get();
        // Each pick replaces the form with a new one built from the picker's returned intent; the
        // second form must still show the first pick.
        form = Robolectric.buildActivity(CreateMostActivity.class, pickCity(form, true)).setup().get();
        form = Robolectric.buildActivity(CreateMostActivity.class, pickCity(form, false)).setup().get();
        assertEquals("Бишкек, Кыргызстан", ((TextView) form.findViewById(R.id.textViewOtkudaNiz)).getText().toString());
        assertEquals("Ош, Кыргызстан", ((TextView) form.findViewById(R.id.textViewOtkudaNiz2)).getText().toString());
        ((EditText) form.findViewById(R.id.editTextRadius)).setText("20");
        ((EditText) form.findViewById(R.id.editTextRadius2)).setText("30");
        form.buttonSaveOnClick(null);

        // "most:" is five characters long, so substring(5) leaves only the JSON body.
        JSONObject most = new JSONObject(dispatch.await("most:", 15000).substring(5));
        assertEquals("P1", most.getString("id1"));
        assertEquals("P2", most.getString("id2"));
        // coord1 lists longitude first, "74.59,42.87", while the distance-matrix origin below
        // lists latitude first, with the comma encoded as %2C.
        assertEquals("74.59,42.87", most.getString("coord1"));
        assertEquals("20", most.getString("radius1"));
        assertEquals("30", most.getString("radius2"));
        assertTrue(awaitRequest("distancematrix").contains("origins=42.87%2C74.59"));
        assertTrue(form.isFinishing());
    }

    @Test
    public void datePickerOfARecreatedMostFormIsClosed() {
        ActivityController<CreateMostActivity> c = Robolectric.buildActivity(CreateMostActivity.class).setup();
        c.get().buttonDatePicker1OnClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is found by its tag "date_time_picker" after the looper runs the fragment
        // transaction.
        assertNotNull(c.get().getFragmentManagerCompat().findFragmentByTag("date_time_picker"));
        c.recreate();      // e.g. turned: the old form's listener is gone
        shadowOf(Looper.getMainLooper()).idle();
        // After recreate, no fragment with that tag may remain in the new form's fragment manager.
        assertNull(c.get().getFragmentManagerCompat().findFragmentByTag("date_time_picker"));
    }

    @Test
    public void oldRegistrationFormStoresTheSentCodeAndTakesIt() throws Exception {
        // The server's answer "+79001234567:4321" is expected to be stored as it is under
        // pass_new.
        web.reply("/driverService2/getPass.php", "+79001234567:4321");
        driverActivity form = Robolectric.buildActivity(driverActivity.class).setup().get();
        ((android.widget.CheckBox) form.findViewById(R.id.checkBoxOfferte)).setChecked(true);
        form.phoneEdit.setText("+79001234567");
        form.KodOnClick(null);
        assertTrue("the sent code is stored", waitFor(() -> app.getSetting("pass_new").equals("+79001234567:4321")));
        form.codeEdit.setText("4321");
        // Entering 4321, the part after the colon in pass_new, shows the form body.
        form.EnterKodOnClick(null);
        assertEquals(View.VISIBLE, form.findViewById(R.id.bodyLinearLayout).getVisibility());
    }

    @Test
    public void oldRegistrationFormSendsProfileThenPhoto() throws Exception {
        web.reply("/driverService2/getColors.php", "[{\"name\":\"Белый\"}]")
                .reply("/driverService2/getModel.php", "[{\"name\":\"Лада\"},{\"name\":\"Нексия\"}]")
                .reply("/driverService2/getFotoButton.php", "[{\"name\":\"Паспорт\"}]")
                .reply("/driverService2/sendAnketaJSON.php", "[{\"status\":\"ok\",\"result\":\"\",\"id_bort\":\"55\"}]")
                .reply("/driverService2/sendAnketa3.php", "ok");
        app.setPref("numfirm", "7");
        app.applySettings();
        // Pairs of preference key and value are written before the form is built, so it opens
        // already filled in; a pass_new that matches EditTextKod makes the body visible from the
        // start.
        String[][] fields = {{"EditTextF", "Иванов"}, {"EditTextI", "Иван"}, {"EditTextO", "Иванович"}, {"EditTextTel", "+79001234567"},
                {"editTextModel", "Лада"}, {"editTextYear", "2015"}, {"editTextNomer", "А123ВС"}, {"editTextDR", "1980-1-2"},
                {"editTextSOR", "1234"}, {"editTextVU", "2000-3-4"}, {"editTextVUSN", "99"}, {"EditTextKod", "4321"},
                {"pass_new", "+79001234567:4321"}};
        for (String[] f : fields) app.setPref(f[0], f[1]);
        // The storage permission and install-request flag are set ahead of time so no permission
        // prompt stops the photo step.
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);

        ActivityController<driverActivity> controller = Robolectric.buildActivity(driverActivity.class).setup();
        driverActivity form = controller.get();
        // Waits for the colour list and exactly one photo button, from the single entry returned
        // by getFotoButton.
        assertTrue("colours and photo buttons loaded", waitFor(() -> form.colorSpinner.getAdapter() != null && form.photoLayout.getChildCount() == 1));
        assertEquals(View.VISIBLE, form.findViewById(R.id.bodyLinearLayout).getVisibility());

        // The model picker over the paused form; the pick must survive the form's resume.
        form.modelOnClick(null);
        // The form is paused while the model list is on top and resumed afterwards, and the model
        // chosen in between must still be in modelEdit.
        controller.pause();
        telsanix.activity.modelActivity models = Robolectric.buildActivity(telsanix.activity.modelActivity.class,
                shadowOf(form).getNextStartedActivity()).setup().get();
        ListView modelList = models.findViewById(R.id.AdresslistView);
        // Row 1 is "Нексия", the second model returned by getModel.
        modelList.performItemClick(modelList.getAdapter().getView(1, null, modelList), 1, 1);
        controller.resume();
        assertEquals("Нексия", form.modelEdit.getText().toString());

        // The photo button: camera with an output file, which the camera fills.
        ShadowEnvironment.addExternalDir("sdcard");
        File dir = app.getExternalMediaDirs()[0];
        dir.mkdirs();
        ShadowStatFs.registerStats(dir, 100000, 50000, 50000);
        form.photoLayout.getChildAt(0).performClick();
        // The message is the latest toast's text, so a failure shows why no camera intent was
        // started.
        assertNotNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), shadowOf(form).peekNextStartedActivityForResult());
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        // The camera's output extra holds the file path; writing a 20 by 10 PNG there does what
        // the camera would do.
        File photo = new File(((android.net.Uri) camera.getParcelableExtra("output")).getPath());
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(20, 10, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result has no data intent, so the form has to find the photo through the file it
        // chose.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);

        form.buttonSendMessageOnClick(null);
        // Sending asks for confirmation first; the positive button starts the uploads.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String profile = awaitRequest("sendAnketaJSON.php");
        assertNotNull(profile);
        // The profile must include the encoded family name and colour and pass=4321, the code
        // after the colon in pass_new.
        assertTrue(profile, profile.contains("family=%25D0%2598") && profile.contains("carcolors=%25D0%2591") && profile.contains("pass=4321"));
        String upload = awaitRequest("sendAnketa3.php");
        assertNotNull("photo uploaded", upload);
        // The photo upload is multipart and carries idbort 55, taken from id_bort in the profile
        // reply, so it can only follow the profile request.
        assertTrue(upload, upload.contains("name=\"idbort\"\r\n\r\n55") && upload.contains("name=\"image\"; filename=\"" + photo.getName()));
        // With only one photo button, this single upload is the last one, after which the form
        // fields are cleared.
        assertTrue("form cleared after the last photo", waitFor(() -> form.familyEdit.getText().length() == 0));
        // After sending, the phone number is stored as the login under the resource key.
        assertEquals("+79001234567", PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.pr_login), ""));
    }
}
