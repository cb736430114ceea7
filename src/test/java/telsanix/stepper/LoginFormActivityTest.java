/*
 * Drives the driver login and registration screens end to end under Robolectric against a local
 * WebServer on a free port, whose canned replies are keyed by request path and method name. Each
 * login test first runs loginUpToPassword: pick a firm through FirmsActivity, let init_service
 * apply the firm's host, then send get_driver so the password field appears. press then sends the
 * next button press and waits for its effect. Registration tests open StepperActivity with a form
 * JSON built by field, check page validation, and check that the driver_form request carries the
 * entered values. Main-looper idling after each step lets replies from background threads reach
 * the UI before the assertions.
 */
package telsanix.stepper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.rengwuxian.materialedittext.MaterialEditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.example.listviewfilter.ui.FirmsActivity;

import sidemenu.SidemenuSampleActivity;
import standin.WebServer;
import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;
import unnamed.JsonFormStepFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginFormActivityTest {
    /**
     * Firm record returned by init_service: its web_server value becomes the app's server host,
     * which loginUpToPassword waits for, and its serverjar, port, id, name and kod_strani are what
     * the successful login test expects to find stored.
     */
    private static final String FIRM_INFO = "{\"serverjar\":\"127.0.0.1\",\"voiceserver\":\"\",\"phone_disp\":\"+79000000000\","
            + "\"dbname\":\"taxi\",\"web_server\":\"127.0.0.1:1\",\"port\":\"7001\",\"ip_vpn\":\"\",\"name\":\"Такси Тест\","
            + "\"id\":\"5\",\"map_mobile\":\"osm\",\"locale\":\"ru\",\"region2\":\"\",\"ver_map\":\"1\",\"prevent_listen_password\":\"0\","
            + "\"hide_sms_button\":\"0\",\"dial_and_say_pass\":\"0\",\"kod_strani\":\"+7\",\"zakaz_na_karte\":\"0\","
            + "\"default_navi\":\"\",\"employment_phone\":\"\"}";

    /**
     * Created per test on port 0, so the system picks a free port; requests records each raw
     * request in arrival order, and the tests index into it relative to a count taken earlier.
     */
    private WebServer web;
    private OsmandApplication app;

    @Before
    public void setUp() throws Exception {
        web = new WebServer(0);
        app = (OsmandApplication) RuntimeEnvironment.getApplication();
        // Points registration calls at this test's server, so every /reg request in the flows
        // below lands in web.requests.
        app.setPref("registration_server", "http://127.0.0.1:" + web.port() + "/reg");
    }

    @After
    public void tearDown() {
        web.close();
    }

    /**
     * Polls up to 750 times with 20 ms sleeps, about 15 s, idling the main looper each round so
     * callbacks posted by network threads run; the condition is checked before each sleep, and the
     * final assertTrue fails the test if it never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 750 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Sends the current button press to the stand-in, which answers the method the reply names; returns the request once handled. */
    private String press(LoginFormActivity login, String reply, BooleanSupplier handled) throws Exception {
        // The reply is keyed by path plus the method_name read from the reply itself, so every
        // reply passed in must carry method_name; for example a get_driver_pass reply is
        // registered under /reg?method_name=get_driver_pass.
        web.reply("/reg?method_name=" + new JSONObject(reply).getString("method_name"), reply);
        // Counting before the click lets the new request be found at index before, whatever
        // earlier requests the flow already made.
        int before = web.requests.size();
        login.loadingButton.performClick();
        waitFor(() -> web.requests.size() > before);
        String request = web.requests.get(before);
        waitFor(handled);
        // Extra virtual time lets delayed main-thread posts, such as started activities or button
        // text changes, run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        return request;
    }

    /** Launcher start with no firm: the driver picks a firm, types the phone and asks the server for the driver. */
    private LoginFormActivity loginUpToPassword(String getDriverBody) throws Exception {
        // An empty numf extra starts the login screen without a firm, so tapping the firm field
        // must open FirmsActivity.
        LoginFormActivity login = Robolectric.buildActivity(LoginFormActivity.class,
                new Intent().putExtra("numf", "")).setup().get();
        login.firmField.performClick();
        Intent pick = shadowOf(login).getNextStartedActivity();
        assertEquals(FirmsActivity.class.getName(), pick.getComponent().getClassName());
        web.reply("/reg?method_name=get_firms", "{\"body\":[{\"id\":\"4\",\"name\":\"Другая\"},{\"id\":\"5\",\"name\":\"Такси Тест\"}]}");
        web.reply("/reg?method_name=init_service", "{\"method_name\":\"init_service\",\"body\":" + FIRM_INFO + "}");
        FirmsActivity firms = Robolectric.buildActivity(FirmsActivity.class, pick).setup().get();
        // Marks login as the caller so FirmsActivity's result intent can be read back and
        // delivered to login by hand.
        shadowOf(firms).setCallingActivity(login.getComponentName());
        // Waits for the get_firms reply to fill the list; item 1 is firm id 5, matching FIRM_INFO.
        waitFor(() -> firms.adapter.getCount() == 2);
        firms.selectFirm(firms.adapter.getItem(1), firms.ids.get(firms.adapter.getItem(1)));
        shadowOf(login).receiveResult(pick, Activity.RESULT_OK, shadowOf(firms).getResultIntent());
        // Request 0 is get_firms and request 1 is init_service; the host equals FIRM_INFO's
        // web_server only once that firm info has been applied.
        waitFor(() -> web.requests.size() == 2 && "127.0.0.1:1".equals(app.getServerHost()));
        assertTrue(web.requests.get(1), web.requests.get(1).contains("method_name=init_service") && web.requests.get(1).contains("firmId=5"));

        login.phoneField.setText("9123456789");
        // The phone as the login screen formats it; it replaces PHONE in the get_driver body and
        // must appear URL-encoded in the request.
        String phone = login.getFormattedPhone();
        // JSONObject.quote sends the body as a JSON string rather than an object; a body without
        // PHONE, such as driver_not_found, passes through unchanged. Both a known and an unknown
        // driver end with the password field visible.
        String request = press(login, "{\"method_name\":\"get_driver\",\"body\":" + JSONObject.quote(getDriverBody.replace("PHONE", phone)) + "}",
                () -> login.passField.getVisibility() == View.VISIBLE);
        assertTrue(request, request.startsWith("POST /reg ") && request.contains("method_name=get_driver"));
        assertTrue(request, request.contains("phone=" + java.net.URLEncoder.encode(phone, "UTF-8")));
        assertEquals(View.VISIBLE, login.passField.getVisibility());
        return login;
    }

    @Test
    public void loginStoresFirmAndOpensMainScreen() throws Exception {
        // A found driver turns the button into the entry action, vhod.
        LoginFormActivity login = loginUpToPassword("{\"id\":\"17\",\"phone_number\":\"PHONE\"}");
        assertEquals(app.getResString(R.string.vhod), login.loadingButton.getText());
        String phone = login.getFormattedPhone();
        login.passField.setText("secret");
        // The get_driver_pass reply body is just the quoted phone; success is awaited as the login
        // screen finishing.
        String request = press(login, "{\"method_name\":\"get_driver_pass\",\"body\":" + JSONObject.quote(phone) + "}", login::isFinishing);
        assertTrue(request, request.contains("method_name=get_driver_pass"));
        // The password goes over the wire through encodePassword, so the expected value is
        // computed the same way rather than written out.
        assertTrue(request, request.contains("pass=" + app.encodePassword("secret")));

        // firm info stored and applied
        assertEquals("127.0.0.1", app.getSetting("serverjar"));
        // port, firmNumber and firmName are public fields filled from FIRM_INFO, while serverjar
        // and kod_strani are read back as settings; driver id 17 comes from the get_driver reply,
        // not the firm.
        assertEquals("7001", app.port);
        assertEquals("5", app.firmNumber);
        assertEquals("Такси Тест", app.firmName);
        assertEquals("+7", app.getSetting("kod_strani"));
        assertEquals("17", app.getDriverId());
        assertEquals(phone, app.getLogin());
        assertFalse(app.isLoginRequired());
        // The main screen is recorded on the application's shadow, so it was started through the
        // application context.
        Intent main = shadowOf(app).getNextStartedActivity();
        assertNotNull(main);
        assertEquals(SidemenuSampleActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void refusedPasswordStaysOnLogin() throws Exception {
        LoginFormActivity login = loginUpToPassword("{\"id\":\"17\",\"phone_number\":\"PHONE\"}");
        login.passField.setText("wrong");
        // A body of fail is the refusal; it counts as handled once the password field shows an
        // error.
        press(login, "{\"method_name\":\"get_driver_pass\",\"body\":\"fail\"}", () -> login.passField.getError() != null);
        assertEquals(app.getResString(R.string.invalid_password), String.valueOf(login.passField.getError()));
        assertFalse(login.isFinishing());
        // No activity started and login still required, so a refused password stores no login.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(app.isLoginRequired());
    }

    /**
     * Builds one form field as JSON text; extra is appended raw after required, so it must start
     * with a comma, and the values are inserted unescaped, so they must contain no quotes.
     */
    private static String field(String category, String type, String name, String key, boolean required, String extra) {
        return "{\"category\":\"" + category + "\",\"data_type\":\"" + type + "\",\"name\":\"" + name + "\",\"key\":\""
                + key + "\",\"required\":" + required + extra + "}";
    }

    /** Registration form as the server sends it in reply to get_driver_registration. */
    private static final String FORM = "{\"method_name\":\"get_driver_registration\",\"category_list\":"
            + "[{\"category\":\"Водитель\"},{\"category\":\"Автомобиль\"}],\"body\":["
            + field("Водитель", "text", "Фамилия", "surname", true, ",\"visibility_filtr\":\"\"") + ","
            + field("Водитель", "text", "Отчество", "patronymic", false, ",\"visibility_filtr\":\"\"") + ","
            + field("Автомобиль", "car_number", "Госномер", "autoznak", true, ",\"visibility_filtr\":\"\"") + "]}";

    /**
     * Opens StepperActivity directly with the response, phone and pass extras, skipping the login
     * flow.
     */
    private static StepperActivity stepper(String form) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StepperActivity.class)
                .putExtra("response", form).putExtra("phone", "912-345-6789").putExtra("pass", "secret");
        return Robolectric.buildActivity(StepperActivity.class, intent).setup().get();
    }

    /**
     * Clicks next and advances 300 ms of looper time so the page change or validation errors take
     * effect.
     */
    private static void next(StepperActivity stepper) {
        stepper.stepperLayout.nextButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void newDriverGetsPagesFromServerForm() throws Exception {
        // A driver_not_found body makes login offer registration instead of entry.
        LoginFormActivity login = loginUpToPassword("driver_not_found");
        assertEquals(app.getResString(R.string.registration), login.loadingButton.getText());
        login.passField.setText("secret");
        // The FORM reply makes login open StepperActivity and finish.
        String request = press(login, FORM, login::isFinishing);
        assertTrue(request, request.contains("method_name=get_driver_registration") && request.contains("pass=" + app.encodePassword("secret")));
        Intent opened = shadowOf(login).getNextStartedActivity();
        assertEquals(StepperActivity.class.getName(), opened.getComponent().getClassName());

        StepperActivity stepper = Robolectric.buildActivity(StepperActivity.class, opened).setup().get();
        // One page per category_list entry, with fields grouped by category: surname and
        // patronymic on page 0, autoznak on page 1.
        assertEquals(2, stepper.stepperAdapter.getCount());
        JsonFormStepFragment first = (JsonFormStepFragment) stepper.stepperLayout.findStep(0);
        JsonFormStepFragment second = (JsonFormStepFragment) stepper.stepperLayout.findStep(1);
        assertEquals(2, first.rootLayout.getChildCount());
        assertEquals(1, second.rootLayout.getChildCount());
        MaterialEditText surname = (MaterialEditText) first.rootLayout.getChildAt(0);
        MaterialEditText patronymic = (MaterialEditText) first.rootLayout.getChildAt(1);

        // The empty required surname keeps the stepper on page 0 and puts an error on that field.
        next(stepper);
        assertEquals(0, stepper.stepperLayout.currentStepPosition);
        assertNotNull(surname.getError());

        surname.setText("Иванов");
        next(stepper);
        assertEquals(1, stepper.stepperLayout.currentStepPosition);
        // editTextValues runs parallel to editTexts by index; advancing stores each field's text,
        // with an empty string for the blank optional field.
        assertEquals("Иванов", stepper.editTextValues.get(stepper.editTexts.indexOf(surname)));
        assertEquals("", stepper.editTextValues.get(stepper.editTexts.indexOf(patronymic)));
    }

    @Test
    public void completedFormIsSentAndDriverLoggedIn() throws Exception {
        // Page one is filled, the stepper advances, then page two is filled, because complete is
        // pressed from the last page.
        StepperActivity stepper = stepper(FORM);
        ((MaterialEditText) ((JsonFormStepFragment) stepper.stepperLayout.findStep(0)).rootLayout.getChildAt(0)).setText("Иванов");
        next(stepper);
        ((MaterialEditText) ((JsonFormStepFragment) stepper.stepperLayout.findStep(1)).rootLayout.getChildAt(0)).setText("А123ВС");
        // Keyed on the bare /reg path, unlike the replies in press; id_bort from this reply ends
        // up in stepper.bortId.
        web.reply("/reg", "{\"body\":{\"id_bort\":\"42\",\"message\":\"Анкета принята\"}}");
        stepper.stepperLayout.completeButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Waits both for the reply to be applied and for the progress dialog to close, so the
        // answer dialog is the one showing.
        waitFor(() -> "42".equals(stepper.bortId) && !stepper.progressDialog.isShowing());
        // The request body is URL-encoded; after decoding, the json parameter is the text between
        // json= and the next ampersand, so that value must contain no ampersand.
        String request = java.net.URLDecoder.decode(web.requests.get(0), "UTF-8");
        assertTrue(request, request.contains("method_name=driver_form"));
        JSONObject json = new JSONObject(request.substring(request.indexOf("json=") + 5).split("&")[0]);
        assertEquals("Иванов", json.getString("surname"));
        assertEquals("А123ВС", json.getString("autoznak"));
        // The pass extra given to StepperActivity travels in the form JSON as given, not through
        // encodePassword as at login.
        assertEquals("secret", json.getString("pass"));

        androidx.appcompat.app.AlertDialog ok = null;   // the form's answer, whatever else was shown meanwhile
        // Keeps the last showing AlertDialog among every dialog shown.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof androidx.appcompat.app.AlertDialog && d.isShowing()) ok = (androidx.appcompat.app.AlertDialog) d;
        }
        assertNotNull(ok);
        // Confirming the answer logs the driver in with the stepper's phone extra and opens the
        // main screen.
        ok.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("912-345-6789", app.getLogin());
        assertEquals(SidemenuSampleActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(stepper.isFinishing());
    }

    /** The car type chosen on the first page decides whether the cargo page is asked at all. */
    private static final String TYPED_FORM = "{\"category_list\":[{\"category\":\"Водитель\"},{\"category\":\"Груз\"}],\"body\":["
            + field("Водитель", "selector", "Тип", "type", true, ",\"visibility_filtr\":\"\",\"ext_data\":"
            + "[{\"ru\":\"Легковой\",\"name\":\"car\"},{\"ru\":\"Грузовой\",\"name\":\"truck\"}]") + ","
            + field("Груз", "text", "Грузоподъёмность", "capacity", true,
            ",\"visibility_filtr\":" + JSONObject.quote("{\"name_key\":\"type\",\"allowed_values\":[\"truck\"]}")) + "]}";

    @Test
    public void selectorDecidesWhetherLaterPagesAreAsked() throws Exception {
        // Selection index follows ext_data order, so 1 is truck; the capacity page's
        // visibility_filtr allows only truck, so the stepper moves to page 1 and sends nothing.
        StepperActivity truck = stepper(TYPED_FORM);
        truck.spinners.get(0).setSelection(1);
        next(truck);
        assertEquals(1, truck.stepperLayout.currentStepPosition);
        assertTrue(web.requests.isEmpty());

        // With car chosen the capacity page is skipped, so next on page 0 submits driver_form at
        // once; the selector is sent as its ru label, not its name.
        StepperActivity car = stepper(TYPED_FORM);
        car.spinners.get(0).setSelection(0);
        web.reply("/reg", "{\"body\":{\"id_bort\":\"43\",\"message\":\"ok\"}}");
        next(car);
        assertEquals(0, car.stepperLayout.currentStepPosition);
        waitFor(() -> "43".equals(car.bortId));
        String request = java.net.URLDecoder.decode(web.requests.get(0), "UTF-8");
        assertTrue(request, request.contains("method_name=driver_form") && request.contains("\"type\":\"Легковой\""));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)   // the photo is decoded for real
    public void requiredPhotoBlocksUntilTaken() throws Exception {
        // The button field is a required photo, so next stays on page 0 until a photo is taken.
        String form = "{\"category_list\":[{\"category\":\"Документы\"},{\"category\":\"Автомобиль\"}],\"body\":["
                + field("Документы", "button", "Фото прав", "foto_vu", true, ",\"visibility_filtr\":\"\"") + ","
                + field("Автомобиль", "car_number", "Госномер", "autoznak", true, ",\"visibility_filtr\":\"\"") + "]}";
        StepperActivity stepper = stepper(form);
        next(stepper);
        assertEquals(0, stepper.stepperLayout.currentStepPosition);

        // Grants storage and registers an activity for ACTION_IMAGE_CAPTURE, so the photo button's
        // capture intent has an activity to resolve to.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        android.content.ComponentName camera = new android.content.ComponentName("test.camera", "test.camera.Camera");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        android.content.IntentFilter filter = new android.content.IntentFilter(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        app.photoButtons.get(0).performClick();
        Intent capture = shadowOf(stepper).getNextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Writes a real 200 by 100 PNG to the path the app chose for photo 0, acting as the
        // camera; on RESULT_OK the app reads it into photoBase64 under the field key foto_vu.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(app.photoPaths.get(0))) {
            android.graphics.Bitmap.createBitmap(200, 100, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(stepper).receiveResult(capture, Activity.RESULT_OK, new Intent());
        assertNotNull(app.photoBase64.get("foto_vu"));
        next(stepper);
        assertEquals(1, stepper.stepperLayout.currentStepPosition);
    }
}
