/*
 * Robolectric tests of the main side-menu screen against a DispatchServer on a local port. setUp
 * writes the firm, host, port, driver id, login and password into the app's settings, then calls
 * applySettings so the app reads them. Each test starts the activity, which connects, and checks
 * its tabs, side menu, status line, server menu commands, and the settings and map screens it
 * opens. Replies come in on other threads, so the polling loops sleep and run the main looper.
 * tearDown stops the app's socket threads and only then closes the server.
 */
package sidemenu;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.DispatchServer;
import telsanix.activity.MapInfoListOrderActivityOSM;
import telsanix.activity.OrdersSquareActivity2;
import telsanix.activity.SettingsActivity;
import telsanix.activity.SquareActivity;
import telsanix.activity.Worksheet;
import telsanix.activity.myPredzakazActivity;
import telsanix.driver.AdditionService;
import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SidemenuSampleActivityTest {
    private OsmandApplication app;
    private DispatchServer server;

    @Before
    public void setUp() throws Exception {
        app = (OsmandApplication) RuntimeEnvironment.getApplication();
        // The server's real port comes from port() and is written to the "port" setting next.
        server = new DispatchServer(0);
        app.setPref("numfirm", "7");
        app.setPref("serverjar", "127.0.0.1");
        app.setPref("port", String.valueOf(server.port()));
        app.setPref("id_driver", "512");
        // Login and password go under resource-string keys of the default preferences; commit
        // writes them synchronously, so applySettings sees them at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pr_login), "79120000000")
                .putString(app.getString(R.string.pr_password), "secret").commit();
        app.applySettings();
    }

    @After
    public void tearDown() throws Exception {
        // The socket threads stop before the server closes.
        unnamed.SocketThreadTest.stopAll(app, java.util.Collections.emptyList());   // the main screen connects
        server.close();
    }

    private SidemenuSampleActivity start() {
        // setup() runs create, start, post-create, resume and makes the activity visible.
        return Robolectric.buildActivity(SidemenuSampleActivity.class).setup().get();
    }

    @Test
    public void loggedInDriverGetsMainScreenServiceAndConnection() throws Exception {
        // Login and password set in setUp mean no login is asked for.
        assertFalse(app.isLoginRequired());
        SidemenuSampleActivity a = start();
        assertSame(a, app.mainActivity);
        assertNotNull(content(a, "myPredz"));
        assertNull(content(a, "map"));
        // Robolectric only records the service intent; the service itself is not run here.
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        assertEquals(AdditionService.class.getName(), service.getComponent().getClassName());
        // The server must get a line that starts with the login prefixed by '+' within 15 s.
        assertNotNull("login line reaches the dispatch server", server.await("+79120000000:", 15000));

        // side menu: toggled open from the screen, closed by its back arrow
        a.toggleSideMenu();
        assertTrue(a.isMenuOpen());
        assertEquals(View.VISIBLE, a.menuView.getVisibility());
        a.findViewById(R.id.backMenu).performClick();
        assertFalse(a.isMenuOpen());
        assertEquals(View.GONE, a.menuView.getVisibility());
    }

    /**
     * Gives the class name of the activity that the tab with this tag starts, or null when there
     * is no such tab.
     */
    private static String content(SidemenuSampleActivity a, String tag) {
        TabHost.TabSpec spec = shadowOf(a.tabHost).getSpecByTag(tag);
        return spec == null ? null : shadowOf(spec).getContentAsIntent().getComponent().getClassName();
    }

    @Test
    public void selectingATabShowsItsScreen() {
        // With this setting the "map" tab exists; without it, as in the first test, content gives
        // null for "map".
        app.setPref("show_tab_map_orders", "1");
        SidemenuSampleActivity a = start();
        assertEquals(Worksheet.class.getName(), content(a, "GPRS"));
        assertEquals(SquareActivity.class.getName(), content(a, "TabSquare"));
        assertEquals(myPredzakazActivity.class.getName(), content(a, "myPredz"));
        assertEquals(MapInfoListOrderActivityOSM.class.getName(), content(a, "map"));
        a.setCurrentTab("map");
        assertEquals("map", shadowOf(a.tabHost).getCurrentTabSpec().getTag());
        // Switching tabs also stores the tag in app.currentTab.
        assertEquals("map", app.currentTab);
        a.setCurrentTab("TabSquare");
        Intent square = shadowOf(shadowOf(a.tabHost).getCurrentTabSpec()).getContentAsIntent();
        // The square tab's intent must be enough to create and set up its activity.
        assertNotNull(Robolectric.buildActivity(SquareActivity.class, square).setup().get());
    }

    @Test
    public void offlineListSettingShowsOrderListInSquareTab() {
        // This setting puts OrdersSquareActivity2 in the square tab instead of SquareActivity.
        app.setPref("show_list_orders_instead_squares", "1");
        SidemenuSampleActivity a = start();
        assertNull(content(a, "map"));
        assertEquals(OrdersSquareActivity2.class.getName(), content(a, "TabSquare"));
        ActivityController<OrdersSquareActivity2> c = Robolectric.buildActivity(OrdersSquareActivity2.class,
                shadowOf(shadowOf(a.tabHost).getSpecByTag("TabSquare")).getContentAsIntent()).setup();
        // The static instance points at the live activity and is cleared when it is destroyed.
        assertSame(c.get(), OrdersSquareActivity2.instance);
        c.destroy();
        assertNull(OrdersSquareActivity2.instance);
    }

    private SidemenuSampleActivity startOnline() throws InterruptedException {
        SidemenuSampleActivity a = start();
        // At most 750 rounds of 20 ms, that is 15 s, running the main looper each time so posted
        // login results are handled.
        for (int i = 0; i < 750 && !app.isConnected(); i++) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertTrue("logged in", app.isConnected());
        return a;
    }

    @Test
    public void forbiddenProgramInstalledIsShownOnBalanceAndReportedOnTheNextLogin() throws Exception {
        // The package goes into the shadow package manager, so a scan of installed packages finds
        // it with this label.
        android.content.pm.PackageInfo cheat = new android.content.pm.PackageInfo();
        cheat.packageName = "com.example.cheat";
        cheat.applicationInfo = new android.content.pm.ApplicationInfo();
        cheat.applicationInfo.packageName = cheat.packageName;
        cheat.applicationInfo.nonLocalizedLabel = "Cheat GPS";
        shadowOf(app.getPackageManager()).installPackage(cheat);
        startOnline();
        // Of the two listed packages only one is installed, so the dialog must end with that
        // program's label.
        server.send("settings:list_forbidden_programs=com.example.absent,com.example.cheat");
        server.send("balance:10");
        boolean shown = false;
        for (int i = 0; i < 750 && !shown; i++) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                shown |= d instanceof android.app.AlertDialog
                        && String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()).endsWith(" Cheat GPS");
            }
        }
        assertTrue("forbidden program dialog", shown);
        // The second await needs a "05 fp:" line naming the installed package.
        assertNotNull("reported after the reconnect", server.await("05 fp:com.example.cheat", 15000));
    }

    @Test
    public void serverMenuLineGivesActionMenuCommands() throws Exception {
        SidemenuSampleActivity a = startOnline();
        a.handleMenuAction(81);                        // an item of no command slot: nothing to send
        // Each menu item is "title:command", and items are split by ';'.
        server.send("menu_na_ekrane:Домой:domoi;Обед:obed");
        // This loop only sleeps and never runs the main looper; the second item's id must still
        // become nonzero.
        for (int i = 0; i < 750 && app.menuCommandIds[1] == 0; i++) Thread.sleep(20);
        a.showMenu();
        int lunch = a._menuDialog.titles.indexOf("Обед");
        assertTrue(a._menuDialog.titles.toString(), lunch >= 0);
        // codes and titles share indexes, so this is the lunch item's code, which sends "03:" with
        // its command.
        a.handleMenuAction(a._menuDialog.codes.get(lunch));
        assertEquals("03:obed", server.await("03:", 15000));
        a.refreshStatus();                              // the menu line is no status line
        assertFalse(((TextView) a.findViewById(R.id.textViewStatus)).getText().toString().startsWith("Домой"));
    }

    @Test
    public void sosAndSoundItemsSwitchTheirState() throws Exception {
        SidemenuSampleActivity a = startOnline();
        // The same action twice sends "04:sos" first and then "04:stop_sos".
        a.handleMenuAction(93);
        assertEquals("04:sos", server.await("04:sos", 15000));
        a.handleMenuAction(93);
        assertEquals("04:stop_sos", server.await("04:stop_sos", 15000));

        // Action 5 sets soundBlocked, and the menu then offers the item that turns sound back on.
        a.handleMenuAction(5);
        assertTrue(app.soundBlocked);
        a.showMenu();
        assertTrue(a._menuDialog.titles.contains(app.getResString(R.string.enable_sound_in_square)));
    }

    @Test
    public void statusLineShowsHeldStatusAndTakesOnlyThreePartLines() {
        // The status is held before the screen exists, and only create() runs, so the screen must
        // show it from the start. The line is text, hex colour and a third part, and the colour is
        // kept with a leading '#'.
        app.statusResponse = "Свободен:00FF00:1";
        SidemenuSampleActivity a = Robolectric.buildActivity(SidemenuSampleActivity.class).create().get();
        TextView status = (TextView) a.findViewById(R.id.textViewStatus);
        assertEquals("Свободен", status.getText().toString());
        assertEquals("#00FF00", app.statusColor);
        // The bort label ends with the driver id 512 from setUp.
        assertTrue(((TextView) a.findViewById(R.id.idbort)).getText().toString().endsWith(":512"));

        // A two-part line is ignored and the status stays; a three-part one is shown, FF0000
        // giving the opaque colour 0xffff0000.
        a.handleServerStatus("Занят:FF0000");
        assertEquals("Свободен", status.getText().toString());
        a.handleServerStatus("Занят:FF0000:1");
        assertEquals("Занят", status.getText().toString());
        assertEquals(0xffff0000, status.getCurrentTextColor());
    }

    @Test
    public void changedSettingIsStoredWhereTheAppReadsIt() {
        // The preference fragment is found by scanning the activity's fragments.
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat f = null;
        for (Fragment fr : s.getSupportFragmentManager().getFragments())
            if (fr instanceof PreferenceFragmentCompat) f = (PreferenceFragmentCompat) fr;
        assertNotNull(f);
        TwoStatePreference vibrator = (TwoStatePreference) f.findPreference("pr_vibrator");
        assertNotNull(vibrator);
        boolean next = !app.vibrationEnabled;
        // callChangeListener returning true means the change is accepted; setChecked then stores
        // it, and app.vibrationEnabled follows at once.
        assertTrue(vibrator.callChangeListener(next));
        vibrator.setChecked(next);
        assertEquals(next, app.vibrationEnabled);
        // The field is flipped back, so only the stored value can make applySettings restore it.
        app.vibrationEnabled = !next;
        app.applySettings();
        assertEquals(next, app.vibrationEnabled);

        // Switching voice on must leave orderTextEnabled unchanged.
        TwoStatePreference voice = (TwoStatePreference) f.findPreference(app.getString(R.string.pr_zakaz_golosom));
        boolean text = app.orderTextEnabled;
        assertTrue(voice.callChangeListener(true));
        voice.setChecked(true);
        assertTrue(app.voiceEnabled);
        assertEquals(text, app.orderTextEnabled);
        app.voiceEnabled = false;
        app.applySettings();
        assertTrue(app.voiceEnabled);
    }

    @Test
    public void changedPasswordGoesToServerAndIsStored() throws Exception {
        // This test connects directly, without the main screen, and waits up to 15 s for login.
        app.connect();
        assertNotNull(server.await("connected", 15000));
        for (int i = 0; i < 500 && !app.isConnected(); i++) Thread.sleep(30);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The click listener is called directly with a null preference to open the password
        // dialog.
        s.settingsFragment.findPreference("change_pass").getOnPreferenceClickListener().onPreferenceClick(null);
        android.app.Dialog d = s.settingsFragment.passwordDialog;
        ((android.widget.EditText) d.findViewById(R.id.userInput)).setText("new1");
        d.findViewById(R.id.buttonOk).performClick();
        // The new password reaches the server as a "05 new_pass=" line.
        assertEquals("05 new_pass=new1", server.await("05 new_pass=", 15000));
        app.applySettings();   // as a reconnect or the next start reads it
        assertEquals("new1", app.password);
    }

    @Test
    public void myLocationMapFromSideMenuGetsLocationProviderAndMapTypeNames() {
        ActivityController<telsanix.activity.MapInfoOrderActivityOSM> c =
                Robolectric.buildActivity(telsanix.activity.MapInfoOrderActivityOSM.class).setup();
        assertNotNull(c.get().locationOverlay);
        // The map screen must have loaded at least three map type names.
        assertTrue(app.mapTypeNames.length >= 3);
        c.pause().stop().destroy();   // its 10-s refresh timer stops with the pause
    }
}
