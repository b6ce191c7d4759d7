/*
 * Runs as a JUnit test that renders the watch face once under chosen conditions and saves it as a
 * PNG. It plays the host first (creating the engine, sizing a BitmapSurfaceHolder, applying the
 * shape and the low-bit property), then the phone (putting theme numbers and optionally declaring
 * the app's capability). It then shows the face, optionally in ambient mode, sends battery and
 * time-zone broadcasts and idles the main looper so posted callbacks and frames run. Every setting
 * is a system property with a default. If the face started MainActivity, that activity is built
 * from the same intent and its screen saved as a second PNG.
 */
package com.caldevo.smart.watch.sync.software;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.View;
import android.view.WindowInsets;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Starts the watch face as Wear OS and the paired phone would, and writes what it draws to a PNG.
 * Run: mvn test -Dtest=WatchFaceStart [-Dsize=454 -Dround=true -Dambient=false -DlowBit=false
 * -Dbg=1 -Dmarkers=1 -Dhands=1 -Dgadgets=1 -DphoneApp=false -Dlevel=45 -Dscale=100 -Dzone=...
 * -Dout=target/face.png -DactivityOut=target/main_activity.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-xhdpi")
public class WatchFaceStart {

    /**
     * Reads a -D system property, falling back to the given default.
     */
    private static String input(String name, String value) {
        return System.getProperty(name, value);
    }

    /**
     * Integer.parseInt throws NumberFormatException for a non-numeric property, ending the run
     * before anything is drawn.
     */
    private static int number(String name, String value) {
        return Integer.parseInt(input(name, value));
    }

    @Test
    public void start() throws IOException {
        ShadowLog.stream = System.out;
        int size = number("size", "454");

        // The watch system: the face's service, its engine and the screen.
        AnalogFaceService service = Robolectric.setupService(AnalogFaceService.class);
        CanvasWatchFaceService.Engine engine = service.onCreateEngine();
        BitmapSurfaceHolder holder = new BitmapSurfaceHolder(size);
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, size, size);
        engine.onApplyWindowInsets(new WindowInsets.Builder()
                .setRound(Boolean.parseBoolean(input("round", "true"))).build());
        Bundle properties = new Bundle();
        properties.putBoolean(CanvasWatchFaceService.PROPERTY_LOW_BIT_AMBIENT,
                Boolean.parseBoolean(input("lowBit", "false")));
        engine.onPropertiesChanged(properties);

        // The paired phone: the themes picked there, and its app if installed.
        GoogleApiClient phone = new GoogleApiClient.Builder(service).addApi(Wearable.API).build();
        phone.connect();
        // The same path the tests put themes on; AnalogFaceServiceTest shows that data on another
        // path leaves the face unchanged.
        PutDataMapRequest themes = PutDataMapRequest.create("/analog_watch_face_config");
        themes.getDataMap().putInt(service.getString(R.string.BG_CHANGE_KEY), number("bg", "1"));
        themes.getDataMap().putInt(service.getString(R.string.MARKERS_CHANGE_KEY), number("markers", "1"));
        themes.getDataMap().putInt(service.getString(R.string.HANDS_CHANGE_KEY), number("hands", "1"));
        themes.getDataMap().putInt(service.getString(R.string.GADGETS_CHANGE_KEY), number("gadgets", "1"));
        Wearable.DataApi.putDataItem(phone, themes.asPutDataRequest());
        // The CapabilityApi stub keys nodes by application context, which this client shares with
        // the service, so the face's query finds this node.
        if (Boolean.parseBoolean(input("phoneApp", "false"))) {
            Wearable.CapabilityApi.addLocalCapability(phone, "verify_remote_wear_app");
        }

        // Themes and capability are in place before the face is shown, as in the test where themes
        // put first apply on connect.
        engine.onVisibilityChanged(true);
        if (Boolean.parseBoolean(input("ambient", "false"))) {
            engine.onAmbientModeChanged(true);
        }
        service.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, number("level", "45"))
                .putExtra(BatteryManager.EXTRA_SCALE, number("scale", "100")));
        // The default is the current zone's own ID, so without -Dzone the zone stays as it is; an
        // unknown ID makes getTimeZone return GMT.
        TimeZone.setDefault(TimeZone.getTimeZone(input("zone", TimeZone.getDefault().getID())));
        service.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        // Work posted to the main looper, including the client's onConnected and each frame asked
        // for through invalidate, runs only during this idle, so the saved bitmap is the last
        // frame drawn.
        shadowOf(Looper.getMainLooper()).idle();

        String out = input("out", "target/face.png");
        write(holder.bitmap, out);
        System.out.println("The face shows " + new SimpleDateFormat("HH:mm:ss zzzz, d MMMM").format(new Date())
                + " in " + holder.frames + " frames: " + out);

        // Gives null when the face started no activity, as the tests expect once the phone app's
        // capability is declared.
        Intent started = shadowOf((Application) service.getApplicationContext()).getNextStartedActivity();
        System.out.println("Started activity: " + (started == null ? "none" : started.getComponent().getClassName()));
        if (started != null && MainActivity.class.getName().equals(started.getComponent().getClassName())) {
            // setup takes the activity through create, start, resume and visible, so the decor
            // view is laid out and has the size used for the bitmap.
            View screen = Robolectric.buildActivity(MainActivity.class, started).setup().get()
                    .getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            String activityOut = input("activityOut", "target/main_activity.png");
            write(shot, activityOut);
            System.out.println("MainActivity: " + activityOut);
        }
    }

    private static void write(Bitmap bitmap, String path) throws IOException {
        try (FileOutputStream file = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
    }
}
