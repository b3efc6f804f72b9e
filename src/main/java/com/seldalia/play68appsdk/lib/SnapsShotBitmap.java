package com.seldalia.play68appsdk.lib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.IntBuffer;

/**
 * Reads a region of a GL surface into a Bitmap. x and y are GL window coordinates (origin bottom
 * left), so the rows read come bottom-up and are flipped for the Bitmap.
 */
public class SnapsShotBitmap {
    private final Activity mActivity;
    private final GLSurfaceView mGLSurfaceView;

    public interface BitmapCallback {
        void onBitmap(Bitmap bitmap);
    }

    public SnapsShotBitmap(Activity activity, GLSurfaceView glSurfaceView) {
        mActivity = activity;
        mGLSurfaceView = glSurfaceView;
    }

    /**
     * cb runs on the UI thread; it gets null when reading failed.
     */
    public void captureBitmap(int x, int y, int w, int h, BitmapCallback cb) {
        mGLSurfaceView.queueEvent(() -> {
            Bitmap bitmap = null;
            try {
                int[] rgba = new int[w * h];
                IntBuffer buffer = IntBuffer.wrap(rgba);
                buffer.position(0);
                GLES20.glReadPixels(x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
                // Each int holds the bytes R,G,B,A read little-endian (0xAABBGGRR): swap R and B.
                int[] argb = new int[w * h];
                for (int i = 0; i < h; i++) {
                    for (int j = 0; j < w; j++) {
                        int p = rgba[i * w + j];
                        argb[(h - 1 - i) * w + j] = (p & 0xff00ff00) | ((p << 16) & 0x00ff0000) | ((p >> 16) & 0xff);
                    }
                }
                bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
            } catch (Exception e) {
                e.printStackTrace();
            }
            final Bitmap result = bitmap;
            mActivity.runOnUiThread(() -> cb.onBitmap(result));
        });
    }
}
