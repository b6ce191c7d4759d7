/*
 * Renders AnalogFaceService's engine under Robolectric as the watch host would, drawing into a
 * BitmapSurfaceHolder, and checks the drawn pixels against colours sampled from the app's drawable
 * and colour resources. showFace runs the host's creation sequence. Each test then changes ambient
 * mode, visibility or insets, sends battery or time-zone broadcasts, or puts data items through a
 * second GoogleApiClient acting as the phone. It then idles or advances the main looper so posted
 * callbacks and frames run. Hands are found by sampling circles around the centre and comparing
 * with angles computed from the current time, gadgets by scanning a box for a colour, and redraws
 * by the holder's frame count.
 */
package com.caldevo.smart.watch.sync.software;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.WindowInsets;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Native graphics mode makes Canvas calls really draw into the bitmap so pixels can be read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-xhdpi")
public class AnalogFaceServiceTest {
    /**
     * 227dp at xhdpi (2 pixels per dp) is 454 pixels, so the holder's bitmap matches the
     * configured screen.
     */
    private static final int SIZE = 454;
    private static final String CONFIG = "/analog_watch_face_config";

    private AnalogFaceService service;
    private BitmapSurfaceHolder holder;
    private GoogleApiClient phone;

    @Before
    public void setUp() {
        service = Robolectric.setupService(AnalogFaceService.class);
        holder = new BitmapSurfaceHolder(SIZE);
        phone = new GoogleApiClient.Builder(service).addApi(Wearable.API).build();
        // The GoogleApiClient stub posts onConnected to the main looper, so this client is
        // connected only after the first idle.
        phone.connect();
    }

    /** Does the watch system's part: a round screen, made visible. */
    private CanvasWatchFaceService.Engine showFace() {
        // The order mirrors the host: create with the surface, size it, apply round insets and
        // empty properties, then show; the final idle runs what the engine posted so tests read a
        // drawn frame.
        CanvasWatchFaceService.Engine engine = service.onCreateEngine();
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, SIZE, SIZE);
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(true).build());
        engine.onPropertiesChanged(new Bundle());
        engine.onVisibilityChanged(true);
        idle();
        return engine;
    }

    private static void idle() {
        // Runs every task already due on the paused main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitMillis(long millis) {
        // Moves the looper's clock forward, running delayed tasks as they fall due; timed redraws
        // fire only through this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Does the phone's part: puts theme numbers, given as pairs of key string id and theme. */
    private void put(String path, int... keysAndThemes) {
        PutDataMapRequest request = PutDataMapRequest.create(path);
        // keysAndThemes must have even length: index i is a key's string id and i + 1 its theme
        // number.
        for (int i = 0; i < keysAndThemes.length; i += 2) {
            request.getDataMap().putInt(service.getString(keysAndThemes[i]), keysAndThemes[i + 1]);
        }
        Wearable.DataApi.putDataItem(phone, request.asPutDataRequest());
        idle();
    }

    /** The colour of an image's point, given as fractions of its size. */
    private int art(int drawable, double x, double y) {
        Bitmap image = BitmapFactory.decodeResource(service.getResources(), drawable);
        // Fractions make the sample independent of the image's scaled size: (0.5, 0.5) on a 100 by
        // 100 image reads pixel (50, 50).
        return image.getPixel((int) (x * image.getWidth()), (int) (y * image.getHeight()));
    }

    private int at(double x, double y) {
        // (0.5, 0.5) is pixel (227, 227), the face centre; a fraction of 1.0 would be pixel 454,
        // outside the bitmap.
        return holder.bitmap.getPixel((int) (x * SIZE), (int) (y * SIZE));
    }

    private static boolean near(int color, int other) {
        // Each colour channel may differ by up to 15 to absorb scaling and antialiasing; alpha is
        // not compared.
        return Math.abs(Color.red(color) - Color.red(other)) < 16
                && Math.abs(Color.green(color) - Color.green(other)) < 16
                && Math.abs(Color.blue(color) - Color.blue(other)) < 16;
    }

    /** Whether the gadget at the given top, a quarter of the face across, shows the colour. */
    private boolean gadgetShows(double top, int color) {
        // Steps one pixel at a time over the middle quarter across (0.375 to 0.625) and a quarter
        // down from top, returning at the first match.
        for (double x = 0.375; x < 0.625; x += 1.0 / SIZE) {
            for (double y = top; y < top + 0.25; y += 1.0 / SIZE) {
                if (near(at(x, y), color)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Hour, minute and second hand angles, clockwise from 12, of the time now in the default zone. */
    private static double[] handAngles() {
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);
        // Calendar.HOUR runs 0 to 11. At 3:20:30 this gives hour 3*30 + 20/2 = 100, minute 20*6 +
        // 30/10 = 123 and second 180 degrees.
        return new double[] {now.get(Calendar.HOUR) * 30 + minute / 2.0, minute * 6 + second / 10.0, second * 6};
    }

    /** Angles at which the circle of this radius, a fraction of the face, crosses the colour. */
    private List<Double> anglesOf(int color, double radius) {
        List<Double> angles = new ArrayList<>();
        // 720 samples, one per half degree. Screen y grows downward, so subtracting the cosine
        // puts 0 degrees at 12 o'clock and 90 at 3 o'clock: with radius 0.44, 90 degrees reads
        // (0.94, 0.5).
        for (double angle = 0; angle < 360; angle += 0.5) {
            double radians = Math.toRadians(angle);
            if (near(at(0.5 + radius * Math.sin(radians), 0.5 - radius * Math.cos(radians)), color)) {
                angles.add(angle);
            }
        }
        return angles;
    }

    /** Asserts that a hand of the colour crosses the circle, within the tolerance of the angle. */
    private void assertHandAt(int color, double radius, double expected, double tolerance) {
        List<Double> angles = anglesOf(color, radius);
        assertFalse("no hand of that colour", angles.isEmpty());
        // Every matching sample must lie near the expected angle, so any other mark of that colour
        // on the circle fails the test.
        for (double angle : angles) {
            // Folding both ways handles wrap-around: expected 355 and found 2 give 353, then
            // min(353, 7) = 7.
            double off = Math.abs(angle - expected) % 360;
            assertTrue("hand at " + angle + ", expected " + expected, Math.min(off, 360 - off) < tolerance);
        }
    }

    /**
     * Each reference colour is read at a fixed point of the hand image; the drawn hand is expected
     * to contain it.
     */
    private int hourHand() {
        return art(R.drawable.hour_1, 0.5, 0.4);
    }

    private int minuteHand() {
        return art(R.drawable.min_1, 0.5, 0.3);
    }

    private int secondHand() {
        return art(R.drawable.sec_1, 0.5, 0.2);
    }

    @Test
    public void interactiveFaceShowsTheTimeDateAndBattery() {
        CanvasWatchFaceService.Engine engine = showFace();
        double[] expected = handAngles();

        // (0.829, 0.171) lies 45 degrees clockwise from 12 and about 0.465 of the face from the
        // centre (0.329 across and up).
        assertTrue(near(at(0.02, 0.02), art(R.drawable.watch_bg_1, 0.5, 0.5)));
        assertTrue(near(at(0.829, 0.171), art(R.drawable.ticks_c1, 0.5, 0.04)));
        // A hand of fixed width spans more degrees near the centre, hence 21 degrees of tolerance
        // at radius 0.15 but 8 at 0.44.
        assertHandAt(hourHand(), 0.15, expected[0], 21);
        assertHandAt(minuteHand(), 0.34, expected[1], 10);
        assertHandAt(secondHand(), 0.44, expected[2], 8);
        // The lower box (0.625 to 0.875 down) is expected to hold the date text, the upper box
        // (0.125 to 0.375) the battery text.
        assertTrue(gadgetShows(0.625, service.getColor(R.color.date_text_color_1)));
        assertTrue(gadgetShows(0.125, service.getColor(R.color.batt_text_color_1)));

        // After square insets the corner is expected to show the square tick image and the
        // 45-degree point only background; 250 ms allows for the redraw.
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(false).build());
        waitMillis(250);
        assertTrue(near(at(0.02, 0.02), art(R.drawable.ticks_s1, 0.02, 0.02)));
        assertTrue(near(at(0.829, 0.171), art(R.drawable.watch_bg_1, 0.5, 0.5)));
    }

    @Test
    public void ambientFaceHasNoSecondHandAndRedrawsOnTimeTick() {
        CanvasWatchFaceService.Engine engine = showFace();
        engine.onAmbientModeChanged(true);
        idle();

        assertTrue(near(at(0.02, 0.02), art(R.drawable.watch_bg_ambient, 0.5, 0.5)));
        assertHandAt(art(R.drawable.hour_1_ambient, 0.5, 0.4), 0.15, handAngles()[0], 21);
        // In ambient mode the second hand's colour must appear nowhere on its circle.
        assertTrue(anglesOf(secondHand(), 0.44).isEmpty());
        assertTrue(gadgetShows(0.625, service.getColor(R.color.date_text_color_ambient)));

        int frames = holder.frames;
        engine.onTimeTick();
        idle();
        assertEquals(frames + 1, holder.frames);

        engine.onAmbientModeChanged(false);
        idle();
        assertTrue(near(at(0.02, 0.02), art(R.drawable.watch_bg_1, 0.5, 0.5)));
        assertHandAt(secondHand(), 0.44, handAngles()[2], 8);
    }

    @Test
    public void secondTickRedrawsOnlyWhileVisibleAndInteractive() {
        CanvasWatchFaceService.Engine engine = showFace();
        int frames = holder.frames;
        waitMillis(1000);
        // Four frames per second are expected while visible and interactive; hidden or ambient,
        // none.
        assertEquals(frames + 4, holder.frames);

        engine.onVisibilityChanged(false);
        frames = holder.frames;
        waitMillis(1000);
        assertEquals(frames, holder.frames);

        engine.onVisibilityChanged(true);
        idle();
        frames = holder.frames;
        waitMillis(1000);
        assertEquals(frames + 4, holder.frames);

        engine.onAmbientModeChanged(true);
        idle();
        frames = holder.frames;
        waitMillis(1000);
        assertEquals(frames, holder.frames);
    }

    private Bitmap frameWithBattery(int level, int scale) {
        service.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale));
        waitMillis(250);
        // Copied because the holder's lockCanvas erases this bitmap on the next frame.
        return holder.bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    @Test
    public void batteryGadgetShowsLevelOverScale() {
        showFace();
        Bitmap halfOf200, fortyFiveOf100, ninetyOf100;
        long second;
        do { // the three frames within one second, so that only the battery gadget may differ
            second = System.currentTimeMillis() / 1000;
            halfOf200 = frameWithBattery(90, 200);
            fortyFiveOf100 = frameWithBattery(45, 100);
            ninetyOf100 = frameWithBattery(90, 100);
        } while (System.currentTimeMillis() / 1000 != second);

        // 90/200 and 45/100 are both 45 percent and must draw identically; 90 percent must not.
        assertTrue(halfOf200.sameAs(fortyFiveOf100));
        assertFalse(halfOf200.sameAs(ninetyOf100));
    }

    @Test
    public void handsFollowTheDefaultTimeZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        CanvasWatchFaceService.Engine engine = showFace();

        // Kolkata is UTC+5:30, so its half hour puts the minute hand 180 degrees from its UTC
        // place.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        service.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        waitMillis(250);
        assertHandAt(hourHand(), 0.15, handAngles()[0], 21);
        assertHandAt(minuteHand(), 0.34, handAngles()[1], 10);

        engine.onVisibilityChanged(false);
        // Kathmandu is UTC+5:45, 15 minutes or 90 degrees of minute hand from Kolkata; with no
        // broadcast, the face is expected to read the zone on becoming visible.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kathmandu"));
        engine.onVisibilityChanged(true);
        idle();
        assertHandAt(minuteHand(), 0.34, handAngles()[1], 10);
    }

    @Test
    public void phoneThemesApplyOnConnectAndAsTheyChangeWhileVisible() {
        // Put before the face exists, so these themes can only reach it through its connection.
        put(CONFIG, R.string.BG_CHANGE_KEY, 3, R.string.MARKERS_CHANGE_KEY, 2,
                R.string.HANDS_CHANGE_KEY, 4, R.string.GADGETS_CHANGE_KEY, 5);
        CanvasWatchFaceService.Engine engine = showFace();

        assertTrue(near(at(0.02, 0.02), art(R.drawable.watch_bg_3, 0.5, 0.5)));
        assertTrue(near(at(0.829, 0.171), art(R.drawable.ticks_c2, 0.5, 0.04)));
        assertHandAt(art(R.drawable.hour_4, 0.5, 0.4), 0.15, handAngles()[0], 21);
        assertTrue(gadgetShows(0.625, art(R.drawable.widgets_5, 0.5, 0.5)));
        assertTrue(gadgetShows(0.625, service.getColor(R.color.date_text_color_5)));
        // With gadget theme 5 the battery box is expected in the date text colour.
        assertTrue(gadgetShows(0.125, service.getColor(R.color.date_text_color_5)));

        engine.onAmbientModeChanged(true);
        idle();
        assertTrue(near(at(0.02, 0.02), art(R.drawable.watch_bg_3_1, 0.5, 0.5)));

        // While visible in ambient mode a theme change is expected to redraw at once, giving
        // background 6's ambient image.
        put(CONFIG, R.string.BG_CHANGE_KEY, 6);
        assertTrue(near(at(0.02, 0.02), art(R.drawable.watch_bg_6_1, 0.5, 0.5)));

        // A data item on another path must leave the face unchanged.
        put("/other_config", R.string.BG_CHANGE_KEY, 2);
        assertTrue(near(at(0.02, 0.02), art(R.drawable.watch_bg_6_1, 0.5, 0.5)));

        engine.onVisibilityChanged(false);
        int frames = holder.frames;
        put(CONFIG, R.string.BG_CHANGE_KEY, 1);
        assertEquals(frames, holder.frames);

        engine.onVisibilityChanged(true);
        engine.onVisibilityChanged(false); // hidden again while still connecting
        idle();
        frames = holder.frames;
        put(CONFIG, R.string.BG_CHANGE_KEY, 2);
        // Nor may a frame be drawn when the face was hidden before its connection completed.
        assertEquals(frames, holder.frames);
    }

    @Test
    public void missingPhoneAppOpensMainActivityOncePerEngine() {
        CanvasWatchFaceService.Engine engine = showFace();
        Application application = (Application) service.getApplicationContext();

        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // A Service context can start an activity only with FLAG_ACTIVITY_NEW_TASK set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        engine.onVisibilityChanged(false);
        engine.onVisibilityChanged(true);
        idle();
        // A second visibility cycle of the same engine must start nothing more.
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void installedPhoneAppIsLoggedWithoutOpeningMainActivity() {
        // The CapabilityApi stub keys nodes by application context, which both clients share, so
        // the face's later query sees this node.
        Wearable.CapabilityApi.addLocalCapability(phone, "verify_remote_wear_app");
        showFace();

        assertNull(shadowOf((Application) service.getApplicationContext()).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("WEAR_CAPABILITY_TEST").stream()
                .anyMatch(log -> log.msg.contains("Mobile app installed")));
    }
}
