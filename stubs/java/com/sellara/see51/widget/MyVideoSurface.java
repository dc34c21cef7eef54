/*
 * Stand-in for the camera SDK's video surface: a View that shows the last decoded RGB24 frame
 * scaled to its size.
 */
package com.sellara.see51.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

public class MyVideoSurface extends View {
    private final Rect dst = new Rect();
    private Bitmap frame;
    private int frameWidth;
    private int wantWidth;
    private int wantHeight;
    private volatile boolean paused;

    public MyVideoSurface(Context context) {
        super(context);
    }

    /** The size the view asks for. */
    public void resetRatio(int w, int h) {
        wantWidth = w;
        wantHeight = h;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (wantWidth > 0 && wantHeight > 0) {
            setMeasuredDimension(resolveSize(wantWidth, widthMeasureSpec),
                    resolveSize(wantHeight, heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void onResume() {
        paused = false;
        postInvalidate();
    }

    public void onPause() {
        paused = true;
    }

    /** Takes a frame from any thread; ignored while paused or when rgb24 is too short. */
    public void update(byte[] rgb24, int w, int h) {
        if (paused || rgb24 == null || w <= 0 || h <= 0 || rgb24.length < w * h * 3) return;
        int[] argb = new int[w * h];
        for (int i = 0, p = 0; i < argb.length; i++, p += 3) {
            argb[i] = 0xff000000 | ((rgb24[p] & 0xff) << 16) | ((rgb24[p + 1] & 0xff) << 8)
                    | (rgb24[p + 2] & 0xff);
        }
        Bitmap bmp = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
        synchronized (this) {
            frame = bmp;
            frameWidth = w;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bmp;
        synchronized (this) {
            bmp = frame;
        }
        if (bmp == null) return;
        dst.set(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(bmp, null, dst, null);
    }

    /** View width / frame width; 0 before a frame. */
    public synchronized float getZoomedScale() {
        return frameWidth == 0 ? 0 : (float) getWidth() / frameWidth;
    }
}
