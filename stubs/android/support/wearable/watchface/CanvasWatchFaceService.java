/*
 * Stand-in for the Wear OS watch-face host's CanvasWatchFaceService (the Wear support library is
 * not served): a plain Service whose Engine the host drives through its callbacks, and which draws
 * one frame on the holder's canvas for each invalidate().
 */
package android.support.wearable.watchface;

import android.app.Service;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

public abstract class CanvasWatchFaceService extends Service {
    public static final String PROPERTY_BURN_IN_PROTECTION = "burn_in_protection";
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";

    public abstract Engine onCreateEngine();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public class Engine {
        private final Handler handler = new Handler(Looper.myLooper());
        private final Runnable drawFrame = this::drawFrame;
        private SurfaceHolder holder;
        private boolean visible;
        private boolean inAmbientMode;

        public void onCreate(SurfaceHolder holder) {
            this.holder = holder;
        }

        public void setWatchFaceStyle(WatchFaceStyle style) {
        }

        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        public void onApplyWindowInsets(WindowInsets insets) {
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            this.inAmbientMode = inAmbientMode;
        }

        public void onTimeTick() {
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        public void onDestroy() {
            handler.removeCallbacks(drawFrame);
        }

        public boolean isVisible() {
            return visible;
        }

        public boolean isInAmbientMode() {
            return inAmbientMode;
        }

        /** Asks for one frame; requests made before it is drawn share it. */
        public void invalidate() {
            handler.removeCallbacks(drawFrame);
            handler.post(drawFrame);
        }

        private void drawFrame() {
            Canvas canvas = holder.lockCanvas();
            onDraw(canvas, holder.getSurfaceFrame());
            holder.unlockCanvasAndPost(canvas);
        }
    }
}
