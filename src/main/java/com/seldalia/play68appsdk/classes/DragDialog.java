package com.seldalia.play68appsdk.classes;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.seldalia.play68appsdk.lib.Util;

/**
 * A dialog whose window follows the finger, kept inside the screen size given by
 * setScreenWidthHeight. The window must use gravity START|TOP so x/y are its top-left corner.
 */
public class DragDialog extends Dialog {
    private int screenWidth, screenHeight;
    private int lastX, lastY;
    private boolean isMove;

    public DragDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setScreenWidthHeight(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Touches the dialog's views do not consume arrive here, in raw screen coordinates. Until the
     * finger has moved more than 2 px from where it went down the gesture still counts as a click.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Window window = getWindow();
        if (window == null) return super.onTouchEvent(event);
        WindowManager.LayoutParams params = window.getAttributes();
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                isMove = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = x - lastX;
                int dy = y - lastY;
                if (!isMove && Math.abs(dx) <= 2 && Math.abs(dy) <= 2) break;
                isMove = true;
                View decor = window.getDecorView();
                params.x = Math.max(0, Math.min(params.x + dx, screenWidth - decor.getWidth()));
                params.y = Math.max(0, Math.min(params.y + dy, screenHeight - decor.getHeight()));
                window.setAttributes(params);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                if (isMove) {
                    onMoveEnd(params.x, params.y);
                } else {
                    onClick();
                }
                break;
        }
        return true;
    }

    public void onClick() {
        Util.log("DragDialog onClick");
    }

    public void onMoveEnd(int x, int y) {
        Util.log("DragDialog onMoveEnd x: " + x + " y: " + y);
    }
}
