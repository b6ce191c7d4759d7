/*
 * Renders an analog watch face onto an Android Canvas from bitmaps: a background, round or square
 * tick marks, a widget layer with the day of the month and the battery percentage, and hour,
 * minute and second hands. The constructor decodes every bitmap from resources and builds the
 * paints. surfaceChanged rescales all bitmaps to the surface size, and the image setters then
 * scale replacements to whatever size the current bitmaps have. Each draw reads the current time
 * into the shared calendar, draws the layers back to front and rotates full-face hand bitmaps
 * about the centre. The ambient, low-bit, round and battery fields are set from outside and read
 * on the next draw.
 */
package com.caldevo.smart.watch.sync.software;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

/**
 * Analog watch face with a second hand. In ambient mode, the second hand isn't
 * shown. On devices with low-bit ambient mode, the hands are drawn without anti-aliasing in ambient
 * mode.
 */
public class AnalogWatchFace {

    /**
     * Shown as-is followed by "%" in the top widget; no range check is applied.
     */
    int batteryPercent = 0;
    /**
     * Picks the ticks_c bitmaps when true and the ticks_s bitmaps when false.
     */
    boolean isRound = true;
    boolean bgFlag = false;


    boolean isAmbient = false;
    boolean isLowBitAmbient = false;
    boolean isBurnInProtection = false;

    /**
     * Supplied by the caller and overwritten with the current time at the start of every draw, so
     * its earlier value never matters here.
     */
    private final Calendar calendar;

    /**
     * The hand bitmaps are drawn at (0, 0) and rotated about the canvas centre, so each is treated
     * as a full-face image whose pivot is at its centre.
     */
    private Bitmap hourHandImage;
    private Bitmap minuteHandImage;
    private Bitmap secondHandImage;
    private Bitmap ambientHourHandImage;
    private Bitmap ambientMinuteHandImage;

    private Bitmap backgroundImage;
    private Bitmap ambientBackgroundImage;
    private Bitmap ticksImageC;
    private Bitmap ticksImageS;
    private Bitmap ambientTicksCImage;
    private Bitmap ambientTicksSImage;
    private Bitmap widgetsImage;
    private Bitmap ambientWidgetsImage;


    private Context context;

    /**
     * Shared by every bitmap draw; its anti-alias flag is changed by draw and setAntiAlias and
     * persists between frames.
     */
    private Paint bitmapPaint;

    private int dateTextColor;
    private int dateTextColorAmbient;
    private int battTextColor;
    private int battTextColorAmbient;
    private Typeface dateTextTypeface;
    private Paint dateTextPaint;
    private Paint battTextPaint;

    /**
     * The image setters read these bitmaps' sizes, so a resource that BitmapFactory fails to
     * decode (which returns null) leaves a field that later calls dereference.
     */
    AnalogWatchFace(Context context, Calendar cal) {
        Log.v("AMBIENT_TEST", "Constructor!!!!!");
        this.context = context;
        this.calendar = cal;

        // Loads bitmaps.
        hourHandImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.hour_1);
        minuteHandImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.min_1);
        secondHandImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.sec_1);
        // The flags are still at their false defaults here, since only
        // setIsBurnInProtectionAndAmbient changes them.
        Log.v("AMBIENT_TEST", "Constructor!!!!!" + isBurnInProtection +", "+ isLowBitAmbient);

            ambientHourHandImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.hour_1_ambient);
            ambientMinuteHandImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.min_1_ambient);
            backgroundImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_1);
            ambientBackgroundImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_ambient);
            ticksImageC = BitmapFactory.decodeResource(context.getResources(), R.drawable.ticks_c1);
            ticksImageS = BitmapFactory.decodeResource(context.getResources(), R.drawable.ticks_s1);
            ambientTicksCImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.ticks_c1_ambient);
            ambientTicksSImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.ticks_s1_ambient);
            widgetsImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.widgets_1);
            ambientWidgetsImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.widgets_1_ambient);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);

        // Context.getColor exists from API 23 (M); older releases fall back to the Resources
        // variant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dateTextColor = context.getColor(R.color.date_text_color_1);
        } else {
            dateTextColor = context.getResources().getColor(R.color.date_text_color_1);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dateTextColorAmbient = context.getColor(R.color.date_text_color_ambient);
        } else {
            dateTextColorAmbient = context.getResources().getColor(R.color.date_text_color_ambient);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            battTextColor = context.getColor(R.color.batt_text_color_1);
        } else {
            battTextColor = context.getResources().getColor(R.color.batt_text_color_1);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            battTextColorAmbient = context.getColor(R.color.date_text_color_ambient);
        } else {
            battTextColorAmbient = context.getResources().getColor(R.color.date_text_color_ambient);
        }

        // The font file name is read from a string resource and loaded from the app's assets; the
        // same typeface is used for both text paints.
        dateTextTypeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font1));

        dateTextPaint = new Paint();
        dateTextPaint.setAntiAlias(true);
        dateTextPaint.setDither(true);
        dateTextPaint.setColor(dateTextColor);
        dateTextPaint.setTypeface(dateTextTypeface);
        dateTextPaint.setTextSize(context.getResources().getDimension(R.dimen._10sdp));

        battTextPaint = new Paint();
        battTextPaint.setAntiAlias(true);
        battTextPaint.setDither(true);
        battTextPaint.setColor(battTextColorAmbient);
        battTextPaint.setTypeface(dateTextTypeface);
        battTextPaint.setTextSize(context.getResources().getDimension(R.dimen._10sdp));

        Log.v("WATCH_TEST", "contstructor end");
    }
    /**
     * Plain factory that forwards to the package-private constructor.
     */
    public static AnalogWatchFace newInstance(Context context, Calendar calendar) {
        return new AnalogWatchFace(context, calendar);
    }

    /**
     * All layers are drawn at (0, 0) without scaling, so surfaceChanged must have resized the
     * bitmaps to the surface first or they will not line up with bounds.
     */
    public void draw(Canvas canvas, Rect bounds) {
        final long now = System.currentTimeMillis();
        calendar.setTimeInMillis(now);

        int width = bounds.width();
        int height = bounds.height();
        float mCenterX = width / 2f;
        float mCenterY = height / 2f;

        // Whole seconds give a ticking hand; when the seconds_sweep string is "true" the
        // milliseconds are added, so 15 s 500 ms gives 15.5 and 93 degrees instead of 90.
        float secondsRotation = calendar.get(Calendar.SECOND);
        if (context.getString(R.string.seconds_sweep).equals("true")) {
            secondsRotation = calendar.get(Calendar.SECOND)  + calendar.get(Calendar.MILLISECOND)/ 1000f;
        }


        final float secRot = secondsRotation * 6f;

        // Six degrees per minute plus a tenth of a degree per second; at 3:30:15 this is 180 + 1.5
        // = 181.5.
        final float minutesRotation = calendar.get(Calendar.MINUTE) * 6f
                + calendar.get(Calendar.SECOND) / 10f;

        // Calendar.HOUR runs 0 to 11, so 30 degrees per hour plus half a degree per minute; at
        // 3:30 this is 90 + 15 = 105.
        final float hoursRotation = (calendar.get(Calendar.HOUR) * 30f)
                + (calendar.get(Calendar.MINUTE) / 2f);

        if (isAmbient) {

            // Both ambient branches draw the same layers without a second hand; the low-bit one
            // also turns off anti-aliasing on the shared bitmap paint, which stays off until
            // setAntiAlias turns it back on.
            if (isLowBitAmbient) {
                Log.v("AMBIENT_TEST", "isLowBitAmbient");
                bitmapPaint.setAntiAlias(false);
                Log.v("WATCH_TEST", "isAmbient && isLowBitAmbient");


                canvas.drawBitmap(ambientBackgroundImage, 0, 0, bitmapPaint);

                if (isRound) {
                    canvas.drawBitmap(ambientTicksCImage, 0, 0, bitmapPaint);
                } else {
                    canvas.drawBitmap(ambientTicksSImage, 0, 0, bitmapPaint);
                }

                drawGadgetDate(canvas, bounds);

                // Save the canvas state before we can begin to rotate it.
                canvas.save();
                canvas.rotate(hoursRotation, mCenterX, mCenterY);
                canvas.drawBitmap(ambientHourHandImage, 0, 0, bitmapPaint);

                // Canvas rotations accumulate, so rotating by the difference leaves the canvas at
                // the absolute minute angle; at 3:30:15 that is 181.5 - 105 = 76.5 more degrees.
                canvas.rotate(minutesRotation - hoursRotation, mCenterX, mCenterY);
                canvas.drawBitmap(ambientMinuteHandImage, 0, 0, bitmapPaint);

                // Restore the canvas' original orientation.
                canvas.restore();
            } else {
                canvas.drawBitmap(ambientBackgroundImage, 0, 0, bitmapPaint);

                if (isRound) {
                    canvas.drawBitmap(ambientTicksCImage, 0, 0, bitmapPaint);
                } else {
                    canvas.drawBitmap(ambientTicksSImage, 0, 0, bitmapPaint);
                }

                drawGadgetDate(canvas, bounds);

                // Save the canvas state before we can begin to rotate it.
                canvas.save();
                canvas.rotate(hoursRotation, mCenterX, mCenterY);
                canvas.drawBitmap(ambientHourHandImage, 0, 0, bitmapPaint);

                canvas.rotate(minutesRotation - hoursRotation, mCenterX, mCenterY);
                canvas.drawBitmap(ambientMinuteHandImage, 0, 0, bitmapPaint);


                // Restore the canvas' original orientation.
                canvas.restore();
            }


        } else {

            canvas.drawBitmap(backgroundImage, 0, 0, bitmapPaint);
            if (isRound) {
                canvas.drawBitmap(ticksImageC, 0, 0, bitmapPaint);
            } else {
                canvas.drawBitmap(ticksImageS, 0, 0, bitmapPaint);
            }

            drawGadgetDate(canvas, bounds);

            // Save the canvas state before we can begin to rotate it.
            canvas.save();

            canvas.rotate(hoursRotation, mCenterX, mCenterY);
            canvas.drawBitmap(hourHandImage, 0, 0, bitmapPaint);

            canvas.rotate(minutesRotation - hoursRotation, mCenterX, mCenterY);
            canvas.drawBitmap(minuteHandImage, 0, 0, bitmapPaint);

            // Same relative step again: 90 - 181.5 = -91.5 brings the canvas to the absolute 90
            // degrees of the second hand.
            canvas.rotate(secRot - minutesRotation, mCenterX, mCenterY);
            canvas.drawBitmap(secondHandImage, 0, 0, bitmapPaint);

            // Restore the canvas' original orientation.
            canvas.restore();
        }

    }

    /**
     * Draws the widget background and then the two text values; called from every draw branch
     * after the ticks and before the hands, so the hands paint over it.
     */
    private void drawGadgetDate(Canvas canvas, Rect bounds) {

        float mCenterX = bounds.width() / 2f;
        float mCenterY = bounds.height() / 2f;
        // Each widget box is a square a quarter of the face width. On a 400 x 400 face this gives
        // a date box of (150, 250, 250, 350) centred at y = 300 and a battery box of (150, 50,
        // 250, 150) centred at y = 100.
        float gWidth = bounds.width() / 4f;
        float gHeight = gWidth;

        // Date widget sits near the bottom edge, battery widget near the top edge.
        Rect dateArea = new Rect((int) Math.floor(mCenterX - (gWidth / 2)), (int) Math.floor(bounds.height() - gHeight - (gHeight / 2)), (int) Math.floor(mCenterX + (gWidth / 2)), (int) Math.floor(bounds.height() - gHeight + (gHeight / 2)));
        Rect batteryArea = new Rect((int) Math.floor(mCenterX - (gWidth / 2)), (int) Math.floor(gHeight - (gHeight / 2)), (int) Math.floor(mCenterX + (gWidth / 2)), (int) Math.floor(gHeight + (gHeight / 2)));

        // Text colours are reassigned on every call from the stored colour fields, so a colour
        // only lasts if it is written to those fields, as setDateTextPaint does.
        if (isAmbient) {
            dateTextPaint.setColor(dateTextColorAmbient);
            battTextPaint.setColor(dateTextColorAmbient);

            canvas.drawBitmap(ambientWidgetsImage, 0, 0, bitmapPaint);
        } else {
            Log.v("DATE_TEST_image", "crta sliku sada");
            dateTextPaint.setColor(dateTextColor);
            battTextPaint.setColor(battTextColor);
            canvas.drawBitmap(widgetsImage, 0, 0, bitmapPaint);
        }
        // Text anti-aliasing follows only the low-bit flag, regardless of whether ambient mode is
        // on.
        if (isLowBitAmbient) {
            dateTextPaint.setAntiAlias(false);
            battTextPaint.setAntiAlias(false);
        } else {
            dateTextPaint.setAntiAlias(true);
            battTextPaint.setAntiAlias(true);
        }

        int date = calendar.get(Calendar.DAY_OF_MONTH);
        String curDay;

        // Pads single-digit days so the text is always two characters wide, for example 7 becomes
        // "07".
        if (date < 10) {
            curDay = "0" + date;
        } else {
            curDay = String.valueOf(date);
        }
        float xOffset = computeXOffset(curDay, dateTextPaint, dateArea);
        float yOffset = computeYOffset(curDay, dateTextPaint, dateArea);
        canvas.drawText(curDay, xOffset, yOffset, dateTextPaint);

        String batPercent = batteryPercent + "%";
        float xBatOffset = computeXOffset(batPercent, battTextPaint, batteryArea);
        float yBatOffset = computeYOffset(batPercent, battTextPaint, batteryArea);
        canvas.drawText(batPercent, xBatOffset, yBatOffset, battTextPaint);

    }

    /**
     * Left edge for drawText, so that the measured advance width is centred on the box; a 30 px
     * wide "07" in a box centred at x = 200 starts at 185.
     */
    private float computeXOffset(String text, Paint paint, Rect watchBounds) {
        float centerX = watchBounds.exactCenterX();
        float timeLength = paint.measureText(text);
        return centerX - (timeLength / 2.0f);
    }


    /**
     * drawText takes a baseline, so half the glyph-bounds height is added to the box centre; 20 px
     * tall digits in a box centred at y = 300 get a baseline of 310, which centres glyphs that sit
     * on the baseline.
     */
    private float computeYOffset(String timeText, Paint paint, Rect watchBounds) {
        float centerY = watchBounds.exactCenterY();
        Rect textBounds = new Rect();
        paint.getTextBounds(timeText, 0, timeText.length(), textBounds);
        int textHeight = textBounds.height();
        return centerY + (textHeight / 2.0f);
    }

    public void setBatteryPercent(int batteryPercent) {
        this.batteryPercent = batteryPercent;
    }

    public void setIsAmbient(boolean isAmbient) {
        this.isAmbient = isAmbient;
    }

    public void setIsBurnInProtectionAndAmbient(boolean isBurnInProtection, boolean isLowBitAmbient) {
        this.isBurnInProtection = isBurnInProtection;
        this.isLowBitAmbient = isLowBitAmbient;
    }

    /**
     * Reports true if either burn-in protection or low-bit ambient is set.
     */
    public boolean getIsBurnInProtection() {
        return isBurnInProtection || isLowBitAmbient;
    }


    /**
     * Each replacement is scaled to the size the current bitmap has, which after surfaceChanged is
     * the surface size; all the image setters follow this rule and so need the current bitmaps to
     * be non-null.
     */
    public void setHourHandImage(Bitmap image, Bitmap amImage) {

        this.hourHandImage = getResizedBitmap(image, this.hourHandImage.getWidth(), this.hourHandImage.getHeight());
        this.ambientHourHandImage = getResizedBitmap(amImage, this.ambientHourHandImage.getWidth(), this.ambientHourHandImage.getHeight());
    }


    public void setMinuteHandImage(Bitmap image, Bitmap amImage) {

        this.minuteHandImage = getResizedBitmap(image, this.minuteHandImage.getWidth(), this.minuteHandImage.getHeight());
        this.ambientMinuteHandImage = getResizedBitmap(amImage, this.ambientMinuteHandImage.getWidth(), this.ambientMinuteHandImage.getHeight());
    }

    public void setSecondHandImage(Bitmap image) {
        this.secondHandImage = getResizedBitmap(image, this.secondHandImage.getWidth(), this.secondHandImage.getHeight());

    }

    public void setBackgroundImage(Bitmap image, Bitmap amImage) {
        this.backgroundImage = getResizedBitmap(image, this.backgroundImage.getWidth(), this.backgroundImage.getHeight());
        this.ambientBackgroundImage = getResizedBitmap(amImage, this.ambientBackgroundImage.getWidth(), this.ambientBackgroundImage.getHeight());
    }

    public void setTicksImage(Bitmap imageC, Bitmap amimageC, Bitmap imageS, Bitmap amimageS) {
        this.ticksImageC = getResizedBitmap(imageC, this.ticksImageC.getWidth(), this.ticksImageC.getHeight());
        this.ambientTicksCImage = getResizedBitmap(amimageC, this.ambientTicksCImage.getWidth(), this.ambientTicksCImage.getHeight());
        this.ticksImageS = getResizedBitmap(imageS, this.ticksImageS.getWidth(), this.ticksImageS.getHeight());
        this.ambientTicksSImage = getResizedBitmap(amimageS, this.ambientTicksSImage.getWidth(), this.ambientTicksSImage.getHeight());
    }

    /**
     * Stores the colours and typeface in the fields as well as in the paints, because
     * drawGadgetDate resets the paint colours from the fields on each draw.
     */
    public void setDateTextPaint(int color, int color_batt, Typeface typeface, Bitmap bitmap, Bitmap amBitmap) {
        this.dateTextColor = color;
        this.battTextColor = color_batt;
        this.dateTextTypeface = typeface;

        dateTextPaint.setColor(dateTextColor);
        dateTextPaint.setTypeface(dateTextTypeface);

        battTextPaint.setColor(battTextColor);
        battTextPaint.setTypeface(dateTextTypeface);

        this.widgetsImage = getResizedBitmap(bitmap, this.widgetsImage.getWidth(), this.widgetsImage.getHeight());
        this.ambientWidgetsImage = getResizedBitmap(amBitmap, this.ambientWidgetsImage.getWidth(), this.ambientWidgetsImage.getHeight());
    }

    public void setRound(boolean round) {
        isRound = round;
    }

    /**
     * The only way to restore anti-aliasing on the bitmap paint after a low-bit ambient draw has
     * turned it off.
     */
    public void setAntiAlias(boolean aa) {
        Log.v("WATCH_TEST", "anti alias: "+ aa);
        this.bitmapPaint.setAntiAlias(aa);
    }

    /**
     * Must run before the first draw and again whenever the surface size changes, because draw
     * places every bitmap at (0, 0) unscaled. Each call builds new scaled bitmaps from the current
     * ones.
     */
    public void surfaceChanged(int width, int height) {
        hourHandImage = getResizedBitmap(hourHandImage, width, height);
        minuteHandImage = getResizedBitmap(minuteHandImage, width, height);
        secondHandImage = getResizedBitmap(secondHandImage, width, height);
        backgroundImage = getResizedBitmap(backgroundImage, width, height);
        ticksImageC = getResizedBitmap(ticksImageC, width, height);
        ticksImageS = getResizedBitmap(ticksImageS, width, height);
        ambientHourHandImage = getResizedBitmap(ambientHourHandImage, width, height);
        ambientMinuteHandImage = getResizedBitmap(ambientMinuteHandImage, width, height);
        ambientBackgroundImage = Bitmap.createScaledBitmap(ambientBackgroundImage, width, height, false);

        ambientTicksCImage = getResizedBitmap(ambientTicksCImage, width, height);
        ambientTicksSImage = getResizedBitmap(ambientTicksSImage, width, height);
        widgetsImage = getResizedBitmap(widgetsImage, width, height);
        ambientWidgetsImage = getResizedBitmap(ambientWidgetsImage, width, height);

    }


    /**
     * Creates a new ARGB_8888 bitmap of the target size and draws the source into it through a
     * scale matrix pivoted at the origin, with bitmap filtering on. A 200 x 200 source and a 400 x
     * 400 target give ratios of 2.0 on both axes. Bitmap.createBitmap throws
     * IllegalArgumentException when the target width or height is zero or negative.
     */
    public Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        float ratioX = newWidth / (float) bitmap.getWidth();
        float ratioY = newHeight / (float) bitmap.getHeight();

        float pivotX = 0;
        float pivotY = 0;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, pivotX, pivotY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

        return scaledBitmap;
    }

}
