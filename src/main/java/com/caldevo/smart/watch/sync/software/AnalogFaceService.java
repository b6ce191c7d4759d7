/*
 * Runs an analog watch face whose drawing is delegated to an AnalogWatchFace object, while this
 * service decides when to redraw and which images, colors and fonts to hand to it. The Engine
 * connects a GoogleApiClient whenever the face becomes visible, replays every stored DataItem on
 * connect, and listens for later changes, turning theme numbers from the
 * "/analog_watch_face_config" path into drawable and color resources. Battery and time-zone
 * broadcasts feed the shared Calendar and the battery percentage to the same AnalogWatchFace.
 * Redraws come from one of two paths, picked by the seconds_sweep string resource: a Handler loop
 * every 250 ms, or onDraw invalidating itself. On its first connection the engine also checks once
 * whether a phone node advertises the companion capability and opens MainActivity if none does.
 */
package com.caldevo.smart.watch.sync.software;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.Calendar;
import java.util.Set;
import java.util.TimeZone;

/**
 * Analog watch face whose background, markers, hands and gadgets themes are configured
 * from the phone through the Wearable DataApi.
 */
public class AnalogFaceService extends CanvasWatchFaceService{
    /**
     * The framework calls this to obtain the engine; each call returns a fresh Engine with its own
     * Calendar, client and receivers.
     */
    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    // Receives callbacks and updates to data events.
    private class Engine extends CanvasWatchFaceService.Engine
            implements  GoogleApiClient.ConnectionCallbacks,
                        GoogleApiClient.OnConnectionFailedListener,
                        CapabilityApi.CapabilityListener {


        /* a time object */
        private Calendar calendar;

        /* device features */
        private boolean registeredTimeZoneReceiver = false;
        /**
         * Both registration flags guard the register/unregister pairs, because unregisterReceiver
         * throws IllegalArgumentException for a receiver that is not registered and visibility can
         * toggle repeatedly.
         */
        private boolean registeredBatteryReceiver = false;

        /* handler to redraw the watch face periodically in interactive mode */
        private Handler timeTick;
        /**
         * Delay between Handler-driven redraws when seconds_sweep is not "true": 250 ms gives four
         * frames per second, so the second hand moves within a quarter second of each real second.
         */
        private final long UPDATE_RATE_MS = 250;

        /**
         * Shared with every callback below: data listeners set its images, receivers set battery
         * and time zone state, and onDraw asks it to paint.
         */
        private AnalogWatchFace watchFace;
        /**
         * Built in onCreate but only connected in onVisibilityChanged(true);
         * releaseGoogleApiClient disconnects it when the face is hidden and again in onDestroy.
         */
        private GoogleApiClient googleApiClient;

        /* checking if app is installed on smart phone */
        private static final String TAG = "WEAR_CAPABILITY_TEST";
        /**
         * Capability name that both the listener registration and the getCapability query in
         * checkIfPhoneHasApp use; a phone node is only found if it advertises exactly this string.
         */
        private static final String CAPABILITY_PHONE_APP = "verify_remote_wear_app";
        private static final String WELCOME_MESSAGE = "Welcome to our Wear app!\n\n";
        /**
         * The %s is filled with the chosen node's display name in verifyNodeAndUpdateUI; both
         * messages are only written to the log.
         */
        private static final String INSTALLED_MESSAGE = WELCOME_MESSAGE + "Mobile app installed on your %s!\n\nYou can now use MessageApi, DataApi, etc.";
        private static final String MISSING_MESSAGE = WELCOME_MESSAGE + "You are missing the required phone app, please click on the button below to install it on your phone.\n";
        /**
         * Set to true the first time checkIfPhoneHasApp runs, so reconnects after each visibility
         * change do not repeat the capability query or relaunch MainActivity; it is reset only in
         * onCreate.
         */
        boolean compatibilityCheckedOnce = false;
        /**
         * Holds the node chosen by pickBestNodeId from the capability result; null means no node
         * with the phone app was found.
         */
        private Node mAndroidPhoneNodeWithApp;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            // A style built with no options, so the framework's default watch face style applies.
            setWatchFaceStyle(new WatchFaceStyle.Builder(AnalogFaceService.this).build());

            compatibilityCheckedOnce = false;

            // The Handler is bound to the looper of the thread running onCreate, so timeRunnable
            // and the engine callbacks run on the same thread and share fields without locking.
            timeTick = new Handler(Looper.myLooper());

            // Only the non-sweep mode uses the Handler loop; in sweep mode onDraw keeps
            // invalidating instead, so starting both would double the redraw requests.
            if (!AnalogFaceService.this.getString(R.string.seconds_sweep).equals("true")) {
                startTimerIfNecessary();
            }

            // The same Calendar instance is passed to the watch face, so setting its time zone in
            // the receivers below changes the zone the face draws with.
            calendar = Calendar.getInstance();
            watchFace = AnalogWatchFace.newInstance(AnalogFaceService.this, calendar);

            // The client registers this engine for connection callbacks; onConnected then attaches
            // the data listener and loads stored configuration.
            googleApiClient = new GoogleApiClient.Builder(AnalogFaceService.this)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        /**
         * Returns whichever node the set's iterator yields last, so the choice follows the set
         * implementation's iteration order; an empty set returns null, which verifyNodeAndUpdateUI
         * treats as the app being missing.
         */
        private Node pickBestNodeId(Set<Node> nodes) {

            Log.d(TAG, "pickBestNodeId(): " + nodes);

            Node bestNodeId = null;

            // Picks the last node of the set
            for (Node node : nodes) {
                bestNodeId = node;
            }
            return bestNodeId;
        }

        /**
         * Called from the capability callback after a successful query; a found node only produces
         * a log line, while a missing one sends the user to MainActivity.
         */
        private void verifyNodeAndUpdateUI() {

            if (mAndroidPhoneNodeWithApp != null) {

                String installMessage = String.format(INSTALLED_MESSAGE, mAndroidPhoneNodeWithApp.getDisplayName());
                Log.d(TAG, installMessage);

            } else {

                Log.d(TAG, MISSING_MESSAGE);

                /* go to main activity */
                Intent intent = new Intent(AnalogFaceService.this, MainActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a Service
                // context, which has no task of its own; without it startActivity throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AnalogFaceService.this.startActivity(intent);
            }
        }

        /**
         * Removing pending posts first keeps a single chain of timeRunnable alive; without it,
         * each visibility or ambient change would add another chain and multiply the redraw rate.
         */
        private void startTimerIfNecessary() {

            Log.v("TIME_TICK_TEST", "startTimerIfNecessary()");

            timeTick.removeCallbacks(timeRunnable);
            // When hidden or in ambient mode nothing is posted, so the loop stays stopped until
            // the next visible, interactive transition calls this again.
            if (isVisible() && !isInAmbientMode()) {
                Log.v("TIME_TICK_TEST", "tick");

                timeTick.post(timeRunnable);
            }
        }

        /**
         * Self-scheduling loop: each run requests a redraw and reposts itself 250 ms later, but
         * only while the face is visible and interactive, so leaving either state ends the chain
         * without an explicit cancel.
         */
        private final Runnable timeRunnable = new Runnable() {
            @Override
            public void run() {
                onSecondTick();

                if (isVisible() && !isInAmbientMode()) {
                    timeTick.postDelayed(this, UPDATE_RATE_MS);
                }
            }
        };


        private void onSecondTick() {
            invalidateIfNecessary();
        }

        /**
         * The same visible and interactive check as the loop, so a run that was already queued
         * when the face went ambient does not redraw.
         */
        private void invalidateIfNecessary() {
            if (isVisible() && !isInAmbientMode()) {
                Log.v("SECOND_TEST", "seconds update "+Calendar.getInstance().get(Calendar.SECOND)+", "+Calendar.getInstance().get(Calendar.MILLISECOND));

                invalidate();
            }
        }

        private void releaseGoogleApiClient() {
            // A connected client has the listener attached; a connecting one would attach it once
            // connected, so both are disconnected. The call runs both when hidden and in onDestroy;
            // a second call finds the client disconnected and does nothing.
            if (googleApiClient != null && (googleApiClient.isConnected() || googleApiClient.isConnecting())) {
                Wearable.DataApi.removeListener(googleApiClient, onDataChangedListener);
                googleApiClient.disconnect();
            }
        }

        /**
         * Extracts DataItem and passes its config to config handler.
         */
        private void processConfigurationFor(DataItem item) {
            // Only items stored under this exact path are read; every other DataItem passed in by
            // the callbacks is ignored.
            if ("/analog_watch_face_config".equals(item.getUri().getPath())) {
                DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();

                /* BACKGROUND THEME */
                if(dataMap.containsKey(AnalogFaceService.this.getString(R.string.BG_CHANGE_KEY))){
                    Log.v("GOOGLE_API_TEST", "bg selected theme: "+dataMap.getInt(AnalogFaceService.this.getString(R.string.BG_CHANGE_KEY), 1));

                    // Theme numbers become drawable names at runtime: a value of 3 looks up
                    // "watch_bg_3" for interactive and "watch_bg_3_1" for ambient, so every theme
                    // number sent must have matching drawables in the package.
                    Bitmap bg = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("watch_bg_" + dataMap.getInt(AnalogFaceService.this.getString(R.string.BG_CHANGE_KEY), 1), "drawable", getPackageName()));
                    Bitmap ambientBg = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("watch_bg_" + dataMap.getInt(AnalogFaceService.this.getString(R.string.BG_CHANGE_KEY), 1) + "_1", "drawable", getPackageName()));
                    watchFace.setBackgroundImage(bg, ambientBg);
                }

                /* MARKERS THEME */
                if(dataMap.containsKey(AnalogFaceService.this.getString(R.string.MARKERS_CHANGE_KEY))){
                    Log.v("GOOGLE_API_TEST", "markers selected theme: "+dataMap.getInt(AnalogFaceService.this.getString(R.string.MARKERS_CHANGE_KEY), 1));

                    // Two marker images, named by the "ticks_c" and "ticks_s" prefixes, each with
                    // an "_ambient" variant; with theme 2 the names are ticks_c2,
                    // ticks_c2_ambient, ticks_s2 and ticks_s2_ambient (no underscore before the
                    // number).
                    Bitmap ticksC = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("ticks_c" + dataMap.getInt(AnalogFaceService.this.getString(R.string.MARKERS_CHANGE_KEY), 1), "drawable", getPackageName()));
                    Bitmap ambientTicksC = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("ticks_c" + dataMap.getInt(AnalogFaceService.this.getString(R.string.MARKERS_CHANGE_KEY), 1) + "_ambient", "drawable", getPackageName()));
                    Bitmap ticksS = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("ticks_s" + dataMap.getInt(AnalogFaceService.this.getString(R.string.MARKERS_CHANGE_KEY), 1), "drawable", getPackageName()));
                    Bitmap ambientTicksS = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("ticks_s" + dataMap.getInt(AnalogFaceService.this.getString(R.string.MARKERS_CHANGE_KEY), 1)+"_ambient", "drawable", getPackageName()));
                    watchFace.setTicksImage(ticksC, ambientTicksC, ticksS, ambientTicksS);
                }

                /* HANDS THEME */
                if (dataMap.containsKey(AnalogFaceService.this.getString(R.string.HANDS_CHANGE_KEY))) {
                    Log.v("GOOGLE_API_TEST", "hands selected theme: "+dataMap.getInt(getString(R.string.HANDS_CHANGE_KEY), 1));

                    // The hour and minute hands get an "_ambient" variant, e.g. hour_4 and
                    // hour_4_ambient; the second hand is loaded only in its interactive form.
                    Bitmap hourHand = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("hour_" + dataMap.getInt(AnalogFaceService.this.getString(R.string.HANDS_CHANGE_KEY), 1), "drawable", getPackageName()));
                    Bitmap ambientHourHand = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("hour_" + dataMap.getInt(AnalogFaceService.this.getString(R.string.HANDS_CHANGE_KEY), 1)+"_ambient", "drawable", getPackageName()));
                    watchFace.setHourHandImage(hourHand, ambientHourHand);

                    Bitmap minuteHand = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("min_" + dataMap.getInt(AnalogFaceService.this.getString(R.string.HANDS_CHANGE_KEY), 1), "drawable", getPackageName()));
                    Bitmap ambientMinuteHand = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("min_" + dataMap.getInt(AnalogFaceService.this.getString(R.string.HANDS_CHANGE_KEY), 1)+"_ambient", "drawable", getPackageName()));
                    watchFace.setMinuteHandImage(minuteHand, ambientMinuteHand);

                    Bitmap secondHand = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("sec_" + dataMap.getInt(AnalogFaceService.this.getString(R.string.HANDS_CHANGE_KEY), 1), "drawable", getPackageName()));
                    watchFace.setSecondHandImage(secondHand);
                }

                /* GADGETS THEME */
                if (dataMap.containsKey(AnalogFaceService.this.getString(R.string.GADGETS_CHANGE_KEY))) {
                    Log.v("GOOGLE_API_TEST", "gadgets selected theme: "+dataMap.getInt(getString(R.string.GADGETS_CHANGE_KEY), 1));

                    int dateColor, battColor;
                    Typeface typeFace = null;

                    // The gadgets theme picks text colors and a font asset; themes 1 through 6
                    // each have their own date color and font, only theme 1 uses a separate
                    // battery color, and themes 2 to 6 reuse the date color for the battery text.
                    switch (dataMap
                                .getInt(AnalogFaceService.this.getString(R.string.GADGETS_CHANGE_KEY),
                                        1)) {

                        case 1:

                            // Context.getColor exists only from API 23 (M); older devices must go
                            // through Resources.getColor, which later API levels mark deprecated.
                            dateColor = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ?
                                                AnalogFaceService.
                                                        this
                                                        .getColor(R.color.date_text_color_1):
                                                AnalogFaceService.
                                                        this
                                                        .getResources()
                                                        .getColor(R.color.date_text_color_1);

                            battColor = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ?
                                                AnalogFaceService.
                                                        this
                                                        .getColor(R.color.batt_text_color_1):
                                                AnalogFaceService.
                                                        this
                                                        .getResources()
                                                        .getColor(R.color.batt_text_color_1);

                            // The asset path comes from a string resource, so changing the font
                            // file means editing R.string.font1 rather than this code.
                            typeFace = Typeface
                                    .createFromAsset(
                                            AnalogFaceService.this.getAssets(),
                                            AnalogFaceService.this.getString(R.string.font1));

                            break;

                        case 2:

                            dateColor =  android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ?
                                    AnalogFaceService.
                                            this
                                            .getColor(R.color.date_text_color_2):
                                    AnalogFaceService.
                                            this
                                            .getResources()
                                            .getColor(R.color.date_text_color_2);

                            battColor = dateColor;

                            typeFace = Typeface
                                    .createFromAsset(
                                            AnalogFaceService.this.getAssets(),
                                            AnalogFaceService.this.getString(R.string.font2));

                            break;

                        case 3:

                            dateColor =  android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ?
                                    AnalogFaceService.
                                            this
                                            .getColor(R.color.date_text_color_3):
                                    AnalogFaceService.
                                            this
                                            .getResources()
                                            .getColor(R.color.date_text_color_3);

                            battColor = dateColor;

                            typeFace = Typeface
                                    .createFromAsset(
                                            AnalogFaceService.this.getAssets(),
                                            AnalogFaceService.this.getString(R.string.font3));

                            break;

                        case 4:

                            dateColor =  android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ?
                                    AnalogFaceService.
                                            this
                                            .getColor(R.color.date_text_color_4):
                                    AnalogFaceService.
                                            this
                                            .getResources()
                                            .getColor(R.color.date_text_color_4);

                            battColor = dateColor;

                            typeFace = Typeface
                                    .createFromAsset(
                                            AnalogFaceService.this.getAssets(),
                                            AnalogFaceService.this.getString(R.string.font4));

                            break;

                        case 5:

                            dateColor =  android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ?
                                    AnalogFaceService.
                                            this
                                            .getColor(R.color.date_text_color_5):
                                    AnalogFaceService.
                                            this
                                            .getResources()
                                            .getColor(R.color.date_text_color_5);

                            battColor = dateColor;

                            typeFace = Typeface
                                    .createFromAsset(
                                            AnalogFaceService.this.getAssets(),
                                            AnalogFaceService.this.getString(R.string.font5));

                            break;

                        case 6:

                            dateColor =  android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ?
                                    AnalogFaceService.
                                            this
                                            .getColor(R.color.date_text_color_6):
                                    AnalogFaceService.
                                            this
                                            .getResources()
                                            .getColor(R.color.date_text_color_6);

                            battColor = dateColor;

                            typeFace = Typeface
                                    .createFromAsset(
                                            AnalogFaceService.this.getAssets(),
                                            AnalogFaceService.this.getString(R.string.font6));

                            break;

                        // Any number outside 1 to 6 falls back to theme 1's colors and font, but
                        // the widgets bitmap below still uses the raw number, e.g. 9 loads
                        // "widgets_9" with theme 1's text style.
                        default:

                            dateColor =  android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ?
                                    AnalogFaceService.
                                            this
                                            .getColor(R.color.date_text_color_1):
                                    AnalogFaceService.
                                            this
                                            .getResources()
                                            .getColor(R.color.date_text_color_1);

                            battColor = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ?
                                                AnalogFaceService.
                                                        this
                                                        .getColor(R.color.batt_text_color_1):
                                                AnalogFaceService.
                                                        this
                                                        .getResources()
                                                        .getColor(R.color.batt_text_color_1);

                            typeFace = Typeface
                                            .createFromAsset(
                                                    AnalogFaceService.this.getAssets(),
                                                    AnalogFaceService.this.getString(R.string.font1));

                    }
                    // The widget images follow the same naming rule, "widgets_N" and
                    // "widgets_N_ambient", and are passed together with the colors and font in one
                    // call.
                    Bitmap widgets = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("widgets_" + dataMap.getInt(AnalogFaceService.this.getString(R.string.GADGETS_CHANGE_KEY), 1), "drawable", getPackageName()));
                    Bitmap ambientWidgets = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("widgets_" + dataMap.getInt(AnalogFaceService.this.getString(R.string.GADGETS_CHANGE_KEY), 1) + "_ambient", "drawable", getPackageName()));
                    watchFace.setDateTextPaint(dateColor, battColor, typeFace, widgets, ambientWidgets);
                }
            }
        }


        /* BROADCAST RECEIVERS */
        private void registerBatteryReceiver() {
            // Repeated visible events return here, so the receiver is never registered twice.
            if (registeredBatteryReceiver) {
                return;
            }
            registeredBatteryReceiver = true;
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
            // battery state to batteryReceiver right away instead of waiting for the next change.
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            AnalogFaceService.this.registerReceiver(batteryReceiver, filter);
        }

        private void unregisterBatteryReceiver() {
            // Clearing the flag before unregistering keeps the pair symmetric with
            // registerBatteryReceiver.
            if (!registeredBatteryReceiver) {
                return;
            }
            registeredBatteryReceiver = false;
            AnalogFaceService.this.unregisterReceiver(batteryReceiver);
        }

        private void registerTimeZoneReceiver() {
            if (registeredTimeZoneReceiver) {
                return;
            }
            registeredTimeZoneReceiver = true;
            // The time-zone receiver follows the same guarded pattern as the battery one; it is
            // active only while the face is visible.
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            AnalogFaceService.this.registerReceiver(timeZoneReceiver, filter);
        }

        private void unregisterTimeZoneReceiver() {
            if (!registeredTimeZoneReceiver) {
                return;
            }
            registeredTimeZoneReceiver = false;
            AnalogFaceService.this.unregisterReceiver(timeZoneReceiver);
        }


        /* LISTENERS */
        private final DataApi.DataListener onDataChangedListener =
                new DataApi.DataListener() {
                    @Override
                    public void onDataChanged(DataEventBuffer dataEvents) {
                        Log.v("GOOGLE_API_TEST", "onDataChangedListener");

                        // Only TYPE_CHANGED events are applied; deleted items are skipped, so
                        // removing configuration on the phone leaves the current theme in place.
                        for (DataEvent event : dataEvents) {
                            if (event.getType() == DataEvent.TYPE_CHANGED) {
                                DataItem item = event.getDataItem();
                                processConfigurationFor(item);
                            }
                        }

                        // The buffer must be released after iteration to free its data; one
                        // invalidate after all events redraws the face once, however many items
                        // changed.
                        dataEvents.release();
                        invalidate();
                    }
                };

        /**
         * Applies every DataItem already stored when the client connects, so a theme chosen while
         * the face was hidden or not yet created is restored; processConfigurationFor filters out
         * items with other paths.
         */
        private final ResultCallback<DataItemBuffer> onConnectedResultCallback =
                new ResultCallback<DataItemBuffer>() {
                    @Override
                    public void onResult(@NonNull DataItemBuffer dataItems) {
                        Log.v("GOOGLE_API_TEST", "onConnectedResultCallback");

                        for (DataItem item : dataItems) {
                            processConfigurationFor(item);
                        }

                        dataItems.release();
                        invalidate();
                    }
                };

        @Override // GoogleApiClient.ConnectionCallbacks
        public void onConnected(@Nullable Bundle bundle) {
            // The listener is attached before fetching the stored items, so a change made between
            // the two calls is still delivered through onDataChanged.
            Wearable.DataApi.addListener(googleApiClient, onDataChangedListener);
            Wearable.DataApi.getDataItems(googleApiClient).setResultCallback(onConnectedResultCallback);

            // Runs on every connection, but compatibilityCheckedOnce lets the query happen only on
            // the first one.
            checkIfPhoneHasApp();

        }

        private void checkIfPhoneHasApp() {
            // The flag is set before the asynchronous query returns, so a reconnect while the
            // first query is pending does not issue a second one.
            if (!compatibilityCheckedOnce) {

                compatibilityCheckedOnce = true;

                Log.d(TAG, "checkIfPhoneHasApp() " + this.compatibilityCheckedOnce);
                // The engine registers as a capability listener, but its onCapabilityChanged is
                // empty, so later capability changes have no effect.
                Wearable.CapabilityApi.addCapabilityListener(googleApiClient, this, CAPABILITY_PHONE_APP);

                PendingResult<CapabilityApi.GetCapabilityResult> result = Wearable.CapabilityApi.getCapability(googleApiClient,
                        CAPABILITY_PHONE_APP, 0);
                result.setResultCallback(new ResultCallback<CapabilityApi.GetCapabilityResult>() {
                    @Override
                    public void onResult(@NonNull CapabilityApi.GetCapabilityResult getCapabilityResult) {

                        Log.d(TAG, "onResult(): " + getCapabilityResult);

                        // On a failed query only a log line is written; mAndroidPhoneNodeWithApp
                        // stays unchanged and MainActivity is not started.
                        if (getCapabilityResult.getStatus().isSuccess()) {

                            CapabilityInfo capabilityInfo = getCapabilityResult.getCapability();
                            // With an empty node set this stores null, which makes
                            // verifyNodeAndUpdateUI open MainActivity.
                            mAndroidPhoneNodeWithApp = pickBestNodeId(capabilityInfo.getNodes());
                            verifyNodeAndUpdateUI();

                        } else {
                            Log.d(TAG, "Failed CapabilityApi: "
                                    + getCapabilityResult.getStatus());
                        }
                    }
                });
            }
        }

        @Override // GoogleApiClient.ConnectionCallbacks
        public void onConnectionSuspended(int i) {
            // Both connection callbacks only log; no reconnect is attempted here, and the next
            // visible transition calls connect again.
            Log.e("GOOGLE_API", "suspended GoogleAPI");
        }

        @Override // GoogleApiClient.OnConnectionFailedListener
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            Log.e("GOOGLE_API", "connectionFailed GoogleAPI");
        }

        /* BROADCAST LISTENER */
        final BroadcastReceiver timeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The shared Calendar picks up the new default zone; the face shows it on its next
                // redraw.
                calendar.setTimeZone(TimeZone.getDefault());
            }
        };

        final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // The level is multiplied as an int, then divided as a float: level 57 of scale
                // 100 gives 57.0, and level 3 of scale 4 gives 75.0, floored to 75.
                int batteryPct = (int)Math.floor(batteryLevel * 100 / (float) batteryScale);

                Log.v("BATTERY_TEST", "onReceive");
                Log.v("BATTERY_TEST", "batteryLevel = "+batteryLevel);
                Log.v("BATTERY_TEST", "batteryScale = "+batteryScale);
                Log.v("BATTERY_TEST", "batteryPercent = "+batteryPct);

                // Only the stored percentage changes here; it shows on the next redraw, which
                // comes from the timer, the sweep loop or a time tick.
                watchFace.setBatteryPercent(batteryPct);
            }
        };

        // CapabilityApi.CapabilityListener; not used
        @Override
        public void onCapabilityChanged(CapabilityInfo capabilityInfo) {}

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);

            // Tell the watch face whether the screen is round
            watchFace.setRound(insets.isRound());

            Log.v("WATCH_TEST", "watch is round: "+insets.isRound());
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);

            Log.v("AMBIENT_TEST", "PROPERTIES CHANGED!!!!");

            // Both flags default to false when the device omits them; the watch face receives the
            // burn-in protection and low-bit ambient values together in one call.
            watchFace.setIsBurnInProtectionAndAmbient(
                    properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false),
                    properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false)
            );
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            super.onDraw(canvas, bounds);

            // Painting is entirely delegated; this method only adds the sweep-mode repaint below.
            watchFace.draw(canvas, bounds);

            // In sweep mode each finished frame immediately requests the next while visible and
            // interactive, giving continuous second-hand motion; hidden or ambient frames stop the
            // chain.
            if( AnalogFaceService.this.getString(R.string.seconds_sweep).equals("true")) {
                if (isVisible() && !isInAmbientMode()) {
                    invalidate();
                }
            }
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            // The framework calls onTimeTick once a minute, which is what keeps the face updating
            // in ambient mode, where both redraw loops are stopped.
            invalidate();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            // Becoming visible registers the receivers and connects the client; hiding undoes all
            // three, so broadcasts and data updates are handled only while the face is on screen.
            if (visible) {
                registerTimeZoneReceiver();
                registerBatteryReceiver();

                // Connecting triggers onConnected, which reloads all stored configuration, so
                // themes changed while hidden are applied on return.
                googleApiClient.connect();

                // update time zone in case it changed while we weren't visible.
                calendar.setTimeZone(TimeZone.getDefault());
                // Redraws right away with the corrected time zone rather than waiting for the next
                // tick.
                invalidate();
            }
            else {
                unregisterTimeZoneReceiver();
                unregisterBatteryReceiver();

                releaseGoogleApiClient();
            }

            // Called after super.onVisibilityChanged, so isVisible() already reflects the new
            // state: the loop starts when shown and is cleared when hidden.
            if( !AnalogFaceService.this.getString(R.string.seconds_sweep).equals("true")) {
                startTimerIfNecessary();
            }
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);

            // Anti-aliasing is switched off in ambient mode and back on when interactive.
            watchFace.setAntiAlias(!inAmbientMode);
            // After super has run, isInAmbientMode() equals inAmbientMode, so both calls get
            // matching values.
            watchFace.setIsAmbient(isInAmbientMode());
            invalidate();

            // Leaving ambient mode restarts the Handler loop; entering it only clears pending
            // posts, because startTimerIfNecessary posts nothing while ambient.
            if( !AnalogFaceService.this.getString(R.string.seconds_sweep).equals("true")) {
                startTimerIfNecessary();
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            super.onSurfaceChanged(holder, format, width, height);
            Log.v("WATCH_TEST", "onSurfaceChanged");
            // Passes the new surface width and height in pixels to the watch face.
            watchFace.surfaceChanged(width, height);
        }

        @Override
        public void onDestroy() {
            // Pending timer posts are removed first so timeRunnable cannot call invalidate on a
            // destroyed engine; the client is then released before the framework tears the engine
            // down.
            timeTick.removeCallbacks(timeRunnable);
            releaseGoogleApiClient();

            super.onDestroy();
        }
    }
}
