/*
 * Implements SurfaceHolder over one square ARGB bitmap so the engine's frames can be inspected:
 * lockCanvas clears it and hands out a canvas on it, and unlockCanvasAndPost only counts the
 * frame.
 */
package com.caldevo.smart.watch.sync.software;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * The watch's screen, as the host hands it to the face: a square bitmap that each frame is drawn
 * on, counting the frames.
 */
class BitmapSurfaceHolder implements SurfaceHolder {
    final Bitmap bitmap;
    /**
     * Tests compare this before and after an action to learn how many frames were drawn.
     */
    int frames;

    BitmapSurfaceHolder(int size) {
        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    }

    @Override
    public Canvas lockCanvas() {
        // Clearing to transparent means the bitmap shows only the latest frame, so callers copy it
        // before another frame is drawn.
        bitmap.eraseColor(0);
        return new Canvas(bitmap);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        frames++;
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }

    @Override
    public Surface getSurface() {
        return null;
    }
}
