/*
 * Robolectric tests for the taximeter service. Each test sets a tariff on the application and
 * feeds synthetic GPS fixes, ten simulated seconds apart, through the shadow LocationManager. It
 * then checks the distance, time, downtime and total prices that the service and application
 * accumulate. Setup grants location permission before the service is created and started. Teardown
 * resets the service's calculation before destroying it. The lat field carries over between fixes,
 * so each fix is placed relative to the previous one.
 */
package telsanix.driver;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The taximeter service: tariff in, GPS fixes fed through the LocationManager, fare out. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"telsanix.driver"})
public class AdditionServiceTest {
    private OsmandApplication app;
    private ServiceController<AdditionService> controller;
    private AdditionService service;
    // Starting latitude; fix adds its offset here. One degree of latitude is about 111 km, so a
    // 0.0009 step is about 100 m and a 0.00001 step about 1.1 m.
    private double lat = 55.75;

    @Before
    public void startService() {
        app = (OsmandApplication) RuntimeEnvironment.getApplication();
        // Granted before the service is built, so its create step already has the permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Start flags 0 and start id 1; get() then returns the live service instance.
        controller = Robolectric.buildService(AdditionService.class).create().startCommand(0, 1);
        service = controller.get();
    }

    @After
    public void stopService() {
        // Clears the running calculation while the service is still alive, then tears it down.
        service.resetCalc();
        controller.destroy();
    }

    private void startOrder(String jamSeconds, String freeMeters) throws Exception {
        // A jam limit of 1000 with a zero after-limit rate keeps the limit out of reach in tests
        // that do not exercise it.
        startOrder(jamSeconds, freeMeters, "1000", "0");
    }

    private void startOrder(String jamSeconds, String freeMeters, String jamLimit, String rateAfterLimit) throws Exception {
        // The "t" value of the server's "var:" line: km rate 20, hour rate 600, jam speed 5, jam
        // seconds, free metres, order id 77 (a new nonzero id starts counting), jam limit, rate after it,
        // downtime price 2.5 a minute.
        app.setTariff("0,20,600,0,0,0,0,5," + jamSeconds + "," + freeMeters + ",0,0,0,0,77," + jamLimit + ","
                + rateAfterLimit + ",0,0,0,0,0,0,0,0,0,0,2.5");
    }

    /** Moves by dLat degrees 10 s after the last fix and delivers the fix through the LocationManager. */
    private void fix(double dLat) {
        // The clock advances first, so the fix's wall-clock and elapsed-realtime stamps come out
        // 10 s after the previous fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        lat += dLat;
        Location loc = new Location("gps");
        loc.setLatitude(lat);
        loc.setLongitude(37.62);
        loc.setSpeed(10f);
        loc.setTime(ShadowSystem.currentTimeMillis());
        // Both stamps come from shadow clocks that the idleFor above has just moved forward.
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(loc);
        // Runs the location callback posted to the main looper, so the service has processed the
        // fix before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gpsFixesBillDistanceAtKmRate() throws Exception {
        startOrder("0", "0");
        fix(0);            // seeds the position
        fix(0.0009);       // ~100 m in 10 s = 36 km/h, above the 5 km/h jam speed
        fix(0.0009);
        fix(0.0009);
        // Three steps of about 100 m give about 300 m, with a 3 m tolerance for the distance
        // formula.
        assertEquals(300, service.distance, 3);
        // Km rate 20 per 1000 m: for example, 300 m × 20 / 1000 = 6.0.
        assertEquals(service.distance * 20 / 1000, app.priceDistance, 0.01);
        assertEquals(0, app.priceTime, 1e-9);
        assertEquals(app.priceDistance, app.currentPrice, 1e-6);
    }

    @Test
    public void freeMetersAreNotBilled() throws Exception {
        startOrder("0", "150");
        fix(0);
        fix(0.0009);
        fix(0.0009);
        fix(0.0009);
        // only the part over the first 150 m is billed
        assertEquals((service.distance - 150) * 20 / 1000, app.priceDistance, 0.01);
    }

    @Test
    public void standingInJamIsBilledByHourRateUpToTheLimit() throws Exception {
        // 600 / 3600 × 10 ≈ 1.667 for one 10 s slow segment.
        double jamSegment = 600.0 / 3600 * 10;     // 10 s at rub_chas 600
        // A jam limit of 2 with an after-limit hour rate of 360.
        startOrder("0", "0", "2", "360");
        fix(0);
        fix(0.00001);      // ~1 m in 10 s: below the jam speed, the stop starts here (billed by distance)
        fix(0.00001);
        // Of the two slow fixes, only the second is billed by time, since the first one starts the
        // stop.
        assertEquals(jamSegment, app.priceTime, 0.001);
        fix(0.00001);      // crosses the limit of 2
        fix(0.00001);      // billed at rub_chas_after_limit 360
        // 2 × 1.667 + 360 / 3600 × 10 = 3.333 + 1.0 ≈ 4.333.
        assertEquals(2 * jamSegment + 360.0 / 3600 * 10, app.priceTime, 0.001);
        assertEquals(app.priceTime + app.priceDistance, app.currentPrice, 1e-6);
    }

    private void waitDowntime(long ms) throws InterruptedException {
        // Advances only by what is still missing. Calls for 20000 and then 40000 therefore add 20
        // s and then another 20 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms - service.downtimeElapsed));
        // The downtime Timer runs on its own thread, so the loop polls in real time for up to 300
        // × 50 ms = 15 s.
        for (int i = 0; i < 300 && service.downtimeElapsed < ms; i++) Thread.sleep(50);   // the 1-s downtime Timer
    }

    @Test
    public void downtimeCountsWhileStandingAndEndsOnMove() throws Exception {
        // Downtime counts only after at least 30 s, and only while moves stay within 50 m.
        app.applySettings("settings:downtimeMinSec=30;downtimeMaxDistance=50");   // the meter options
        startOrder("0", "0");
        fix(0);
        service.startDowntime();
        fix(0.0002);       // ~22 m, within downtimeMaxDistance: still standing
        assertTrue(service.downtimeStart != 0L);
        waitDowntime(20000);
        waitDowntime(40000);
        fix(0.0009);       // moving off ends the downtime and counts it
        assertEquals(0L, service.downtimeStart);
        // 40 s counted. Its price is 40000 / 60000 × 2.5 ≈ 1.667.
        assertEquals(40000, app.downtimeSum, 1000);
        assertEquals(app.downtimeSum / 60000.0 * 2.5, app.downtimePriceSum, 1e-6);

        service.startDowntime();
        // 20 s is below downtimeMinSec = 30, so the sum stays at the earlier 40 s.
        waitDowntime(20000);   // shorter than downtimeMinSec: not counted
        fix(0.0009);
        assertEquals(40000, app.downtimeSum, 1000);
    }

    @Test
    public void jitterUnderTheFilterIsNotCounted() throws Exception {
        // Moves under 20 m within 60 s are ignored. Each fix here moves about 5.5 m, so the
        // distance stays 0.
        app.applySettings("settings:jitterFilter=1;jitterDistance=20;jitterTime=60000");
        startOrder("0", "0");
        fix(0);
        fix(0.00005);      // ~5.5 m in 10 s
        fix(0.00005);
        assertEquals(0, service.distance, 1e-9);
    }

    @Test
    public void slowMovesWithinJamIntervalAreBilledByDistance() throws Exception {
        // With a jam interval of 600 s, the slow 1 m moves stay inside it and are billed by
        // distance, not by the hour rate.
        startOrder("600", "0");
        fix(0);
        fix(0.00001);
        fix(0.00001);
        assertEquals(0, app.priceTime, 1e-9);
        assertEquals(service.distance * 20 / 1000, app.priceDistance, 1e-6);
    }
}
