/*
 * Runs as a foreground Android service that turns GPS locations into a running taxi fare and keeps
 * it across restarts. Each location goes through handleLocation to processLocation, which drops
 * jitter, implausible speeds and phone-clock jumps. It then hands accepted segments to updateTrip,
 * which bills them by distance (getKmRate, calcSegmentPrice) or as traffic-jam time and adds the
 * money to the totals held on the app object. A tariff arrives as a string array (initTaxometr) or
 * JSON (initTaxometrJson); a new order id clears the old order and starts the calc timer. State is
 * written by saveTaxometr and saveTarifs and read back by restoreFromJson in onCreate. A
 * one-second TickRunnable polls GPS, reports lost-signal time and guards the foreground app, while
 * a separate Timer counts downtime between startDowntime and finishDowntime.
 */
package telsanix.driver;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ParseException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import sidemenu.SidemenuSampleActivity;

import unnamed.IAdditionService;
import unnamed.OrderTariffLoader;
import unnamed.SignalLostRunnable;
import unnamed.TaxometrOptions;
import unnamed.TextBuilder;

import telsanix.mycityd.R;
import telsanix.spectehnika.CheckStoragePermissionsActivity;

public class AdditionService extends Service implements LocationListener, GpsStatus.Listener {
    /**
     * Obtained from getApplication() in onCreate and used by nearly every method for settings,
     * storage, logging and the shared price totals (priceDistance, priceTime, currentPrice), so no
     * method here may run before onCreate.
     */
    public OsmandApplication app;
    // Set by ServerMessageHandler: the last GPS state sent to the server, and the distance and
    // time to the current point, reset when a new point begins.
    public String pendingText = "";
    public double distanceToPoint = 0;
    public long timeToPoint = 0;
    /**
     * Created fresh by startDowntime or restoreFromJson before startDowntimeTimer, because a
     * cancelled java.util.Timer cannot schedule again; cancelled by finishDowntime and onDestroy.
     */
    public Timer downtimeTimer;
    public TimerTask downtimeTask;
    /**
     * Set to this service just before GPS updates are requested; onDestroy unregisters only when
     * it is non-null.
     */
    public LocationListener gpsListener;
    /**
     * Replaced with a new Timer before every startCalcTimer call, since resetCalc and startTrip
     * cancel the old one; its task refreshes elapsedTime every timerPeriod milliseconds.
     */
    public Timer taxTimer;
    public TimerTask taxTask;
    public Timer sampleTimer;
    /**
     * Built in onCreate; formats the local date and time placed in each "trek:" command.
     */
    public SimpleDateFormat dateFormat;
    public TimerTask sampleTask;
    /**
     * Per-kilometre rate used when app.cityMode is 2; stored as "tarifForKmMg" and restored by
     * restoreTarifForKm when non-zero.
     */
    public double intercityKmRate;
    /**
     * Largest number of whole 180000 ms periods without a location seen by updateState while
     * calculating; cleared by the first-position GPS event.
     */
    public int maxShiftMinutes;
    public String lastStatus;
    public TickRunnable tickRunnable;
    /**
     * Package-name fragments from the "list_allowed_programs" setting; stays null until a
     * non-empty list is loaded.
     */
    public List<String> allowedPrograms;
    public GpsStatus gpsStatus;
    /**
     * Metres covered while app.cityMode is 2, written to storage as "distanceSummMg" after every
     * such segment.
     */
    public double cityDistanceSum;
    /**
     * Tariff id read from the "id_tarifa" setting when a new order starts and passed to zone
     * processing.
     */
    public String tariffId;
    /**
     * Most recent location received, stored even when its latitude or longitude is zero;
     * finishDowntime uses it for the clock-jump check.
     */
    public Location lastLocation;
    /**
     * Result of startLocationUpdates; while false, the tick loop and onProviderEnabled try again.
     */
    public boolean locationStarted;
    //смещение времени геокоординаты относительно времени телефона
    public long timeOffset = 0L;
    //переодичность данных из таксометра
    public long timerPeriod = 10000L;
    /**
     * Previous location; processLocation builds a segment only when this is set, and the (int)
     * truncation there means both values between -1 and 1 count as unset.
     */
    public double lastLatitude = 0.0;
    public double lastLongitude = 0.0;
    /**
     * Start of the segment being measured; updateTrip moves it only for segments not flagged mock,
     * so after a skipped point the next distance is measured from the older position.
     */
    public double savedLatitude = 0.0;
    public double savedLongitude = 0.0;
    //начат ли расчет или завершен
    public int calcState = 0;
    //тариф
    public double minimalPrice = 0.0;
    /**
     * Loaded through app.applyKmRateFactor by both init methods; getKmRate falls back to it inside
     * the city and below the tariff border.
     */
    public double kmRate = 0.0;
    /**
     * Jam charge per hour; updateTrip turns it into a charge per second of each interval.
     */
    public double hourRate = 0.0;
    public double waitRate = 0.0;
    public double pickupPrice = 0.0;
    public double preorderPrice = 0.0;
    public double discountPercent = 0.0;
    /**
     * Wall-clock milliseconds when calculation began; 0 means not started, which stops the calc
     * timer from updating elapsedTime.
     */
    public long startTime = 0L;
    /**
     * Moment waiting at the pickup began, or 0; resetState derives the billable waiting time from
     * it.
     */
    public long shiftStartTime = 0L;
    /**
     * Metres of the order so far, grown by updateTrip and mirrored into app.distanceSum.
     */
    public double distance = 0.0;
    /**
     * Milliseconds of all counted intervals; compared with app.minimalTime and app.jamMinimalTime
     * to decide minimum and jam billing.
     */
    public long timeSum = 0L;
    public int elapsedTime = 0;
    public int shiftElapsed = 0;
    public int shiftOffset = 0;
    public Handler handler = new Handler();
    /**
     * Key of the saved taxometer row; -1 means none, in which case finishDowntime skips saving.
     */
    public long rowId = -1L;
    /**
     * Last counted point as "longitude,latitude" text; restoreFromJson and startDowntimeTimer
     * split it back in that order.
     */
    public String lastPoint = "";
    /**
     * Wall-clock time of the last counted point; 0 is replaced by startTime so the first interval
     * runs from the start of calculation.
     */
    public long lastTime = 0L;
    //время начала остановки таксометра
    public long stopStartTime = 0L;
    //время начала езды после остановки
    public long pauseStartTime = 0L;
    /**
     * Cumulative metres passed through calcSegmentPrice, compared with app.freeMeters to find
     * where paid distance begins.
     */
    public double savedDistance = 0.0;
    //превышен ли лимит суммы пробки
    public boolean limitReached = false;
    //1 - одновременно считать пробки и расстояние
    public int sampleAndDistanceMode = 0;
    //отработали ли минималку
    public int minimalkaApplied = 0;
    /**
     * Moment the car last resumed moving after a stop; drives app.resumeDuration until a new stop
     * clears it.
     */
    public long savedPauseStart = 0L;
    /**
     * Start of the current jam-billed stretch, feeding app.jamDuration; cleared once sustained
     * movement ends the stop.
     */
    public long sampleTime = 0L;
    /**
     * Order being calculated; 0 or -1 make getOrderId fall back to the "id_order_tek" setting.
     */
    public int orderId = 0;
    //количество учтенных геокоординат
    public int pointCounter = 0;
    /**
     * Wall-clock start of the running downtime, 0 when none; while set, processLocation does not
     * bill trip segments.
     */
    public long downtimeStart = 0L;
    /**
     * Milliseconds billed as jam, including lost-signal time accepted in updateTrip; stored as
     * "timeT".
     */
    public long timeTotal = 0L;
    /**
     * Length of the running downtime, refreshed each second by the downtime task; downtimeTotal
     * sums the downtimes accepted by finishDowntime.
     */
    public int downtimeElapsed = 0;
    public int downtimeTotal = 0;
    public boolean gpsEnabled = true;
    /**
     * True while a location arrived within satelliteTimeoutSec seconds, as computed by
     * updateState.
     */
    public boolean satellitesOk = false;
    /**
     * Taken from SystemClock.elapsedRealtime(), which is not moved by changes to the wall clock,
     * so signal-loss timing stays correct when the phone time is changed.
     */
    public long lastLocationMillis = 0L;
    public int satelliteTimeoutSec = 30;
    /**
     * Set after more than 5 s without a location; while set, the downtime task stops publishing
     * app.downtimeCurrent and saving.
     */
    public boolean downtimeShown = false;
    /**
     * gpsFixed means a location within 70 s; firstFixDone records that app.onGpsFix was already
     * called, so it runs once each time the signal returns.
     */
    public boolean gpsFixed = false;
    public boolean firstFixDone = false;
    /**
     * Threshold compared with distance plus the current segment in getKmRate; beyond it
     * rateAfterBorder applies.
     */
    public double tariffBorderKm = 0.0;
    public double rateAfterBorder = 0.0;
    /**
     * tickCounter paces the lost-time report (every eighth tick) and loopCounter the heavier
     * checks (every fifth tick) in TickRunnable.
     */
    public int tickCounter = 0;
    public int loopCounter = 0;
    /**
     * Wall-clock time of the last location; the tick loop compares it with now to detect more than
     * 10 s without coordinates.
     */
    public long lastCoordMillis = 0L;
    /**
     * Time of the last SOS vibration check, spacing those checks 30 s apart.
     */
    public long sosTimer = 0L;
    /**
     * Last point used for app.driveDistance while app.driverStatus is 2, kept in storage as
     * "dslastLa" and "dslastLo".
     */
    public double dsLatitude = 0.0;
    public double dsLongitude = 0.0;
    /**
     * Limits the auto-time warning to once until a location passes the time check again.
     */
    public boolean timeErrorShown = false;

    /**
     * Chooses the per-kilometre rate for a segment of dist metres. A non-zero app.zoneKmRate wins;
     * otherwise the JSON distance table is consulted with distance + dist; otherwise
     * intercityKmRate when app.cityMode is 2, else kmRate or, past tariffBorderKm,
     * rateAfterBorder. Example: border 5000, kmRate 30, rateAfterBorder 25, distance 4900, dist
     * 200 give total 5100 > 5000, so 25 is returned. The debug strings built along the way are not
     * logged.
     */
    public double getKmRate(double dist) {
        if (app.zoneKmRate != 0.0) {
            String s = "getRubKm return app.zone_km:" + app.zoneKmRate;
            return app.zoneKmRate;
        }
        // The table is keyed by the distance including this segment, so a threshold crossed within
        // the segment already prices it at the new rate.
        double tableRate = parseJsonKmTable(distance + dist);
        if (tableRate != -1.0) {
            String s = "getRubKm parseJsonKm:" + tableRate;
            return tableRate;
        }
        String s = "getRubKm parseJsonKm=-1 ds:" + dist;
        int cityMode = app.cityMode;
        double rate;
        if (cityMode != 2) {
            double total = distance + dist;
            boolean afterBorder;
            try {
                // All conditions must hold: a zero border, a zero rateAfterBorder or one equal to
                // kmRate keeps kmRate; an error during evaluation also falls back to kmRate.
                afterBorder = tariffBorderKm != 0.0 && total > tariffBorderKm && cityMode != 2
                        && rateAfterBorder != 0.0 && kmRate != rateAfterBorder;
            } catch (Exception e) {
                app.logError(e);
                afterBorder = false;
            }
            if (afterBorder) {
                rate = rateAfterBorder;
            } else {
                rate = kmRate;
            }
        } else {
            rate = intercityKmRate;
        }
        double zoneKmRate = app.zoneKmRate;
        if (zoneKmRate != 0.0) {
            rate = zoneKmRate;
        }
        String s1 = "getRubKm ntarifForKm:" + rate;
        return rate;
    }

    /**
     * Runs every fifth tick and derives signal flags from the time since the last location on the
     * elapsedRealtime clock. Under satelliteTimeoutSec seconds satellites count as available,
     * after 5 s the signal-lost runnable is posted to an open downtime dialog, and under 70 s the
     * position counts as held. If satellites are lost while a downtime runs, notifySatellitesLost
     * ends that downtime without counting it.
     */
    public void updateState() {
        long dt = SystemClock.elapsedRealtime() - lastLocationMillis;
        satellitesOk = dt < satelliteTimeoutSec * 1000;
        if (dt > 5000L) {
            boolean was = downtimeShown;
            downtimeShown = true;
            if (app.workScreen != null && app.workScreen.dialog != null
                    && app.workScreen.dialog.isShowing()) {
                // Posted only when the downtime dialog is on screen, through the work screen's
                // handler so it runs on the UI thread.
                app.workScreen.handler.post(new SignalLostRunnable(this));
            }
        } else {
            downtimeShown = false;
            updateDowntimeTitle();
        }
        long dt1 = SystemClock.elapsedRealtime() - lastLocationMillis;
        gpsFixed = dt1 < 70000L;
        // The cast applies before the division, giving whole 180000 ms periods: 400000 ms without
        // a location yields 2.
        int shiftMin = (int) dt1 / 180000;
        //максимальное время сдвига показаний
        if (shiftMin > maxShiftMinutes && calcState == 1) {
            maxShiftMinutes = shiftMin;
        }
        try {
            if (!gpsFixed) {
                // Losing the position clears firstFixDone so the next regained position calls
                // app.onGpsFix again, exactly once.
                if (firstFixDone) {
                    firstFixDone = false;
                }
            } else if (!firstFixDone) {
                app.onGpsFix();
                firstFixDone = true;
            }
        } catch (Exception e) {
            app.logError(e);
        }
        //если потеряли координаты показать уведомление
        if (satellitesOk) {
            if (downtimeStart == 0L) {
                updateDowntimeTitle();
            }
        } else if (downtimeStart != 0L) {
            notifySatellitesLost();
        }
    }

    /**
     * Prices dist metres at rate per kilometre, leaving the first app.freeMeters of the order
     * unpaid until minimalkaApplied is 1 (the minimum worked off, which updateTrip may also set by
     * time). savedDistance grows by dist first while oldSum keeps the value before, so the segment
     * crossing the free limit pays only the excess. Example: freeMeters 2000, oldSum 1900, dist
     * 300, rate 30: sum 2200, price (2200 - 2000) × 30 / 1000 = 6.0, and minimalkaApplied becomes
     * 1; later segments pay dist × rate / 1000 in full.
     */
    public double calcSegmentPrice(double dist, double rate) {
        double oldSum = savedDistance;
        // Updated before any return, so unpaid segments still advance the free-metre count.
        savedDistance = oldSum + dist;
        OsmandApplication application = app;
        double price = 0.0;
        double sum;
        int free;
        // With countMinimalOutOfCity set, intercity segments (cityMode 2) ignore free metres and
        // pay intercityKmRate rather than the rate passed in.
        if (application.countMinimalOutOfCity == 1) {
            int mode = application.cityMode;
            if (mode == 2) {
                if (mode == 2) {
                    return intercityKmRate * dist / 1000.0;
                }
                return price;
            }
            // Inside the free metres with the minimum not yet reached nothing is charged.
            if (!(savedDistance > application.freeMeters) && minimalkaApplied != 1) {
                return price;
            }
            sum = savedDistance;
            free = app.freeMeters;
            // Full price unless this exact segment crosses the free limit while the minimum is not
            // yet applied.
            if (!(sum > free) || !(oldSum <= free) || minimalkaApplied != 0) {
                return dist * rate / 1000.0;
            }
        } else {
            if (!(savedDistance > application.freeMeters) && minimalkaApplied != 1) {
                // Within free metres a positive zone rate still charges its difference over the
                // base rate, the table rate when the table has one: zone 40, kmRate 30, dist 500
                // give (40 - 30) × 500 / 1000 = 5.0, leaving app.currentKmRate at 10.
                if (application.zoneKmRate > 0.0) {
                    double tableRate = parseJsonKmTable(distance + dist);
                    double diff;
                    if (tableRate != -1.0) {
                        app.currentKmRate = app.zoneKmRate - tableRate;
                        diff = app.currentKmRate;
                    } else {
                        if (app.cityMode != 2) {
                            app.currentKmRate = app.zoneKmRate - kmRate;
                        } else {
                            app.currentKmRate = app.zoneKmRate - intercityKmRate;
                        }
                        diff = app.currentKmRate;
                    }
                    return diff * dist / 1000.0;
                }
                return price;
            }
            sum = savedDistance;
            free = app.freeMeters;
            if (!(sum > free) || !(oldSum <= free) || minimalkaApplied != 0) {
                return dist * rate / 1000.0;
            }
        }
        //считаем только часть сверх бесплатных метров
        price = (sum - free) * rate / 1000.0;
        minimalkaApplied = 1;
        return price;
    }

    /**
     * Delegates rounding to app.round with the given number of decimal digits; used for
     * coordinates and log fields as well as money.
     */
    public double formatPrice(double value, int digits) {
        return app.round(value, digits);
    }

    /**
     * Returns 0.0 when the index is past the end, the element is null or empty, or app.parseDouble
     * throws (the error is logged), so optional trailing tariff fields default to zero.
     */
    public double parseArrayDouble(String[] values, int index) {
        double result = 0.0;
        try {
            if (values.length > index) {
                String s = values[index];
                if (s != null && !s.equals("")) {
                    result = app.parseDouble(s);
                }
            }
        } catch (Exception e) {
            app.logError(e);
        }
        return result;
    }

    /**
     * Returns to - from as an int number of milliseconds via Math.round; a failure is logged and
     * yields 0. Used for elapsed trip, waiting and downtime times.
     */
    public int roundMillisDiff(long from, long to) {
        int round;
        try {
            round = Math.round(to - from);
        } catch (Exception e) {
            app.logError(e);
            round = 0;
        }
        return round;
    }

    /**
     * Stops calculation: calcState 0 makes processLocation ignore locations, elapsed counters are
     * zeroed and timers cancelled. A cancelled Timer cannot be reused, so anything restarting
     * calculation must create a new one first, as the init methods do.
     */
    public void resetCalc() {
        try {
            app.log("calcPrice()");
            calcState = 0;
            startTime = 0L;
            elapsedTime = 0;
            if (taxTask != null) {
                taxTask.cancel();
            }
            if (sampleTask != null) {
                sampleTask.cancel();
            }
            shiftElapsed = 0;
            shiftOffset = 0;
            if (taxTimer != null) {
                taxTimer.cancel();
            }
            if (sampleTimer != null) {
                sampleTimer.cancel();
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Bills one accepted segment: interval is milliseconds since the last counted point, dist its
     * metres, speedMS the derived speed and szoneSpeedMS the jam threshold. It updates the stop
     * and resume marks, charges the segment by distance through calcSegmentPrice or as jam time by
     * hourRate, adds stored lost-signal time, accumulates the totals on app, reports or stores the
     * point and saves state. The mock flag keeps the segment start point where it was.
     */
    public void updateTrip(double interval, double dist, long time, double speedMS, double lastLatitudeNew,
            double lastLongitudeNew, double szoneSpeedMS, double bearing, String str1, String str2, String str3,
            boolean mock) {
        try {
            app.currentSpeed = speedMS;
            if (!mock) {
                savedLatitude = lastLatitudeNew;
                savedLongitude = lastLongitudeNew;
            }
            //фиксируем начало остановки и конец
            if (speedMS < szoneSpeedMS) {
                pauseStartTime = 0L;
            }
            // A stop starts at the first slow point; pauseStartTime marks the first fast point
            // during a stop, and the stop ends only after moving faster than the threshold for
            // more than app.upTime. Example: upTime 10000, stop running, fast point at 100000 sets
            // pauseStartTime; a fast point at 111000 has 11000 > 10000, so the stop ends and
            // savedPauseStart becomes 100000.
            if (stopStartTime == 0L && speedMS < szoneSpeedMS) {
                stopStartTime = time;
                app.resumeDuration = 0L;
            }
            if (pauseStartTime == 0L && speedMS > szoneSpeedMS && stopStartTime > 0L) {
                pauseStartTime = time;
            }
            // With no stop running pauseStartTime is 0, so this holds on every fast point and
            // keeps the stop fields cleared.
            if (speedMS > szoneSpeedMS && time - pauseStartTime > app.upTime) {
                stopStartTime = 0L;
                if (pauseStartTime != 0L) {
                    savedPauseStart = pauseStartTime;
                }
                pauseStartTime = 0L;
                sampleTime = 0L;
            }
            // The durations written to app describe the stop, movement during a stop, time since
            // resuming and jam time, each 0 while its start mark is unset.
            if (stopStartTime > 0L) {
                app.stopDuration = time - stopStartTime;
                //если снова остановились то обнулим время возобновления с прошлой остановки
                savedPauseStart = 0L;
            } else {
                app.stopDuration = 0L;
            }
            if (pauseStartTime > 0L) {
                app.moveDuration = time - pauseStartTime;
            } else {
                app.moveDuration = 0L;
            }
            if (savedPauseStart > 0L) {
                app.resumeDuration = time - savedPauseStart;
            } else {
                app.resumeDuration = 0L;
            }
            if (sampleTime > 0L) {
                app.jamDuration = time - sampleTime;
            } else {
                app.jamDuration = 0L;
            }
            String zoneInfo = app.processZones(lastLatitudeNew, lastLongitudeNew, tariffId, dist);
            double tarifForKmNew = getKmRate(dist);
            app.currentKmRate = tarifForKmNew;
            String strProbka;
            double price;
            double summProbka;
            // Distance billing applies when the phone lacks automatic time, or app.jamInterval
            // seconds have not passed since the stop began, or the speed is above the threshold,
            // and only with a non-zero rate; a zero rate always takes the time branch. Example:
            // jamInterval 60, stop began at 500000: a slow point at 540000 is billed by distance,
            // one at 570000 as jam.
            if ((!app.isAutoTimeEnabled() || time <= stopStartTime + app.jamInterval * 1000
                    || !(speedMS <= szoneSpeedMS)) && tarifForKmNew != 0.0) {
                // strProbka collects short codes for the log: "7" for distance, "t" for jam, then
                // digits naming the jam branch taken and flags such as the minimum or limit being
                // reached.
                strProbka = "7,";
                price = calcSegmentPrice(dist, tarifForKmNew);
                summProbka = 0.0;
            } else {
                //стоим в пробке
                strProbka = "t,";
                if (sampleTime == 0L) {
                    sampleTime = time;
                }
                // Time alone can satisfy the minimum: once timeSum plus this interval exceeds
                // app.minimalTime, minimalkaApplied becomes 1 and calcSegmentPrice stops granting
                // free metres.
                if (timeSum + interval > app.minimalTime && minimalkaApplied == 0) {
                    minimalkaApplied = 1;
                    strProbka = strProbka + "minimalkuOtrabotali=1,";
                }
                boolean distanceCounted = false;
                price = 0.0;
                summProbka = 0.0;
                // Until total time passes app.jamMinimalTime a slow segment is still priced by
                // distance.
                if (!(timeSum + interval > app.jamMinimalTime)) {
                    strProbka = strProbka + "5,";
                    price = calcSegmentPrice(dist, tarifForKmNew);
                    distanceCounted = true;
                } else if (app.mainActivity != null) {
                    if (app.isJamMode()) {
                        if (!limitReached) {
                            strProbka = strProbka + "1,";
                            // Charge per interval is hourRate / 3600 per second times interval /
                            // 1000 seconds: hourRate 360 and interval 10000 ms give 0.1 × 10 =
                            // 1.0. After limitReached app.hourRateAfterLimit is used instead.
                            summProbka = hourRate / 3600.0 * interval / 1000.0;
                        } else {
                            strProbka = strProbka + "2,";
                            double hourRateTemp = app.hourRateAfterLimit;
                            summProbka = hourRateTemp / 3600.0 * interval / 1000.0;
                        }
                        timeTotal = (long) (timeTotal + interval);
                    }
                } else {
                    if (!limitReached) {
                        strProbka = strProbka + "3,";
                        summProbka = hourRate / 3600.0 * interval / 1000.0;
                    } else {
                        strProbka = strProbka + "4,";
                        double hourRateTemp = app.hourRateAfterLimit;
                        summProbka = hourRateTemp / 3600.0 * interval / 1000.0;
                    }
                    timeTotal = (long) (timeTotal + interval);
                }
                // In mode 1 a jam segment is also charged by distance, unless distance was already
                // counted above.
                if (sampleAndDistanceMode == 1 && !distanceCounted) {
                    strProbka = strProbka + "6,";
                    price = calcSegmentPrice(dist, tarifForKmNew);
                }
            }
            // timeSum grows by the interval on every branch, jam or distance.
            timeSum = (long) (timeSum + interval);
            app.timeSum = timeSum;
            if (app.sendLostTime == 1 && app.tempJamTime != 0L) {
                //время без координат оплачиваем как пробку
                double prt = app.tempJamTime / 3.6E06 * hourRate;
                strProbka = strProbka + "ttp=" + String.valueOf(formatPrice(app.tempJamTime / 3.6E06, 3))
                        + ",priceS=" + String.valueOf(formatPrice(price, 3)) + ",priceT="
                        + String.valueOf(formatPrice(summProbka, 3)) + ",";
                // Lost time replaces the jam charge only when larger than this segment's money:
                // tempJamTime 120000 ms is 0.0333 h, × hourRate 360 gives 12, which replaces a jam
                // charge of 1.0 when price + 1.0 is below 12; the distance price stays. The stored
                // value is cleared afterwards so it is billed once.
                if (price + summProbka < prt) {
                    strProbka = strProbka + "prt=" + prt + ",";
                    timeTotal += app.tempJamTime;
                    summProbka = prt;
                }
                app.tempJamTime = 0L;
                app.saveData("tempTimeProbki", String.valueOf(app.tempJamTime), "tax_data");
            }
            distance += dist;
            if (app.cityMode == 2) {
                cityDistanceSum += dist;
                app.saveData("distanceSummMg", String.valueOf(cityDistanceSum), "tax_data");
            }
            lastPoint = str2 + "," + str1;
            app.priceDistance += price;
            app.priceDelta += 0.0;
            app.priceTime += summProbka;
            // Once accumulated jam money passes app.jamLimitSum, limitReached switches later jam
            // seconds to app.hourRateAfterLimit; only a new order clears it.
            if (app.priceTime > app.jamLimitSum && !limitReached) {
                limitReached = true;
                strProbka = strProbka + "limitSummProbkiOtrabotali=true,";
            }
            // app.currentPrice is jam money plus distance money at six digits; curPrice below
            // comes from app.getPrice instead.
            app.currentPrice = formatPrice(app.priceTime + app.priceDistance, 6);
            app.distanceSum = distance;
            lastTime = time;
            // A missing vehicle id is loaded from the "idbort" setting; "-1" marks a failed read
            // and "-2" a still-empty one, so the log field is never empty.
            if (app.getBortId().equals("")) {
                try {
                    app.setBortId(app.getSetting("idbort"));
                } catch (Exception e) {
                    app.setBortId("-1");
                    app.logError(e);
                }
            }
            if (app.getBortId().equals("")) {
                app.setBortId("-2");
            }
            double curPrice = formatPrice(app.getPrice(true, false), 3);
            // At detail level 0 a space-separated key=value dump of tariff and zone state, ending
            // with the strProbka codes, is added to the log line.
            String freeStr = app.detailLevel == 0
                    ? "mfree=" + String.valueOf(app.freeMeters) + " minimalkuOtrabotali="
                    + String.valueOf(minimalkaApplied) + " tarifForKm=" + String.valueOf(app.currentKmRate)
                    + " vgorode=" + String.valueOf(app.cityMode) + " tax_stat=" + app.taxStat
                    + " priceZonesDopAdres=" + app.zonesExtraPrice + " fix_price_route=" + app.fixPriceRoute
                    + " fix_price_podacha=" + app.fixPricePickup + " price_podacha=" + app.getPickupPrice()
                    + " price_route=" + app.routePrice + " id_start_zones=" + app.startZoneIds
                    + " id_cur_zones=" + app.currentZoneIds + " otl=" + strProbka + " "
                    : "";
            // Semicolon-separated fields in order: interval, dist, jam charge, distance charge,
            // total distance, distance money, total seconds, jam money, current price, driver
            // status, speed text, vehicle id, track tag, then details, track info and zone text.
            String log = String.valueOf(formatPrice(interval, 3)) + ";" + String.valueOf(formatPrice(dist, 3)) + ";"
                    + String.valueOf(formatPrice(summProbka, 3)) + ";" + String.valueOf(formatPrice(price, 3)) + ";"
                    + String.valueOf(formatPrice(distance, 3)) + ";"
                    + String.valueOf(formatPrice(app.priceDistance, 3)) + ";"
                    + String.valueOf(formatPrice(timeSum / 1000.0, 3)) + ";"
                    + String.valueOf(formatPrice(app.priceTime, 3)) + ";" + String.valueOf(curPrice) + ";"
                    + String.valueOf(app.driverStatus) + ";" + str3 + ";" + app.getBortId() + ";" + app.trackTag
                    + ";" + freeStr + app.getTrackInfo() + " " + zoneInfo;
            if (app.workScreen != null) {
                String price2 = String.valueOf(app.roundMoney(curPrice));
                app.workScreen.setFittedPriceText(price2);
            }
            // Online with a session the point goes out as a "trek:" command only when
            // app.sendTrack is set; offline it is stored with app.saveTrack. Online without
            // sendTrack it is neither sent nor stored.
            if (app.isConnected() && app.sessionKey.length() > 0) {
                if (app.sendTrack && lastPoint != null && lastPoint.trim().length() != 0) {
                    String currentDateTimeString = dateFormat.format(new Date());
                    String strTrek = "trek:" + getOrderId() + ";" + currentDateTimeString + ";" + lastPoint + ";" + log;
                    app.sendCommand(strTrek);
                }
            } else if (lastPoint != null && lastPoint.trim().length() != 0) {
                app.saveTrack(String.valueOf(getOrderId()), lastPoint, log);
            }
            // Saved after every point so a restart resumes with these totals.
            saveTaxometr();
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Builds a shorter track record of distance, seconds from mgt_diff, the first-point value and
     * vehicle id, then sends it as "trek:" when connected with sendTrack set and both coordinates
     * non-blank, or stores it via app.saveTrack when offline. Only android.net.ParseException is
     * caught here.
     */
    public void logTrackPoint(double dist, long mgt_diff, String str1, String str2, int mFirstTrackPointMillsi,
            String order) {
        try {
            String log = String.valueOf(formatPrice(dist, 3)) + ";" + String.valueOf(formatPrice(mgt_diff / 1000.0, 3))
                    + ";" + String.valueOf(mFirstTrackPointMillsi) + ";" + app.getBortId();
            if (app.isConnected()) {
                if (app.sendTrack && str1.trim().length() > 0 && str2.trim().length() > 0) {
                    String currentDateTimeString = dateFormat.format(new Date());
                    String str = "trek:" + order + ";" + currentDateTimeString + ";" + str1 + "," + str2 + ";" + log;
                    app.sendCommand(str);
                }
                return;
            }
            app.saveTrack(order, str1 + "," + str2, log);
        } catch (ParseException e) {
            app.logError(e);
        }
    }

    /**
     * Filters each location before billing. It tracks driver distance for status 2, returns unless
     * calcState is 1, blocks billing when automatic phone time is required but off, then measures
     * from the segment start to the new point. Without downtime, segments over 200 km/h, clock
     * jumps and GPS jitter are dropped before updateTrip; during downtime, moving farther than
     * app.downtimeMaxDistance ends it. lastLatitude and lastLongitude advance at the end unless an
     * early return happened.
     */
    public void processLocation(Location loc, boolean fromGoogle) {
        try {
            double speed = loc.getSpeed();
            String latText = Double.toString(app.round(loc.getLatitude(), 6));
            String lonText = Double.toString(app.round(loc.getLongitude(), 6));
            String speedText = Double.toString(app.round(speed, 2));
            double bearing = loc.getBearing();
            double latitude = loc.getLatitude();
            double longitude = loc.getLongitude();
            String str1 = latText.replace(",", ".");
            String str2 = lonText.replace(",", ".");
            String str3 = speedText.replace(",", ".");
            // For driver status 2 app.driveDistance grows only when the position changed and the
            // reported speed is non-zero; the first location just seeds the stored point.
            if (app.driverStatus == 2) {
                if ((int) dsLatitude == 0 && (int) dsLongitude == 0) {
                    app.log("if((((int)dslastLa)==0&&((int)dslastLo)==0))");
                    dsLatitude = latitude;
                    dsLongitude = longitude;
                    app.saveData("dslastLa", String.valueOf(dsLatitude), "tax_data");
                    app.saveData("dslastLo", String.valueOf(dsLongitude), "tax_data");
                } else {
                    double ds1 = app.distanceBetween(dsLatitude, latitude, dsLongitude, longitude);
                    if (ds1 != 0.0 && speed != 0.0) {
                        app.driveDistance += ds1;
                        String distanceText = String.valueOf(Math.round(app.driveDistance));
                        app.setPref("sumDP", distanceText);
                        dsLatitude = latitude;
                        dsLongitude = longitude;
                        app.saveData("dslastLa", String.valueOf(dsLatitude), "tax_data");
                        app.saveData("dslastLo", String.valueOf(dsLongitude), "tax_data");
                    }
                }
            }
            if (calcState != 1) {
                return;
            }
            //без автоматического времени телефона расчет блокируется
            if (!app.isAutoTimeEnabled() && app.timeCheckMode == 1) {
                if (!timeErrorShown) {
                    try {
                        final String errorShitf = app.getResString(R.string.calculation_of_the_taximeter_is_blocked);
                        final String messageShift = app.getResString(R.string.set_the_phone_settings_auto_detection_date_and_time);
                        Toast.makeText(this, errorShitf + " " + messageShift, Toast.LENGTH_SHORT).show();
                        app.log(errorShitf + " " + messageShift);
                        timeErrorShown = true;
                        app.showBlockNotice(app.getBlockNotice());
                        if (app.mainActivity != null) {
                            app.mainActivity._handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        app.showAlert(errorShitf, messageShift, app.mainActivity);
                                    } catch (Exception e) {
                                        app.logError(e);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        app.logError(e);
                    }
                }
                //если вдруг был простой то приостанавливаем его
                if (downtimeStart != 0L) {
                    // The downtime is closed as not counted, with the free mode from the
                    // "prostoi_t_free" parameter.
                    finishDowntime(false, app.getIntParam("prostoi_t_free"));
                }
                return;
            }
            // Reaching here means the time check passed, so the warning may show again on a later
            // failure.
            timeErrorShown = false;
            long time = System.currentTimeMillis();
            // For the first point after the start the interval is measured from startTime.
            if (lastTime == 0L) {
                lastTime = startTime;
            }
            long t2 = roundMillisDiff(lastTime, time);
            app.lastInterval = t2;
            // A previous location is needed; the very first one only records lastLatitude and
            // lastLongitude below.
            if (!((int) lastLatitude == 0 && (int) lastLongitude == 0)) {
                //сохраняем первые координаты
                if (savedLatitude == 0.0 && savedLongitude == 0.0) {
                    savedLatitude = lastLatitude;
                    savedLongitude = lastLongitude;
                    app.log("savelastLa:" + savedLatitude + "savelastLo:" + savedLongitude);
                }
                // Distance runs from the segment start, not from the previous location, so points
                // skipped earlier add up into this segment.
                double rawDist = app.distanceBetween(savedLatitude, latitude, savedLongitude, longitude);
                // A NaN or infinite distance returns before lastLatitude changes, discarding the
                // point entirely.
                if (Double.isNaN(rawDist) || Double.isInfinite(rawDist)) {
                    app.log("Double.isNaN(dist)||Double.isInfinite(dist)");
                    return;
                }
                double dist = 0.0;
                boolean mock;
                //расстояние есть, а скорость 0 - не считаем
                if (rawDist != 0.0 && speed == 0.0) {
                    // mock sets dist to 0 and tells updateTrip not to move the segment start, so
                    // the interval still passes through updateTrip with zero distance.
                    mock = true;
                } else {
                    dist = rawDist;
                    mock = false;
                }
                try {
                    long timestart = System.currentTimeMillis();
                    //если точка не размечена и начало заказа не более 40 сек назад добавляем новую точку
                    if (app.startZoneIds.equals("") && timestart - startTime < 40000L) {
                        app.addZonePoint(tariffId, loc);
                    }
                    // The extra point counts as done once the car is farther from it than the
                    // "dist_no_dop_adres" setting; the flag and stored point are then cleared.
                    if (app.calcExtraPoint && isExtraPointReached()) {
                        app.calcExtraPoint = false;
                        app.clearExtraPoint();
                        app.setPref("calcPriceTochka", "false");
                        app.log("\u0437\u0430\u0441\u0447\u0438\u0442\u0430\u043b\u0438 \u0434\u043e\u043f \u0442\u043e\u0447\u043a\u0443 lat="
                                + app.myLocation.latitude + " lon=" + app.myLocation.longitude);
                    }
                } catch (Exception e) {
                    app.logError(e);
                }
                double interval = t2;
                // Speed is derived from measured distance and interval, not loc.getSpeed(): 50 m
                // in 5000 ms is 10 m/s or 36 km/h. app.jamSpeed is in km/h, hence the division by
                // 3.6.
                double speedMS = dist / interval * 1000.0;
                double szoneSpeedMS = app.jamSpeed / 3.6;
                app.lastDistance = dist;
                if (downtimeStart == 0L) {
                    if (downtimeStart == 0L) {
                        double speedKmh = speedMS * 3.6;
                        // Speeds over 200 km/h are only logged; lastTime does not advance, so the
                        // next interval spans this point.
                        if (!(speedKmh > 200.0)) {
                            // A clock jump sets lastTime to now, so the jumped span is not billed.
                            if (!checkTimeJump(loc, fromGoogle, false)) {
                                pointCounter++;
                                //не считаем таксометр если дрожание GPS
                                if (app.jitterFilter == 1 && (dist < app.jitterDistance && t2 < app.jitterTime)) {
                                    // Returning here leaves lastTime and the segment start
                                    // unchanged, so the small movement is added to the next
                                    // accepted segment.
                                    return;
                                }
                                updateTrip(interval, dist, time, speedMS, latitude, longitude, szoneSpeedMS, bearing,
                                        str1, str2, str3, mock);
                            } else {
                                lastTime = time;
                                app.log("checkTime() return true");
                            }
                        } else {
                            app.log("\u0441\u043a\u043e\u0440\u043e\u0441\u0442\u044c " + speedKmh + ">200");
                        }
                    }
                } else if (dist > app.downtimeMaxDistance) {
                    finishDowntime(true, app.getIntParam("prostoi_t_free"));
                    if (app.workScreen != null) {
                        app.workScreen.active = false;
                    }
                    if (app.mainActivity != null) {
                        app.mainActivity._handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String attention = app.getResString(R.string.message);
                                    String youMoveMore = app.getResString(R.string.you_move_more);
                                    String downtimeIsStopped = app.getResString(R.string.downtime_calculation_is_stopped);
                                    String metrov = app.getResString(R.string.metrov);
                                    app.showAlert(attention, youMoveMore + " "
                                            + String.valueOf(app.formatDistance((double) app.downtimeMaxDistance)) + " "
                                            + metrov + " " + downtimeIsStopped, app.mainActivity);
                                } catch (Exception e) {
                                    app.logError(e);
                                }
                            }
                        });
                    }
                } else {
                    // Within the downtime radius only zones update, and lastTime advances so the
                    // standing time is not billed later as a trip interval.
                    app.processZones(latitude, longitude, tariffId, dist);
                    lastTime = time;
                }
            }
            lastLatitude = latitude;
            lastLongitude = longitude;
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Posts a long toast to the main activity's handler so it shows on the UI thread even when
     * called from timer threads; without a main activity nothing is shown.
     */
    public void showToast(final String message) {
        try {
            if (app.mainActivity != null) {
                app.mainActivity._handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(app, message, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            app.logError(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Loads a tariff from JSON, as initTaxometr does from an array. A different "id_order" first
     * clears the previous order; tariff fields are then read (a missing key is logged and reads as
     * 0 or "") and saved with saveTarifs. For a new order the totals are zeroed and calcState 1
     * begins with a fresh timer. Resending the same order's tariff only refreshes rates; free
     * metres, preorder shift and running totals stay.
     */
    public void initTaxometrJson(JSONObject object) {
        try {
            int newOrderId = getJsonInt("id_order", object);
            String id = getJsonString("id", object);
            app.saveTarifId(id);
            app.log("value15=" + newOrderId + " idorder=" + orderId + " new startcalcprice=" + calcState);
            // The previous order's trip, zone and drive-distance state is cleared before the new
            // tariff is read, since resetTaxometr2 runs initVar.
            if (newOrderId != orderId) {
                app.clearOrder();
                resetCalc();
                resetTaxometr2();
                clearDsCoords();
            }
            minimalPrice = getJsonDouble("minimalka", object);
            // Only the base rate goes through app.applyKmRateFactor in this path; intercity and
            // post-border rates are stored as read.
            kmRate = app.applyKmRateFactor(getJsonDouble("rub_km", object));
            hourRate = getJsonDouble("rub_chas", object);
            waitRate = getJsonDouble("rub_min_ogidaniya", object);
            pickupPrice = getJsonDouble("podacha", object);
            preorderPrice = getJsonDouble("predzakaz", object);
            discountPercent = getJsonDouble("skidka", object);
            app.jamSpeed = getJsonInt("taxometr_speed_probka", object);
            app.jamInterval = getJsonInt("taxometr_time_probka", object);
            int freeMeters = getJsonInt("m_minimalka", object);
            // The JSON carries seconds; minimal time, uptime, free waiting and jam minimal time
            // are kept in milliseconds.
            app.minimalTime = getJsonInt("time_minimalka", object) * 1000;
            app.discount2 = getJsonInt("skidka2", object);
            app.upTime = getJsonInt("time_up", object) * 1000;
            app.timeShiftFree = getJsonInt("besplatnoe_ogidanie", object) * 1000;
            String s1 = "6 timeShiftFree=" + app.timeShiftFree;
            app.setPref("timeShiftFree", String.valueOf(app.timeShiftFree));
            app.jamLimitSum = getJsonInt("max_nakrutka_za_probki", object);
            app.hourRateAfterLimit = getJsonInt("rub_chas_after_limit", object);
            double preorderShift = getJsonDouble("priceShiftPredz", object);
            app.markupPrice = getJsonDouble("priceNakrutka", object);
            app.smsPrice = getJsonDouble("zasms", object);
            app.penalty = getJsonDouble("neustoika", object);
            app.serviceName = getJsonString("slugba", object);
            app.jamMinimalTime = getJsonInt("time_minimalka_probka", object) * 1000;
            intercityKmRate = getJsonDouble("rub_km_mejgorod1", object);
            tariffBorderKm = getJsonDouble("granica_tarifa", object);
            rateAfterBorder = getJsonDouble("rub_km_posle_granici", object);
            sampleAndDistanceMode = getJsonInt("probeg_v_probkah", object);
            app.downtimePrice = getJsonDouble("cena_prostoya", object);
            app.fixPrice = getJsonDouble("fix_price", object);
            app.pointBRadius = getJsonInt("radius_ot_tochki_b", object);
            app.pointBX = getJsonInt("poinbx", object);
            app.pointBY = getJsonInt("poinby", object);
            app.setPref("uspel", getJsonString("uspel", object));
            app.fixPrice2 = getJsonInt("fix_price2", object);
            app.discountStart = getJsonDouble("start_skidki", object);
            app.discountSize = getJsonDouble("razmer_skidki", object);
            app.plusPrice = getJsonDouble("plus", object);
            app.optionFix = getJsonDouble("option_fix", object);
            app.optionPercent = getJsonDouble("option_proc", object);
            app.freePrice = getJsonDouble("bespl", object);
            app.bonus = getJsonDouble("bonus", object);
            app.tarifMinimal = minimalPrice;
            app.currentKmRate = kmRate;
            app.tarifHour = hourRate;
            app.tarifWait = waitRate;
            app.tarifPreorder = preorderPrice;
            app.tarifDiscount = discountPercent;
            app.tarifPickup = pickupPrice;
            app.surcharge = 0.0;
            app.kmTableJson = getJsonString("json_km_table", object);
            app.log("initTaxometrJSON():" + app.kmTableJson);
            String s2 = "initTaxometrJSON json_km_table:" + app.kmTableJson;
            saveTarifs();
            //новый заказ - начинаем расчет заново
            if (newOrderId != orderId) {
                app.routeTarif = getJsonBoolean("routetarif", object);
                app.saveData("routeTarif", String.valueOf(app.routeTarif), "tax_data");
                app.freeMeters = freeMeters;
                app.preorderShiftPrice = preorderShift;
                app.saveData("priceShiftPredz", String.valueOf(app.preorderShiftPrice), "tax_data");
                new OrderTariffLoader(app);
                tariffId = app.getSetting("id_tarifa");
                app.priceN = app.readDouble("price_n", "tax_data");
                limitReached = false;
                app.zonesStartPrice = 0.0;
                app.addZonePoint(tariffId, app.myLocation.location);
                if (kmRate == 0.0) {
                    app.sendCommand("05 log = tarifForKmNew = 0");
                }
                // calcState and orderId are set before the timer starts and state is saved, so a
                // restart restores an active calculation for this order.
                calcState = 1;
                orderId = newOrderId;
                app.taxometerOrderId = String.valueOf(newOrderId);
                startTime = System.currentTimeMillis();
                // resetCalc cancelled the old Timer, so a new one is needed before startCalcTimer
                // schedules on it.
                taxTimer = new Timer();
                startCalcTimer();
                app.priceDistance = 0.0;
                app.priceTime = 0.0;
                app.downtimePriceSum = 0.0;
                app.downtimeSum = 0;
                app.pricePN = 0.0;
                app.setPref("pricePN", "0");
                app.currentPrice = 0.0;
                distance = 0.0;
                app.distanceSum = 0.0;
                cityDistanceSum = 0.0;
                timeTotal = 0L;
                app.saveData("timeT", "0", "tax_data");
                app.saveData("distanceSummMg", String.valueOf(cityDistanceSum), "tax_data");
                app.elapsedTime = 0;
                // resetState recomputes app.shiftTime from any waiting started earlier; saveState
                // then writes the zeroed totals.
                resetState();
                saveState();
            }
            try {
                // The created object is discarded, so only its construction matters.
                new TaxometrOptions(app);
            } catch (Exception e) {
                app.logError(e);
            }
            try {
                // Runs on every tariff load; an empty setting keeps the previous list.
                String programs = app.getSetting("list_allowed_programs");
                if (programs.length() > 0) {
                    allowedPrograms = Arrays.asList(programs.split(","));
                }
            } catch (Exception e) {
                app.logError(e);
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Closes the running downtime and decides how much of downtimeElapsed joins the totals.
     * counted says whether it is billed; freeMode 0 requires each downtime alone to reach
     * app.downtimeMinSec, any other value compares app.downtimeSum plus this one. Below the
     * minimum nothing is added; uncounted but long enough adds the last published
     * app.downtimeCurrent and shows the not-counted message. Example: minimum 60 s, elapsed 45000,
     * app.downtimeSum 30000: mode 0 adds nothing, another mode reaches 75 s and, if counted, adds
     * 45000.
     */
    public void finishDowntime(boolean counted, int freeMode) {
        try {
            if (downtimeTask != null) {
                downtimeTask.cancel();
            }
            if (downtimeTimer != null) {
                downtimeTimer.cancel();
            }
            // Cleared first, so the downtime task stops counting and processLocation returns to
            // trip billing even if a later step fails.
            downtimeStart = 0L;
            String s;
            // A clock jump since the baseline discards the whole downtime; keepPrice true keeps
            // app.priceTime.
            if (!checkTimeJump(lastLocation, false, true)) {
                if (freeMode == 0) {
                    if (downtimeElapsed / 1000 < app.downtimeMinSec || !counted) {
                        if (downtimeElapsed / 1000 >= app.downtimeMinSec && !counted) {
                            downtimeTotal += app.downtimeCurrent;
                            app.downtimeSum += app.downtimeCurrent;
                            s = app.getResString(R.string.amount_is_not_counted);
                            app.log(s);
                            showToast(s);
                        }
                    } else {
                        downtimeTotal += downtimeElapsed;
                        app.downtimeSum = downtimeTotal;
                    }
                } else if ((app.downtimeSum + downtimeElapsed) / 1000 < app.downtimeMinSec || !counted) {
                    if ((app.downtimeSum + downtimeElapsed) / 1000 >= app.downtimeMinSec && !counted) {
                        downtimeTotal += app.downtimeCurrent;
                        app.downtimeSum += app.downtimeCurrent;
                        s = app.getResString(R.string.amount_is_not_counted);
                        app.log(s);
                        showToast(s);
                    }
                } else {
                    downtimeTotal += downtimeElapsed;
                    app.downtimeSum = downtimeTotal;
                }
            } else {
                s = app.getResString(R.string.amount_is_not_counted2);
                app.log(s);
                showToast(s);
            }
            // The counted downtime costs the tariff's downtime price per minute.
            app.downtimePriceSum = app.downtimeSum / 60000.0 * app.downtimePrice;
            downtimeElapsed = 0;
            // Saving needs a row id; without one the totals stay in memory until the next
            // saveTaxometr.
            if (rowId != -1L) {
                saveTaxometr();
            }
            if (app.workScreen != null && app.workScreen.dialog != null
                    && app.workScreen.dialog.isShowing()) {
                app.workScreen.dialog.dismiss();
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Array form of the tariff: indices 0 to 20 are required (a shorter array throws and the load
     * is only logged), 21 and up are optional and default through the parseArray helpers. Index 14
     * is the order id deciding whether a new order starts; 34 is not read and 38 is the route
     * flag. Otherwise it follows initTaxometrJson, except that intercity and post-border rates
     * also pass through app.applyKmRateFactor and no zone point is added at the start.
     */
    public void initTaxometr(String[] values) {
        try {
            //пустые значения тарифа считаем нулями
            for (int i = 7; i <= 20; i++) {
                if (values[i].length() == 0) {
                    values[i] = "0";
                }
            }
            int newOrderId = app.parseInt(values[14]);
            app.log("value15=" + newOrderId + " idorder=" + orderId + " new startcalcprice=" + calcState);
            if (newOrderId != orderId) {
                app.clearOrder();
                resetCalc();
                resetTaxometr2();
                clearDsCoords();
            }
            minimalPrice = app.parseDouble(values[0]);
            app.log("initTaxometr tarifMinim=" + minimalPrice + " arrStr2[0]=" + values[0]);
            kmRate = app.applyKmRateFactor(app.parseDouble(values[1]));
            hourRate = app.parseDouble(values[2]);
            waitRate = app.parseDouble(values[3]);
            pickupPrice = app.parseDouble(values[4]);
            preorderPrice = app.parseDouble(values[5]);
            discountPercent = app.parseDouble(values[6]);
            app.jamSpeed = app.parseInt(values[7]);
            app.jamInterval = app.parseInt(values[8]);
            int freeMeters = app.parseInt(values[9]);
            app.minimalTime = app.parseInt(values[10]) * 1000;
            app.discount2 = app.parseInt(values[11]);
            app.upTime = app.parseInt(values[12]) * 1000;
            app.timeShiftFree = app.parseInt(values[13]) * 1000;
            app.setPref("timeShiftFree", String.valueOf(app.timeShiftFree));
            String s = "5 timeShiftFree=" + app.timeShiftFree;
            app.jamLimitSum = app.parseInt(values[15]);
            app.hourRateAfterLimit = app.parseInt(values[16]);
            double preorderShift = app.parseDouble(values[17]);
            app.markupPrice = app.parseDouble(values[18]);
            app.smsPrice = app.parseDouble(values[19]);
            app.penalty = app.parseDouble(values[20]);
            OsmandApplication application;
            String serviceName;
            // Without index 21 the service name falls back to app.defaultService.
            if (values.length > 21) {
                application = app;
                serviceName = values[21];
            } else {
                application = app;
                serviceName = app.defaultService;
            }
            application.serviceName = serviceName;
            // Index 22 is in seconds and becomes milliseconds.
            app.jamMinimalTime = parseArrayInt(values, 22) * 1000;
            intercityKmRate = app.applyKmRateFactor(parseArrayDouble(values, 23));
            tariffBorderKm = parseArrayDouble(values, 24);
            rateAfterBorder = app.applyKmRateFactor(parseArrayDouble(values, 25));
            sampleAndDistanceMode = parseArrayInt(values, 26);
            app.downtimePrice = parseArrayDouble(values, 27);
            app.fixPrice = parseArrayDouble(values, 28);
            app.pointBRadius = parseArrayDouble(values, 29);
            app.pointBX = parseArrayDouble(values, 30);
            app.pointBY = parseArrayDouble(values, 31);
            OsmandApplication application1;
            String uspel;
            if (values.length > 32) {
                application1 = app;
                uspel = values[32];
            } else {
                application1 = app;
                uspel = "";
            }
            application1.setPref("uspel", uspel);
            app.fixPrice2 = parseArrayDouble(values, 33);
            app.discountStart = parseArrayDouble(values, 35);
            app.discountSize = parseArrayDouble(values, 36);
            app.plusPrice = parseArrayDouble(values, 37);
            app.optionFix = parseArrayDouble(values, 39);
            app.optionPercent = parseArrayDouble(values, 40);
            app.freePrice = parseArrayDouble(values, 41);
            app.bonus = parseArrayDouble(values, 42);
            app.roundPriceNumberTarif = parseArrayInt(values, 43);
            app.saveData("round_price_number_tarif", String.valueOf(app.roundPriceNumberTarif), "tax_data");
            app.tarifMinimal = minimalPrice;
            app.currentKmRate = kmRate;
            app.tarifHour = hourRate;
            app.tarifWait = waitRate;
            app.tarifPreorder = preorderPrice;
            app.tarifDiscount = discountPercent;
            app.tarifPickup = pickupPrice;
            app.surcharge = 0.0;
            saveTarifs();
            //новый заказ - начинаем расчет заново
            if (newOrderId != orderId) {
                app.routeTarif = parseArrayFlag(values, 38);
                app.saveData("routeTarif", String.valueOf(app.routeTarif), "tax_data");
                app.freeMeters = freeMeters;
                app.preorderShiftPrice = preorderShift;
                app.saveData("priceShiftPredz", String.valueOf(app.preorderShiftPrice), "tax_data");
                new OrderTariffLoader(app);
                tariffId = app.getSetting("id_tarifa");
                app.priceN = app.readDouble("price_n", "tax_data");
                limitReached = false;
                app.zonesStartPrice = 0.0;
                if (kmRate == 0.0) {
                    app.sendCommand("05 log = tarifForKmNew = 0");
                }
                calcState = 1;
                orderId = newOrderId;
                app.taxometerOrderId = String.valueOf(newOrderId);
                startTime = System.currentTimeMillis();
                taxTimer = new Timer();
                startCalcTimer();
                app.priceDistance = 0.0;
                app.priceTime = 0.0;
                app.downtimePriceSum = 0.0;
                app.downtimeSum = 0;
                app.pricePN = 0.0;
                app.setPref("pricePN", "0");
                app.currentPrice = 0.0;
                distance = 0.0;
                app.distanceSum = 0.0;
                cityDistanceSum = 0.0;
                timeTotal = 0L;
                app.saveData("timeT", "0", "tax_data");
                app.saveData("distanceSummMg", String.valueOf(cityDistanceSum), "tax_data");
                app.elapsedTime = 0;
                resetState();
                saveState();
            }
            try {
                new TaxometrOptions(app);
            } catch (Exception e) {
                app.logError(e);
            }
            try {
                String programs = app.getSetting("list_allowed_programs");
                if (programs.length() > 0) {
                    allowedPrograms = Arrays.asList(programs.split(","));
                }
            } catch (Exception e) {
                app.logError(e);
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Reports whether a location may be simulated. Test mode always answers false; above API 17
     * app.isMock decides; older systems read the "mock_location" secure setting, anything but "0"
     * meaning on. A read failure is logged and answers false. handleLocation only shows a toast;
     * the location is still used.
     */
    public boolean isMockLocation(Location location) {
        OsmandApplication application = app;
        boolean testMode = application.testMode;
        boolean mock = false;
        if (testMode) {
            return false;
        }
        if (application.apiLevel > 17) {
            mock = application.isMock(location);
        } else {
            try {
                mock = !Settings.Secure.getString(getApplicationContext().getContentResolver(), "mock_location")
                        .equals("0");
            } catch (Exception e) {
                app.logError(e);
            }
        }
        return mock;
    }

    /**
     * Detects a change of the phone clock by comparing the current location-minus-phone time
     * offset with the baseline from initDtime. Example: baseline -500 ms, now +119500 ms after the
     * clock was set back two minutes: difference 120000 > 60000, so the jump is logged,
     * app.priceTime is zeroed unless keepPrice, and true returned. Locations from the fallback
     * path (second argument true) are never checked.
     */
    public boolean checkTimeJump(Location location, boolean fromGoogle, boolean keepPrice) {
        if (fromGoogle) {
            return false;
        }
        try {
            if (timeOffset != 0L) {
                long offset = locationTimeOffset(location);
                long diff = Math.abs(timeOffset - offset);
                //время телефона сдвинули больше чем на минуту
                if (diff > 60000L) {
                    String s = app.getResString(R.string.changed_time_of);
                    String s1 = app.getResString(R.string.time_is_not_taken_into_calculation);
                    String message = s + " " + String.valueOf(diff) + " " + s1;
                    app.refreshStatus();
                    app.log(message + " getDtime=" + String.valueOf(offset) + " dtime=" + timeOffset);
                    if (!keepPrice) {
                        app.priceTime = 0.0;
                    }
                    // Clearing the baseline makes the next handleLocation record a new one through
                    // initDtime, so one jump is reported once.
                    timeOffset = 0L;
                    return true;
                }
            }
        } catch (Exception e) {
            app.logError(e);
        }
        return false;
    }

    /**
     * A missing or non-boolean key is logged and yields false.
     */
    public boolean getJsonBoolean(String key, JSONObject object) {
        boolean booleanValue;
        try {
            booleanValue = Boolean.valueOf(object.getBoolean(key));
        } catch (Exception e) {
            app.logError(e);
            booleanValue = false;
        }
        return booleanValue;
    }

    //таблица цены за км в зависимости от пройденного расстояния
    public double parseJsonKmTable(double dist) {
        try {
            List<double[]> list = new ArrayList<>();
            if (!app.kmTableJson.equals("") && !app.kmTableJson.equals("null")) {
                JSONObject object = new JSONObject(app.kmTableJson);
                Iterator<String> iterator = object.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    object.getString(key);
                    list.add(new double[]{Double.valueOf(key).doubleValue(),
                            Double.valueOf(object.getString(key)).doubleValue()});
                }
                for (int i = list.size() - 1; i >= 0; i--) {
                    double[] row = list.get(i);
                    if (dist > row[0]) {
                        String s = "parseJsonKmTable " + String.valueOf(row[1]);
                        if (app.optionPercent > 0.0) {
                            return row[1] * app.optionPercent;
                        }
                        return row[1];
                    }
                }
                String s = "parseJsonKmTable return -1 list.size" + list.size();
            }
            return -1.0;
        } catch (Exception e) {
            app.logError(e);
            return -1.0;
        }
    }

    /**
     * "" yields 0.0; a missing key or unparseable text is logged and also yields 0.0.
     */
    public double getJsonDouble(String key, JSONObject object) {
        double value = 0.0;
        try {
            String string = object.getString(key);
            if (!string.equals("")) {
                value = Double.valueOf(string);
            }
        } catch (Exception e) {
            app.logError(e);
        }
        return value;
    }

    /**
     * Integer division truncates before rounding: 2999 ms gives 2 seconds.
     */
    public int secondsBetween(long from, long to) {
        int round;
        try {
            round = Math.round((to - from) / 1000L);
        } catch (Exception e) {
            app.logError(e);
            round = 0;
        }
        return round;
    }

    /**
     * Location time minus phone time in milliseconds; positive when the phone clock is behind the
     * location's clock.
     */
    public long locationTimeOffset(Location location) {
        long offset;
        try {
            offset = location.getTime() - System.currentTimeMillis();
        } catch (ParseException e) {
            app.logError(e);
            offset = 0L;
        }
        return offset;
    }

    /**
     * The first tick fires after one second; each TickRunnable run posts itself again, so the loop
     * lasts until onDestroy removes it.
     */
    public void startTick() {
        tickRunnable = new TickRunnable();
        handler.postDelayed(tickRunnable, 1000L);
        tickCounter = 0;
    }

    /**
     * Entry point for every location, from the listener or the fallback in checkGpsStatus. Null is
     * ignored and a possible mock only raises a toast. The shared location, map and position are
     * updated first, then a zero latitude or longitude stops before billing. initDtime records the
     * clock offset before the timestamps are taken, and processLocation does the billing.
     */
    public void handleLocation(Location loc, boolean fromGoogle) {
        if (loc == null) {
            return;
        }
        try {
            if (isMockLocation(loc)) {
                String message = getResources().getString(R.string.mock_coord);
                app.showToast(message, "");
            }
            app.myLocation.updateLocation(loc);
            double x = loc.getLatitude();
            double y = loc.getLongitude();
            lastLocation = loc;
            // lastLocation and app.myLocation already hold this location even when it stops here.
            if (x == 0.0 || y == 0.0) {
                return;
            }
            try {
                if (app.mapView != null && !app.mapView.paused) {
                    app.mapView.moveTo(loc.getLatitude(), loc.getLongitude());
                }
                if (app.workScreen != null) {
                    boolean visible = !app.workScreen.paused;
                }
                app.updatePosition(x, y);
            } catch (Exception e) {
                app.logError(e);
            }
            initDtime(loc);
            // Both clocks are stamped: elapsedRealtime for signal-loss checks, wall-clock for the
            // lost-time report in the tick loop.
            lastLocationMillis = SystemClock.elapsedRealtime();
            lastCoordMillis = System.currentTimeMillis();
            String str1 = Double.toString(formatPrice(loc.getLatitude(), 6));
            String str2 = Double.toString(formatPrice(loc.getLongitude(), 6));
            String str3 = Double.toString(formatPrice(loc.getSpeed(), 2));
            Integer.toString((int) loc.getBearing());
            str1 = str1.replace(",", ".");
            String str = "xy=(" + str2.replace(",", ".") + "," + str1 + ");" + str3.replace(",", ".");
            processLocation(loc, fromGoogle);
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * True only when the element exists and equals "t" exactly; anything else, including "true",
     * is false.
     */
    public boolean parseArrayFlag(String[] values, int index) {
        boolean flag = false;
        try {
            if (values.length > index) {
                String s = values[index];
                if (s != null && s.equals("t")) {
                    flag = true;
                }
            }
        } catch (Exception e) {
            app.logError(e);
        }
        return flag;
    }

    /**
     * Integer.valueOf rejects decimals, so "12.5" is logged and read as 0, as is a missing key; ""
     * gives 0 without logging.
     */
    public int getJsonInt(String key, JSONObject object) {
        int value = 0;
        try {
            String string = object.getString(key);
            if (!string.equals("")) {
                value = Integer.valueOf(string);
            }
        } catch (Exception e) {
            app.logError(e);
        }
        return value;
    }

    /**
     * Same defaults as parseArrayDouble but with Integer.parseInt, so a decimal element becomes 0.
     */
    public int parseArrayInt(String[] values, int index) {
        int value = 0;
        try {
            if (values.length > index) {
                String s = values[index];
                if (s != null && !s.equals("")) {
                    value = Integer.parseInt(s);
                }
            }
        } catch (Exception e) {
            app.logError(e);
        }
        return value;
    }

    /**
     * Called every second by the downtime task while GPS is off. gpsEnabled is checked again on
     * the main thread, since it may be back on before the post runs; then an alert is shown and
     * the downtime closed uncounted, which cancels the downtime timer.
     */
    public void notifyGpsDisabled() {
        if (app.mainActivity == null) {
            return;
        }
        app.mainActivity._handler.post(new Runnable() {
            @Override
            public void run() {
                AdditionService service = AdditionService.this;
                if (!service.gpsEnabled) {
                    String s = service.app.getResString(R.string.attention);
                    String s1 = app.getResString(R.string.downtime_calculation_stopped_because_gps_disabled);
                    OsmandApplication application = app;
                    application.showAlert(s, s1, application.mainActivity);
                    app.log(s1);
                    int freetime = app.getIntParam("prostoi_t_free");
                    finishDowntime(false, freetime);
                }
            }
        });
    }

    /**
     * Records the location-to-phone clock offset once; it stays until checkTimeJump clears it. An
     * exact 0 becomes -1 because 0 means not recorded and would turn off checkTimeJump. The value
     * is stored as "dtime" and read back by restoreFromJson.
     */
    public void initDtime(Location loc) {
        try {
            if (timeOffset == 0L) {
                timeOffset = locationTimeOffset(loc);
                if (timeOffset == 0L) {
                    timeOffset = -1L;
                }
                app.setPref("dtime", String.valueOf(timeOffset));
                app.log("dtime=" + String.valueOf(timeOffset));
            }
        } catch (ParseException e) {
            app.logError(e);
        }
    }

    /**
     * Same defaults as getJsonInt, parsed with Long.valueOf.
     */
    public long getJsonLong(String key, JSONObject object) {
        long value = 0L;
        try {
            String string = object.getString(key);
            if (!string.equals("")) {
                value = Long.valueOf(string);
            }
        } catch (Exception e) {
            app.logError(e);
        }
        return value;
    }

    /**
     * Same pattern as notifyGpsDisabled for lost satellites: the main-thread runnable re-checks
     * satellitesOk, shows the timeout in seconds and ends the downtime uncounted.
     */
    public void notifySatellitesLost() {
        SidemenuSampleActivity activity = app.mainActivity;
        if (activity != null) {
            activity._handler.post(new Runnable() {
                @Override
                public void run() {
                    AdditionService service = AdditionService.this;
                    if (!service.satellitesOk) {
                        String s = service.app.getResString(R.string.attention);
                        String s1 = app.getResString(R.string.satellites_are_not_available_more);
                        String s2 = app.getResString(R.string.downtime_calculation_is_stopped);
                        String s3 = app.getResString(R.string.seconds);
                        String s4 = TextBuilder.concat(s1, " ").append(String.valueOf(satelliteTimeoutSec)).append(" ")
                                .append(s3).append(" ").append(s2).toString();
                        OsmandApplication application = app;
                        application.showAlert(s, s4, application.mainActivity);
                        app.log(s4);
                        int freetime = app.getIntParam("prostoi_t_free");
                        finishDowntime(false, freetime);
                    }
                }
            });
        }
    }

    /**
     * A missing key is logged and yields "".
     */
    public String getJsonString(String key, JSONObject object) {
        String string;
        try {
            string = object.getString(key);
        } catch (Exception e) {
            app.logError(e);
            string = "";
        }
        return string;
    }

    public boolean isExtraPointReached() {
        //если машина отъехала от доп точки дальше радиуса то возвращаем true
        double dist_no_dop_adres;
        try {
            dist_no_dop_adres = app.getDoubleSetting("dist_no_dop_adres");
        } catch (Exception e) {
            app.logError(e);
            dist_no_dop_adres = 0.0;
        }
        try {
            double tochka_lat;
            try {
                tochka_lat = app.getDoubleSetting("tochka_lat");
            } catch (Exception e) {
                app.logError(e);
                tochka_lat = 0.0;
            }
            double tochka_lon;
            try {
                tochka_lon = app.getDoubleSetting("tochka_lon");
            } catch (Exception e) {
                app.logError(e);
                tochka_lon = 0.0;
            }
            double distone = app.distanceBetween(tochka_lat, app.myLocation.latitude, tochka_lon,
                    app.myLocation.longitude);
            // A zero stored latitude means no extra point is set, so false is returned; missing
            // settings read as 0.
            if (tochka_lat == 0.0) {
                return false;
            }
            return distone > dist_no_dop_adres;
        } catch (Exception e) {
            app.logError(e);
        }
        return false;
    }

    public void saveState() {
        try {
            saveTaxometr();
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Called from location callbacks, the tick loop and timer threads, and synchronized. An
     * orderId of 0 or -1 falls back to the "id_order_tek" setting; if that is empty the number
     * itself is returned as text.
     */
    public synchronized String getOrderId() {
        String tekId = "";
        if (orderId == -1 || orderId == 0) {
            tekId = app.getSetting("id_order_tek");
            app.log("idorder=" + String.valueOf(orderId) + " id_order_tek=" + tekId);
        }
        if (orderId == -1 || orderId == 0) {
            if (!"".equals(tekId)) {
                return tekId;
            }
            app.log("id_order_tek=" + tekId);
        }
        return String.valueOf(orderId);
    }

    /**
     * Every fifth tick: counts satellites seen and those used in the current solution, shows both
     * on the main screen, and flags low signal when fewer than 3 are used while connected. With at
     * least 3 used but the driver's status text equal to the no-GPS label, the system's last
     * location is fed in through handleLocation with the fallback flag and its age is logged.
     * Without location permission the permission activity is opened.
     */
    public void checkGpsStatus() {
        try {
            if (app.hasPermission(app.mainActivity, "android.permission.ACCESS_FINE_LOCATION")) {
                gpsStatus = app.locationManager.getGpsStatus(null);
                Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
                int total = 0;
                int used = 0;
                if (satellites != null) {
                    Iterator<GpsSatellite> iterator = satellites.iterator();
                    while (iterator.hasNext()) {
                        GpsSatellite satellite = iterator.next();
                        total++;
                        if (satellite.usedInFix()) {
                            used++;
                        }
                    }
                }
                final String totalText = String.valueOf(total);
                final String usedText = String.valueOf(used);
                String noGps = app.getResString(R.string.key_no_gps).toLowerCase();
                if (app.mainActivity != null) {
                    app.mainActivity._handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                app.mainActivity.showSecondLine(totalText, usedText);
                            } catch (Exception e) {
                                app.logError(e);
                            }
                        }
                    });
                }
                // lowSignal is set here and not cleared by this method.
                if (used < 3 && app.isConnected() && !app.gpsState.lowSignal) {
                    app.gpsState.lowSignal = true;
                } else if (used >= 3 && app.currentStatus.toLowerCase().equals(noGps)) {
                    //спутники есть, а у водителя статус без gps - берем координаты у системы
                    Location location = app.getLastLocation();
                    String locationText = "null";
                    long age = -1L;
                    boolean fromMockProvider;
                    if (location != null) {
                        if (Build.VERSION.SDK_INT >= 18) {
                            fromMockProvider = location.isFromMockProvider();
                        } else {
                            fromMockProvider = false;
                        }
                        locationText = location.toString();
                        age = locationTimeOffset(location);
                        // Only a location from the gps provider is used; the fallback flag makes
                        // checkTimeJump skip it.
                        if (location.getProvider() != null && location.getProvider().equals("gps") && age < 300000L) {
                            app.myLocation.setLocation(location);
                            handleLocation(location, true);
                            app.log("\u043f\u043e\u0441\u0447\u0438\u0442\u0430\u043b\u0438 \u043f\u043e \u0441\u0442\u043e\u0440\u043e\u043d\u043d\u0438\u043c \u043f\u043e\u043a\u0430\u0437\u0430\u043d\u0438\u044f\u043c gps mock:"
                                    + fromMockProvider);
                        }
                    } else {
                        fromMockProvider = false;
                    }
                    app.log("\u0437\u0430\u0444\u0438\u043a\u0441\u0438\u0440\u043e\u0432\u0430\u043d\u043e " + usedText
                            + " \u0441\u043f\u0443\u0442\u043d\u0438\u043a\u043e\u0432, \u0441\u0442\u0430\u0442\u0443\u0441 \u0443 \u0432\u043e\u0434\u0438\u0442\u0435\u043b\u044f "
                            + app.currentStatus + " \u043f\u043e\u0441\u043b \u043a\u043e\u043e\u0440\u0434:" + locationText
                            + " mock:" + fromMockProvider
                            + " \u0441\u0432\u0435\u0436\u0435\u0441\u0442\u044c \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442"
                            + age);
                    long currentTimeMillis = System.currentTimeMillis();
                    int coordAge = secondsBetween(lastCoordMillis, currentTimeMillis);
                    if (lastCoordMillis == 0L) {
                        app.log("\u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442 \u043e\u0442 \u0442\u0430\u043a\u0441\u043e\u043c\u0435\u0442\u0440\u0430 \u043d\u0435\u0442");
                        coordAge = 0;
                    }
                    // Logged when the last coordinates are older than app.coordMaxAge seconds,
                    // with the excess in seconds.
                    if (coordAge > app.coordMaxAge && coordAge > app.coordMaxAge) {
                        int over = coordAge - app.coordMaxAge;
                        app.log("\u043f\u043e\u0441\u043b\u0435\u0434\u043d\u0438\u0435 \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442\u044b \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043d\u044b\u0435 \u043e\u0442 \u0442\u0430\u043a\u0441\u043e\u043c\u0435\u0442\u0440\u0430 \u0441\u0442\u0430\u0440\u0435\u0435 "
                                + app.coordMaxAge + " \u0441\u0435\u043a \u043d\u0430 " + String.valueOf(over));
                    }
                    OsmandApplication application;
                    String message;
                    if (app.myLocation != null) {
                        secondsBetween(app.myLocation.time, currentTimeMillis);
                        // Once a listener location has been received the method ends quietly; only
                        // its absence is logged.
                        if (app.myLocation.time != 0L) {
                            return;
                        }
                        application = app;
                        message = "\u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442 \u043e\u0442 \u0441\u043b\u0443\u0448\u0430\u0442\u0435\u043b\u044f \u043d\u0435\u0442";
                    } else {
                        application = app;
                        message = "app.mylmGPS==null";
                    }
                    application.log(message);
                }
            } else {
                app.context.startActivity(new Intent(app.context, CheckStoragePermissionsActivity.class));
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Returns true once GPS updates are requested. Missing permission opens the permission
     * activity and returns false; no "gps" provider returns false; a disabled provider only clears
     * gpsEnabled and updates are still requested, so locations flow once the user enables it.
     */
    public boolean startLocationUpdates() {
        try {
            if (!app.hasPermission(app.mainActivity, "android.permission.ACCESS_FINE_LOCATION")) {
                app.context.startActivity(new Intent(app.context, CheckStoragePermissionsActivity.class));
                getClass().getName();
                return false;
            }
            gpsListener = this;
            app.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            try { app.locationManager.addGpsStatusListener(this); } catch (Exception e) { app.logError(e); } // throws on API > 30; updates below must still be requested
            restoreDriverStatus();
            List<String> providers = app.locationManager.getProviders(false);
            boolean hasGps = false;
            for (int i = 0; i < providers.size(); i++) {
                if (providers.get(i).equals("gps")) {
                    hasGps = true;
                }
                getClass().getName();
                String provider = providers.get(i);
            }
            if (!app.locationManager.isProviderEnabled("gps")) {
                gpsEnabled = false;
            }
            if (!hasGps) {
                getClass().getName();
                return false;
            }
            // Updates every 1000 ms with no minimum distance, delivered to onLocationChanged.
            app.locationManager.requestLocationUpdates("gps", 1000L, 0.0F, gpsListener);
        } catch (Exception e) {
            app.logError(e);
            return false;
        }
        return true;
    }

    /**
     * Turns waiting into billable time: app.shiftTime is the waited milliseconds minus
     * app.timeShiftFree, e.g. 300000 waited with 180000 free gives 120000. With shiftStartTime 0
     * the previous shiftElapsed is reused.
     */
    public void resetState() {
        if (shiftStartTime != 0L) {
            long currentTimeMillis = System.currentTimeMillis();
            shiftElapsed = roundMillisDiff(shiftStartTime, currentTimeMillis);
        }
        OsmandApplication application = app;
        application.shiftTime = shiftElapsed - application.timeShiftFree;
    }

    /**
     * Zeroes the per-trip counters, positions and downtime fields and their stored keys, plus the
     * zone price and rate on app. calcState, orderId and the tariff rates are left as they are.
     */
    public void initVar() {
        distance = 0.0;
        startTime = 0L;
        lastTime = 0L;
        lastPoint = "";
        lastLatitude = 0.0;
        lastLongitude = 0.0;
        cityDistanceSum = 0.0;
        timeTotal = 0L;
        app.saveData("distanceSummMg", "0", "tax_data");
        OsmandApplication application = app;
        application.zonePriceSum = 0.0;
        application.zoneKmRate = 0.0;
        shiftStartTime = 0L;
        shiftElapsed = 0;
        savedLatitude = 0.0;
        savedLongitude = 0.0;
        timeSum = 0L;
        elapsedTime = 0;
        shiftOffset = 0;
        stopStartTime = 0L;
        pauseStartTime = 0L;
        savedDistance = 0.0;
        minimalkaApplied = 0;
        savedPauseStart = 0L;
        sampleTime = 0L;
        downtimeStart = 0L;
        downtimeTotal = 0;
        downtimeElapsed = 0;
        lastCoordMillis = 0L;
        application.saveData("mLastLocationMillis2", String.valueOf(lastCoordMillis), "tax_data");
        app.saveData("mLastLocationMillis", String.valueOf(lastLocationMillis), "tax_data");
        app.saveData("tempTimeProbki", "0", "tax_data");
        app.saveData("distanceSummMg", "0", "tax_data");
        app.saveData("timeT", "0", "tax_data");
        OsmandApplication application1 = app;
        application1.tempJamTime = 0L;
        application1.surcharge = 0.0;
        application1.log("initVar()");
    }

    /**
     * Rebuilds the calculation from the snapshot written by saveTaxometr, so key names must match
     * there. Elapsed times are recomputed from stored start times against the current clock, and
     * the downtime and calc timers restart on new Timer objects when their start times are
     * non-zero. The restores after the inner try run even if the snapshot is unreadable and
     * override some values: stored non-zero base and intercity rates replace those read, and
     * timeTotal comes from "timeT".
     */
    public void restoreFromJson() {
        try {
            long time = System.currentTimeMillis();
            String json_str = app.readString("jsonTaxometr", "jsonTaxometr");
            try {
                if (!json_str.equals("")) {
                    JSONObject jsonObject = new JSONObject(json_str);
                    rowId = getJsonLong("rowIdTaxometr", jsonObject);
                    startTime = getJsonLong("timestart", jsonObject);
                    shiftStartTime = getJsonLong("timestartShift", jsonObject);
                    lastTime = getJsonLong("told", jsonObject);
                    stopStartTime = getJsonLong("vremyaOstanovki", jsonObject);
                    pauseStartTime = getJsonLong("vremyaVipriga", jsonObject);
                    timeSum = getJsonLong("timeSumm", jsonObject);
                    downtimeStart = getJsonLong("timestartProstoi", jsonObject);
                    sampleTime = getJsonLong("timeSchitaemProbku", jsonObject);
                    app.shiftTime = getJsonInt("timesumShift", jsonObject);
                    app.jamInterval = getJsonInt("intervalProbki", jsonObject);
                    app.freeMeters = getJsonInt("mfree", jsonObject);
                    app.minimalTime = getJsonInt("timeMin", jsonObject);
                    app.discount2 = getJsonInt("skidka2", jsonObject);
                    app.upTime = getJsonInt("timeUp", jsonObject);
                    // "idorder" is written as the text from getOrderId; getJsonInt parses it back,
                    // giving 0 if it is not a whole number.
                    orderId = getJsonInt("idorder", jsonObject);
                    minimalkaApplied = getJsonInt("minimalkuOtrabotali", jsonObject);
                    app.jamLimitSum = getJsonInt("limitSummProbki", jsonObject);
                    app.downtimeSum = getJsonInt("timesumProstoi", jsonObject);
                    calcState = getJsonInt("startcalcprice", jsonObject);
                    distance = getJsonDouble("distanceSumm", jsonObject);
                    minimalPrice = getJsonDouble("tarifMinim", jsonObject);
                    kmRate = getJsonDouble("tarifForKm", jsonObject);
                    hourRate = getJsonDouble("tarifForHour", jsonObject);
                    waitRate = getJsonDouble("tarifMinWait", jsonObject);
                    pickupPrice = getJsonDouble("podacha", jsonObject);
                    preorderPrice = getJsonDouble("predzakaz", jsonObject);
                    discountPercent = getJsonDouble("skidka", jsonObject);
                    app.priceDistance = getJsonDouble("priceS", jsonObject);
                    app.priceTime = getJsonDouble("priceT", jsonObject);
                    app.currentPrice = getJsonDouble("curPrice", jsonObject);
                    app.jamSpeed = getJsonDouble("minspeed", jsonObject);
                    savedDistance = getJsonDouble("saveDistSum", jsonObject);
                    lastPoint = getJsonString("lastpoint", jsonObject);
                    timeTotal = getJsonInt("timesumShift", jsonObject);
                    app.distanceSum = distance;
                    shiftOffset = app.shiftTime;
                    downtimeTotal = app.downtimeSum;
                    if (startTime != 0L) {
                        elapsedTime = roundMillisDiff(startTime, time);
                        app.elapsedTime = elapsedTime;
                    }
                    // Splits "longitude,latitude" back into the two fields.
                    if (lastPoint != "") {
                        String[] str2 = lastPoint.split(",");
                        if (str2.length == 2) {
                            lastLatitude = app.parseDouble(str2[1]);
                            lastLongitude = app.parseDouble(str2[0]);
                        }
                    }
                    if (shiftStartTime != 0L) {
                        resetState();
                    }
                    if (downtimeStart != 0L) {
                        downtimeElapsed = roundMillisDiff(downtimeStart, time);
                        downtimeTimer = new Timer();
                        startDowntimeTimer();
                    }
                    if (startTime != 0L) {
                        taxTimer = new Timer();
                        startCalcTimer();
                    }
                    app.initTaxometr(minimalPrice, kmRate, hourRate, waitRate, pickupPrice, preorderPrice,
                            discountPercent, app.jamSpeed, app.jamInterval, app.freeMeters);
                    app.log("readRowTaxometr json tarifMinim=" + minimalPrice);
                }
            } catch (Exception e) {
                app.log("jsonTaxometr:" + json_str);
                app.logError(e);
            }
            restoreTarifForKm();
            restoreZoneTarifs();
            restoreTarifs();
            // The clock-offset baseline comes from the "dtime" setting written by initDtime, so a
            // non-zero baseline survives a restart and checkTimeJump keeps comparing against it.
            timeOffset = app.getLongSetting("dtime");
            app.pricePN = app.getDoubleSetting("pricePN");
            app.log("readRowTaxometr dtime=" + String.valueOf(timeOffset));
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Forgets the driver-distance point and total so the next status-2 location seeds a new start.
     */
    public void clearDsCoords() {
        app.removeSetting("tochka_gdu_lat");
        app.removeSetting("tochka_gdu_lon");
        app.removeKey("dslastLa", "tax_data");
        app.removeSetting("dslastLo");
        app.removeSetting("sumDP");
        dsLatitude = 0.0;
        dsLongitude = 0.0;
        app.driveDistance = 0.0;
    }

    /**
     * Clears stored per-order values: route and pickup prices, extra-point flags, the JSON
     * snapshot (so onCreate no longer restores it), all taxometer rows in the order repository,
     * and through initVar the in-memory counters. rowId -1 makes finishDowntime stop saving.
     */
    public void resetTaxometr2() {
        try {
            app.log("ads resetTaxometr()");
            app.removeSetting("sprashivat_pro_vstrechn");
            app.removeKey("najali_dop_adress", "tax_data");
            app.removeKey("price_route", "tax_data");
            app.removeKey("fix_price_route", "tax_data");
            app.removeKey("fix_price_podacha", "tax_data");
            app.removeSetting("tochka_gdu_lat");
            app.removeSetting("tochka_gdu_lon");
            app.removeKey("tmp_price_podacha", "tax_data");
            app.removeKey("tmp_price_route", "tax_data");
            app.removeKey("tmp_id_cur_zones", "tax_data");
            app.setPref("calcPriceTochka", "false");
            app.setPref("tochka_najata", "false");
            rowId = -1L;
            app.saveData("jsonTaxometr", "", "jsonTaxometr");
            initVar();
            if (!app.getOrderRepository().deleteAllTaxometr()) {
                app.log("deleteAllTaxometr()=false");
            }
            app.removeKey("priceZonesDopAdres", "tax_data");
            app.log("resetTaxometr()");
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Binding returns an empty stub of IAdditionService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new IAdditionService.Stub() {};
    }

    /**
     * app must be assigned first because every later step uses it. When app.shouldRun() holds,
     * location updates start, the service starts itself through ensureRunning if no main activity
     * exists, and a saved snapshot is restored; otherwise services are stopped. The tick loop
     * starts in both cases.
     */
    @Override
    public void onCreate() {
        try {
            super.onCreate();
            app = (OsmandApplication) getApplication();
            app.additionService = this;
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if (app.shouldRun()) {
                locationStarted = startLocationUpdates();
                if (app.mainActivity == null) {
                    ensureRunning();
                }
                app.log("AdditionService onCreate");
                if (!app.readString("jsonTaxometr", "jsonTaxometr").equals("")) {
                    restoreFromJson();
                    app.log("AdditionService onCreate jsonTaxometr readRowTaxometr");
                }
            } else {
                app.stopServices();
            }
            startTick();
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Unregisters the location and status listeners, stops the tick loop and cancels the calc and
     * downtime timers; the snapshot from saveTaxometr remains for the next onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        app.log("AdditionService:onDestroy");
        if (app.locationManager != null && gpsListener != null) {
            app.locationManager.removeUpdates(gpsListener);
            try {
                app.locationManager.removeGpsStatusListener(this);
            } catch (Exception e) {
                app.logError(e);
            }
        }
        handler.removeCallbacks(tickRunnable);
        if (taxTimer != null) {
            taxTimer.cancel();
        }
        if (downtimeTimer != null) {
            downtimeTimer.cancel();
        }
    }

    /**
     * Only the first-position event acts: it marks satellites and position available, notifies app
     * and resets maxShiftMinutes.
     */
    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                break;
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                satellitesOk = true;
                gpsFixed = true;
                app.onGpsFix();
                firstFixDone = true;
                maxShiftMinutes = 0;
                break;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        handleLocation(location, false);
    }

    /**
     * Records GPS off, refreshes status and tells the server "05:gps_disabled" when connected; a
     * running downtime is then closed by notifyGpsDisabled from the downtime task.
     */
    @Override
    public void onProviderDisabled(String provider) {
        if (provider.equals("gps")) {
            gpsEnabled = false;
            String str = "gpsenable =" + String.valueOf(gpsEnabled);
            app.refreshStatus();
            if (app.isConnected()) {
                app.sendCommand("05:gps_disabled");
            }
        }
    }

    /**
     * Records GPS on, tells the server when connected, and retries startLocationUpdates if the
     * first start failed.
     */
    @Override
    public void onProviderEnabled(String provider) {
        if (provider.equals("gps")) {
            gpsEnabled = true;
            if (app.isConnected()) {
                app.sendCommand("05:gps_enabled");
            }
            if (!locationStarted) {
                startLocationUpdates();
            }
            String str = "gpsenable =" + String.valueOf(gpsEnabled);
            app.refreshStatus();
        }
    }

    /**
     * Foreground status with a notification lowers the chance of the system killing the service
     * mid-trip; START_STICKY has the system recreate it after a kill, and onCreate then restores
     * the saved calculation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("AdditionService onStartCommand");
        Notification notification = app.buildNotification(app.getResString(R.string.background_service), 0);
        startForeground(app.notificationId, notification);
        return START_STICKY;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle b) {
        try {
            boolean sendStatus = false;
            switch (status) {
                case LocationProvider.AVAILABLE:
                    if (provider.equals("gps")) sendStatus = true;
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                    if (provider.equals("gps")) sendStatus = true;
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    if (provider.equals("gps")) sendStatus = true;
                    break;
            }
            if (sendStatus) {
                System.currentTimeMillis();
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Restores app.driverStatus from the "driver_status" parameter before GPS updates are
     * requested.
     */
    public void restoreDriverStatus() {
        try {
            app.driverStatus = app.getIntParam("driver_status");
            long told = app.getLongSetting("told2");
            double savelatlon = app.getDoubleSetting("savelastLa2");
            savelatlon = app.getDoubleSetting("savelastLo2");
            double distsumm = app.getDoubleSetting("distanceSumm2");
            long timesumm = app.getLongSetting("timeSumm2");
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Stored zero rates are not applied: when connected a "05 log=" command reports the zero with
     * a timestamp and the current field value is kept.
     */
    public void restoreTarifForKm() {
        try {
            double tarifForKmMg = app.readDouble("tarifForKmMg", "tax_data");
            if (tarifForKmMg == 0) {
                try {
                    String ds = (new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss")).format(new Date());
                    if (app.isConnected()) app.sendCommand("05 log=" + ds + " tarifForKmMgNew=" + 0);
                } catch (Exception e) {
                    app.logError(e);
                }
            } else {
                intercityKmRate = tarifForKmMg;
            }
            double tarifForKm = app.readDouble("tarifForKm", "tax_data");
            if (tarifForKm == 0) {
                try {
                    String ds = (new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss")).format(new Date());
                    if (app.isConnected()) app.sendCommand("05 log=" + ds + " tarifForKmNew=" + 0);
                } catch (Exception e) {
                    app.logError(e);
                }
            } else {
                kmRate = tarifForKm;
                app.currentKmRate = kmRate;
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    //восстанавливаем сохраненные данные тарифа
    public void restoreTarifs() {
        try {
            // Reads back the keys saveTarifs writes, plus trip counters and route, zone and pickup
            // values stored elsewhere, so a restart resumes with the same tariff.
            tariffBorderKm = app.readDouble("granicaSmeniTarifa", "tax_data");
            rateAfterBorder = app.readDouble("tarifForKmPosleGranici", "tax_data");
            sampleAndDistanceMode = app.readInt("odnovremenno_schitat_probki_i_rasstoyanie", "tax_data");
            app.preorderShiftPrice = app.readDouble("priceShiftPredz", "tax_data");
            app.markupPrice = app.readDouble("priceNakrutka", "tax_data");
            app.smsPrice = app.readDouble("zaSMS", "tax_data");
            app.pointBY = app.readDouble("poinBY", "tax_data");
            app.pointBX = app.readDouble("poinBX", "tax_data");
            // app.downtimePrice is written under "nakrutka_za_tochku" by saveTarifs and read from
            // the same key here.
            app.downtimePrice = app.readDouble("nakrutka_za_tochku", "tax_data");
            app.fixPrice = app.readDouble("fix_price", "tax_data");
            app.fixPrice2 = app.readDouble("fix_price2", "tax_data");
            app.penalty = app.readDouble("neustoika", "tax_data");
            app.serviceName = app.readString("slugba", "tax_data");
            app.pointBRadius = app.readDouble("radius_ot_tochki_B", "tax_data");
            app.jamMinimalTime = app.readInt("timeMin2", "tax_data");
            app.countMinimalOutOfCity = app.getIntParam("uchitivat_minimalku_za_gorodom");
            app.zonesExtraPrice = app.readDouble("priceZonesDopAdres", "tax_data");
            app.discountStart = app.readDouble("start_skidki", "tax_data");
            app.discountSize = app.readDouble("razmer_skidki", "tax_data");
            lastLocationMillis = app.readLong("mLastLocationMillis", "tax_data");
            lastCoordMillis = app.readLong("mLastLocationMillis2", "tax_data");
            app.tempJamTime = app.readLong("tempTimeProbki", "tax_data");
            cityDistanceSum = app.readDouble("distanceSummMg", "tax_data");
            timeTotal = app.readLong("timeT", "tax_data");
            app.startZoneIds = app.readString("id_start_zones", "tax_data");
            try {
                if (!app.getSetting("id_zone_patch").equals("")) {
                    app.zonePath = new JSONArray(app.getSetting("id_zone_patch"));
                }
            } catch (Exception e) {
                app.logError(e);
            }
            app.routePrice = app.readDouble("price_route", "tax_data");
            app.extraAddressPressed = app.readBoolean("najali_dop_adress", "tax_data");
            app.fixPriceRoute = app.readDouble("fix_price_route", "tax_data");
            app.priceN = app.readDouble("price_n", "tax_data");
            app.plusPrice = app.readDouble("plus", "tax_data");
            dsLatitude = app.readDouble("dslastLa", "tax_data");
            dsLongitude = app.readDouble("dslastLo", "tax_data");
            app.kmTableJson = app.readString("json_km_table", "tax_data");
            app.log("restoreTaxometr():" + app.kmTableJson);
            String s = "restoreTaxometr json_km_table:" + app.kmTableJson;
            app.calcExtraPoint = app.getBooleanSetting("calcPriceTochka");
            // The route table is parsed from the "tableRoutes" setting only when app holds none
            // yet.
            if (app.routeTable == null) {
                String routes = app.getSetting("tableRoutes");
                if (routes != null && !routes.equals("")) {
                    try {
                        if (app.routeTable == null) {
                            app.routeTable = new JSONObject(routes);
                            app.log("\u0412\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u043b\u0438 \u0442\u0430\u0431\u043b\u0438\u0446\u0443 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u043e\u0432 \u0438\u0437 \u043d\u0430\u0441\u0442\u0440\u043e\u0435\u043a");
                        }
                    } catch (Exception e) {
                        app.logError(e);
                    }
                }
            }
            app.optionFix = app.readDouble("option_fix", "tax_data");
            app.optionPercent = app.readDouble("option_proc", "tax_data");
            app.routeTarif = app.readBoolean("routeTarif", "tax_data");
            app.freePrice = app.readDouble("bespl", "tax_data");
            app.bonus = app.readDouble("bonus", "tax_data");
            try {
                app.goToPoints = new JSONArray(app.getSetting("goToPoints"));
            } catch (Exception e) {
                app.logError(e);
            }
            app.fixPricePickup = app.readDouble("fix_price_podacha", "tax_data");
            app.tmpPickupPrice = app.readDouble("tmp_price_podacha", "tax_data");
            app.tmpRoutePrice = app.readDouble("tmp_price_route", "tax_data");
            app.tmpZoneIds = app.readString("tmp_id_cur_zones", "tax_data");
            app.distToAddress = app.readBoolean("dist_do_adresa_true", "tax_data");
            app.roundPriceNumber = app.getIntParam("round_price_number");
            app.roundPriceNumberTarif = app.readInt("round_price_number_tarif", "tax_data");
        } catch (Exception e) {
            app.logError(e);
        }
    }

    //читаем сохраненные данные тарифа в зоне
    public void restoreZoneTarifs() {
        try {
            app.zonesStartPrice = app.readDouble("zonesStartTarif", "tax_data");
            app.zonesKmPrice = app.readDouble("priceZonesKm", "tax_data");
        } catch (Exception e) {
            app.logError(e);
        }
    }

    //сохраняем данные тарифа
    public void saveTarifs() {
        try {
            // Every value here is read back under the same key by restoreTarifs or
            // restoreTarifForKm; renaming one on one side loses it after a restart.
            app.saveData("tarifForKmMg", String.valueOf(intercityKmRate), "tax_data");
            app.saveData("tarifForKm", String.valueOf(kmRate), "tax_data");
            app.saveData("granicaSmeniTarifa", String.valueOf(tariffBorderKm), "tax_data");
            app.saveData("tarifForKmPosleGranici", String.valueOf(rateAfterBorder), "tax_data");
            app.saveData("odnovremenno_schitat_probki_i_rasstoyanie", String.valueOf(sampleAndDistanceMode), "tax_data");
            app.saveData("priceShiftPredz", String.valueOf(app.preorderShiftPrice), "tax_data");
            app.saveData("priceNakrutka", String.valueOf(app.markupPrice), "tax_data");
            app.saveData("zaSMS", String.valueOf(app.smsPrice), "tax_data");
            app.saveData("poinBY", String.valueOf(app.pointBY), "tax_data");
            app.saveData("poinBX", String.valueOf(app.pointBX), "tax_data");
            app.saveData("nakrutka_za_tochku", String.valueOf(app.downtimePrice), "tax_data");
            app.saveData("fix_price", String.valueOf(app.fixPrice), "tax_data");
            app.saveData("fix_price2", String.valueOf(app.fixPrice2), "tax_data");
            app.saveData("radius_ot_tochki_B", String.valueOf(app.pointBRadius), "tax_data");
            app.saveData("slugba", String.valueOf(app.serviceName), "tax_data");
            app.saveData("timeMin2", String.valueOf(app.jamMinimalTime), "tax_data");
            app.saveData("neustoika", String.valueOf(app.penalty), "tax_data");
            app.saveData("start_skidki", String.valueOf(app.discountStart), "tax_data");
            app.saveData("razmer_skidki", String.valueOf(app.discountSize), "tax_data");
            app.saveData("plus", String.valueOf(app.plusPrice), "tax_data");
            //опция фикс и процент при одновременно включенных
            app.saveData("option_fix", String.valueOf(app.optionFix), "tax_data");
            app.saveData("option_proc", String.valueOf(app.optionPercent), "tax_data");
            app.saveData("bespl", String.valueOf(app.freePrice), "tax_data");
            app.saveData("bonus", String.valueOf(app.bonus), "tax_data");
            app.saveData("json_km_table", String.valueOf(app.kmTableJson), "tax_data");
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Schedules on taxTimer, which must be a live Timer, so callers create one first. The task
     * runs at once and then every timerPeriod ms (10000 by default), refreshing elapsedTime and
     * status; a timerPeriod of 0 or less schedules nothing. The previous task is cancelled so only
     * one runs.
     */
    public void startCalcTimer() {
        try {
            if (taxTask != null) {
                taxTask.cancel();
            }
            if (timerPeriod > 0) {
                taxTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (startTime != 0) {
                            long time = System.currentTimeMillis();
                            elapsedTime = roundMillisDiff(startTime, time);
                            app.elapsedTime = elapsedTime;
                        }
                        app.refreshStatus();
                    }
                };
                taxTimer.schedule(taxTask, 0, timerPeriod);
            }
        } catch (ParseException e) {
            app.logError(e);
        }
    }

    /**
     * Needs a new downtimeTimer and a set downtimeStart. The downtime begins at the last counted
     * point; its dialog opens when satellites are available, otherwise the lost-satellite alert
     * ends it. The task then runs every second on the timer thread.
     */
    public void startDowntimeTimer() {
        try {
            //последняя точка заказа - начальная точка простоя
            if (lastPoint != "") {
                String[] str2 = lastPoint.split(",");
                if (str2.length == 2) {
                    lastLatitude = app.parseDouble(str2[1]);
                    lastLongitude = app.parseDouble(str2[0]);
                }
            }
            if (satellitesOk) {
                if (app.workScreen != null && (app.workScreen.dialog == null
                        || !app.workScreen.dialog.isShowing())) {
                    app.workScreen.showDowntimeDialog();
                }
            } else {
                notifySatellitesLost();
            }
            if (downtimeTask != null) {
                downtimeTask.cancel();
            }
            downtimeTask = new TimerTask() {
                @Override
                public void run() {
                    if (downtimeStart != 0) {
                        if (!gpsEnabled) {
                            notifyGpsDisabled();
                        }
                        long time = System.currentTimeMillis();
                        int stime = roundMillisDiff(downtimeStart, time);
                        // A new elapsed value is accepted only if it grew by less than 30000 ms
                        // since the last tick: 60000 then 62000 passes, while a clock moved ahead
                        // ten minutes restarts counting from now.
                        if (roundMillisDiff((long) downtimeElapsed, (long) stime) < 30000) {
                            downtimeElapsed = stime;
                            if (!downtimeShown) {
                                app.downtimeCurrent = downtimeElapsed;
                                saveTaxometr();
                            }
                        } else {
                            //скачок времени - начинаем отсчет заново
                            downtimeStart = time;
                            app.log("\u0432\u043e\u0434\u0438\u0442\u0435\u043b\u044c \u043f\u0435\u0440\u0435\u0432\u0435\u043b \u0432\u0440\u0435\u043c\u044f \u043f\u0440\u0438 \u0440\u0430\u0441\u0441\u0447\u0435\u0442\u0435 \u043f\u0440\u043e\u0441\u0442\u043e\u044f");
                        }
                    }
                    app.refreshStatus();
                }
            };
            downtimeTimer.schedule(downtimeTask, 0, 1000);
        } catch (ParseException e) {
            app.logError(e);
        }
    }

    /**
     * Posts to the work screen's UI handler, resetting the dialog title to the downtime caption
     * and the colours of the total and downtime texts.
     */
    public final void updateDowntimeTitle() {
        if (app.workScreen != null && app.workScreen.dialog != null
                && app.workScreen.dialog.isShowing()) {
            app.workScreen.handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String title = app.getResString(R.string.calculation_of_downtime);
                        app.workScreen.dialog.setTitle(title);
                        TextView view = (TextView) app.workScreen.dialog.findViewById(R.id.textSummProstoi);
                        ((TextView) app.workScreen.dialog.findViewById(R.id.textSummItogo))
                                .setTextColor(-16777216);
                        view.setTextColor(-16777216);
                    } catch (Exception e) {
                        app.logError(e);
                    }
                }
            });
        }
    }

    /**
     * When app reports the service not running, it prepares app, starts this service explicitly
     * and begins monitoring; otherwise it only clears the service flag.
     */
    public void ensureRunning() {
        try {
            boolean get = app.isServiceRunning(false);
            if (!get) {
                app.prepareService();
                Intent intent = new Intent(this, AdditionService.class);
                startService(intent);
                app.startMonitoring();
            } else if (get) {
                app.setServiceFlag(false);
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * A downtime already running is closed as counted before a new one starts at the current time
     * on a new Timer.
     */
    public void startDowntime() {
        try {
            finishDowntime(true, app.getIntParam("prostoi_t_free"));
            downtimeStart = System.currentTimeMillis();
            downtimeTimer = new Timer();
            startDowntimeTimer();
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Writes a JSON snapshot of trip, tariff and downtime counters under "jsonTaxometr", read back
     * by restoreFromJson with the same keys. Called after every billed point, each downtime second
     * while the signal is present, and on state changes; writes over 1000 ms are logged.
     */
    public void saveTaxometr() {
        try {
            long time = System.currentTimeMillis();
            JSONObject object = new JSONObject();
            String s = "rowIdTaxometr:" + rowId;
            object.put("rowIdTaxometr", rowId);
            object.put("distanceSumm", distance);
            object.put("timestart", startTime);
            object.put("lastpoint", lastPoint);
            object.put("tarifMinim", minimalPrice);
            object.put("tarifForKm", kmRate);
            object.put("tarifForHour", hourRate);
            object.put("tarifMinWait", waitRate);
            object.put("podacha", pickupPrice);
            object.put("predzakaz", preorderPrice);
            object.put("skidka", discountPercent);
            object.put("timesumShift", app.shiftTime);
            object.put("timestartShift", shiftStartTime);
            object.put("startcalcprice", calcState);
            object.put("priceS", app.priceDistance);
            object.put("priceT", app.priceTime);
            object.put("curPrice", app.currentPrice);
            object.put("told", lastTime);
            object.put("minspeed", app.jamSpeed);
            object.put("intervalProbki", app.jamInterval);
            object.put("vremyaOstanovki", stopStartTime);
            object.put("saveDistSum", savedDistance);
            object.put("mfree", app.freeMeters);
            object.put("timeMin", app.minimalTime);
            object.put("skidka2", app.discount2);
            object.put("timeUp", app.upTime);
            object.put("idorder", getOrderId());
            object.put("vremyaVipriga", pauseStartTime);
            object.put("minimalkuOtrabotali", minimalkaApplied);
            object.put("timeSumm", timeSum);
            object.put("limitSummProbki", app.jamLimitSum);
            object.put("timesumProstoi", app.downtimeSum);
            object.put("timestartProstoi", downtimeStart);
            object.put("timeSchitaemProbku", sampleTime);
            object.put("timesumProstoiItog", downtimeTotal);
            object.put("timeT", timeTotal);
            app.saveData("jsonTaxometr", object.toString(), "jsonTaxometr");
            long time2 = System.currentTimeMillis();
            PrintStream out = System.out;
            long elapsed = time2 - time;
            out.println("updateTaxometr()=false json time=" + String.valueOf(elapsed));
            if (elapsed > 1000L) {
                app.log("\u043c\u0435\u0434\u043b\u0435\u043d\u043d\u0430\u044f \u0441\u043a\u043e\u0440\u043e\u0441\u0442\u044c \u0437\u0430\u043f\u0438\u0441\u0438 \u0432 json. "
                        + String.valueOf(elapsed) + " \u043c\u0441");
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Main-thread loop run once a second. Every fifth run it restarts location updates if needed,
     * checks GPS status and state, refreshes the shown price and, every 30 s, the SOS vibration.
     * Every eighth run during an online calculation with lost-time reporting on, it reports time
     * without coordinates. During a calculation with app blocking on, a foreground app not in the
     * allowed list brings the main activity back.
     */
    public class TickRunnable implements Runnable {

        @Override
        public void run() {
            try {
                if (loopCounter >= 5) {
                    if (!locationStarted) locationStarted = startLocationUpdates();
                    checkGpsStatus();
                    updateState();
                    if (app.workScreen != null && calcState == 1 && app.sessionKey.length() > 0) {
                        // A trailing ".00" or ".0" is dropped: "150.0" shows as "150".
                        String price = String.valueOf(app.roundMoney(app.getPrice(true, false)));
                        if (price.endsWith(".00") || price.endsWith(".0"))
                            price = price.replace(".00", "").replace(".0", "");
                        if (app.workScreen != null)
                            app.workScreen.setFittedPriceText(price);
                    }

                    long time = System.currentTimeMillis();
                    if (sosTimer == 0) sosTimer = time;
                    if ((time - sosTimer) >= 30000) {
                        //каждые 30 секунд проверяем показывать ли уведомление нажатой кнопки sos
                        String cmd = app.getSetting("sosCommand");
                        // Vibrates 300 ms when the setting asks for it and the stored SOS command
                        // is "stop_sos".
                        if (app.getIntParam("vibrate_when_sos_pressed") == 1 && cmd.equals("stop_sos")
                                && app.vibrator != null) {
                            // Вибрируем в течении 300 милисекунд
                            app.vibrator.vibrate(300L);
                        }
                        sosTimer = time;
                    }

                    loopCounter = 0;
                }
                loopCounter++;

                if (app.sendLostTime == 1 && calcState == 1 && app.sessionKey.length() > 0) {//отправка на убт данных
                    // tickCounter is 0 only on the first run; after each report it restarts at 1,
                    // so reports follow every eighth run.
                    if (tickCounter == 0 || tickCounter >= 8) {
                        try {
                            long timenow = System.currentTimeMillis();
                            if (lastCoordMillis == 0)//если это первая отправка значит берем координаты прошлого таксометра
                            {
                                Location loc = app.getLastLocation();
                                if (loc.getTime() > startTime)
                                    lastCoordMillis = loc.getTime();
                                else
                                    lastCoordMillis = startTime;
                            }
                            if ((timenow - lastCoordMillis) > 10000)//последние координаты получались слишком давно
                            {
                                // Lost time starts no earlier than app.jamMinimalTime after the
                                // start: start 0, jamMinimalTime 60000, last location at 30000,
                                // now 100000 give 100000 - 60000 = 40000 ms; with the last
                                // location at 70000 it is 30000 ms.
                                if ((timenow - startTime) > app.jamMinimalTime) {
                                    if ((startTime + app.jamMinimalTime) - lastCoordMillis < 0)
                                        app.tempJamTime = timenow - lastCoordMillis;
                                    else
                                        app.tempJamTime = timenow - (startTime + app.jamMinimalTime);
                                    try {
                                        Location loc = app.getLastLocation();
                                        if (loc != null) {
                                            double x = loc.getLatitude();
                                            String str = String.valueOf(loc.getLongitude()) + "," + String.valueOf(x);
                                            String toUBT = String.valueOf(Math.round(app.priceTime));
                                            // The "00;" report carries "(longitude,latitude)", two
                                            // zeros, order id, price, rounded jam money, distance,
                                            // distance money and downtime money, then a location
                                            // description. Without a location it is only logged.
                                            String str2 = "00;(" + str + ");0;0;" + getOrderId() + ";" + String.valueOf(app.getPrice(false, false)) + ";" + toUBT + ";" + Math.round(app.distanceSum) + ";" + Math.round(app.priceDistance) + ";" + Math.round(app.downtimePriceSum) + ";" + app.myLocation.describe(loc, -1.0);
                                            app.sendCommand(str2);
                                        } else {
                                            String str = String.valueOf(0) + "," + String.valueOf(0);
                                            String toUBT = String.valueOf(Math.round(app.priceTime));
                                            String str2 = "00;(" + str + ");0;0;" + getOrderId() + ";" + String.valueOf(app.getPrice(false, false)) + ";" + toUBT + ";" + Math.round(app.distanceSum) + ";" + Math.round(app.priceDistance) + ";" + Math.round(app.downtimePriceSum) + ";" + app.myLocation.describe(loc, -1.0);
                                            app.log(str2);
                                        }
                                    } catch (Exception e) {
                                        app.logError(e);
                                    }
                                    try {
                                        // tempJamTime is stored so updateTrip can bill it on the
                                        // next counted point, even after a restart.
                                        app.saveData("mLastLocationMillis2", String.valueOf(lastCoordMillis), "tax_data");
                                        app.saveData("mLastLocationMillis", String.valueOf(lastLocationMillis), "tax_data");
                                        app.saveData("tempTimeProbki", String.valueOf(app.tempJamTime), "tax_data");
                                    } catch (Exception e) {
                                        app.logError(e);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            app.logError(ex);
                        }
                        tickCounter = 0;
                    }
                    tickCounter++;
                }
                if (calcState == 1 && app.blockApps == 1 && app.sessionKey.length() > 0 && !app.testMode) {
                    try {
                        String packageName = app.getForegroundPackage();
                        if (!packageName.equals(getPackageName())) {
                            boolean blockPackage = true;
                            // Substring match: an allowed entry found anywhere in the package name
                            // unblocks it.
                            for (int i = 0; i < allowedPrograms.size(); i++) {
                                if (packageName.contains(allowedPrograms.get(i))) {
                                    //если программа есть в списке разрешенных то не блокируем
                                    blockPackage = false;
                                }
                            }
                            if (blockPackage && !packageName.equals("")) {
                                // Brings SidemenuSampleActivity to the front; this repeats each
                                // second while the other app stays in front.
                                app.openActivity(SidemenuSampleActivity.class);
                                app.log("\u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u043d \u043f\u0430\u043a\u0435\u0442:" + packageName);
                            }
                        }
                    } catch (Exception e) {
                        app.logError(e);
                    }
                }

                handler.postDelayed(this, 1000);
            } catch (Exception ex) {
                app.logError(ex);
            }
        }
    }

    /**
     * Client picked up ("klient v mashine na 1 tochke"): the waiting at the pickup stops with its
     * time kept in app.shiftTime, and the fare calculation of the trip starts from now.
     */
    public void startTrip() {
        // resetState runs before shiftStartTime is cleared so app.shiftTime keeps the full waiting
        // time.
        resetState();
        shiftStartTime = 0L;
        calcState = 1;
        startTime = System.currentTimeMillis();
        // The old Timer is cancelled and replaced, since a cancelled Timer cannot schedule again.
        if (taxTimer != null) {
            taxTimer.cancel();
        }
        taxTimer = new Timer();
        startCalcTimer();
        saveState();
    }

    /**
     * Arrival at the pickup ("tochka gdu"): the waiting time is counted from now; resetState gives
     * app.shiftTime, negative during the free wait.
     */
    public void startWaiting() {
        shiftStartTime = System.currentTimeMillis();
        // Right after the start is set, shiftElapsed is about 0, so app.shiftTime starts at minus
        // app.timeShiftFree, e.g. -180000 for three free minutes.
        resetState();
        saveState();
    }
}
