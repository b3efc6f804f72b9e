/*
 * Builds a full-screen, transparent WebView on top of the host activity, exposes a Java object to
 * the page's JavaScript, and can overlay a draggable reload button. loadWebView creates the view
 * and reads the three flag fields at that moment. webViewCallback, reload and destroy act on
 * whichever view was loaded last. After destroy sets the field to null, those calls do nothing
 * until the next load. isMove is shared by the button's touch and click listeners so that a drag
 * is not also taken as a tap.
 */
package com.seldalia.play68appsdk.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.seldalia.play68appsdk.Play68SdkManager;

public class WebViewManager {

    private final Activity mActivity;
    private WebView mWebView;
    private FrameLayout.LayoutParams mLayoutParams;
    /**
     * Set true by the touch listener once a single move step passes 2 pixels on either axis, and
     * reset on each press. The click listener skips the reload while it is true, so releasing a
     * drag does not reload the page.
     */
    private Boolean isMove = false;

    /**
     * 设置是否显示刷新按钮
     */
    private Boolean refreshButtonOn = false;

    /**
     * 设置是否保持屏幕唤醒状态
     */
    private Boolean keepScreenOn = true;

    /**
     * 设置webview内容是否为调试状态
     */
    private Boolean webContentDebug = false;

    public WebViewManager(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * jsInner becomes visible to page scripts as a global object named jsTagName. Each call builds
     * a fresh WebView and overwrites mWebView, so destroy and the other methods only reach the
     * most recently loaded view.
     */
    public void loadWebView(Object jsInner, String jsTagName, String webUrl) {

        mWebView = new WebView(mActivity);
        // destroy() paused the timers of every WebView in the process; this page needs them
        mWebView.resumeTimers();
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // 支持自动加载图片
        webSettings.setLoadsImagesAutomatically(true);
        // 设置编码格式
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setUseWideViewPort(false);
        // 不使用缓存
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(true);
        // The transparent background lets the activity's own content show through wherever the
        // page paints nothing.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.addJavascriptInterface(jsInner, jsTagName);
        mWebView.loadUrl(webUrl);
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing URLs to an external browser.
        mWebView.setWebViewClient(new WebViewClient());

        // 在debug里面可以实现webview远程调试,通过chrome://inspect/devices
        if (webContentDebug || Play68SdkManager.isApkInDebug(mActivity)) {
            // This switch is static and covers every WebView in the process. Nothing here turns it
            // back off.
            WebView.setWebContentsDebuggingEnabled(true);
        }
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Returning true tells the WebView the alert is handled here, and the page script
                // stays blocked until result.confirm() runs from the OK button. Because the dialog
                // cannot be cancelled, the back key cannot leave the script waiting forever.
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle("JS Alert");
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, (dialogInterface, which) -> result.confirm());
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
                return true;
            }
        });
        // Kept in a field so the posted attach step below can use it.
        mLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        if (this.keepScreenOn) {
            mWebView.setKeepScreenOn(true);   // 保持屏幕唤醒
        }

        // 刷新按钮
        if (this.refreshButtonOn) {
            // The button becomes a child of the WebView before the WebView itself is attached, so
            // both appear together.
            this.refreshButton();
        }

        // runOnUiThread runs at once when the caller is already on the UI thread, and otherwise
        // queues the attach. The view is added as a match-parent layer above the existing content.
        mActivity.runOnUiThread(() -> mActivity.addContentView(mWebView, mLayoutParams));
    }

    // 刷新按钮
    private void refreshButton() {
        // The button sits at the WebView's top-left corner. A tap reloads the page, and a drag
        // moves the button, clamped to the screen edges.
        final Button button = new Button(mActivity);
        button.setText("重新加载");
        button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        Drawable back = button.getBackground();
        // Alpha 100 out of 255 makes the button background partly see-through over the page.
        back.setAlpha(100);
        button.setOnClickListener(view -> {
            if (!isMove) {
                mWebView.reload();
            }
        });
        // 设置按钮可移动

        // 获取屏幕尺寸
        DisplayMetrics displayMetrics = mActivity.getResources().getDisplayMetrics();
        // Screen size is read once, when the button is created, so a later size change keeps the
        // old clamping limits.
        final int screenWidth = displayMetrics.widthPixels;
        final int screenHeight = displayMetrics.heightPixels;

        button.setOnTouchListener(new View.OnTouchListener() {
            // These hold raw screen coordinates from the previous event, so each move applies only
            // the distance covered since then.
            int lastX, lastY; // 记录手指按下或移动过程中的最后位置

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = (int) event.getRawX(); // 记录手指按下的X坐标
                        lastY = (int) event.getRawY(); // 记录手指按下的Y坐标
                        isMove = false;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) event.getRawX() - lastX; // 计算手指在X轴上的移动距离
                        int dy = (int) event.getRawY() - lastY; // 计算手指在Y轴上的移动距离
                        // Example: a 200-pixel-wide button at left 50, right 250, dragged by dx =
                        // -80, gives left -30. The first clamp sets left to 0 and right to 200,
                        // keeping the width.
                        int left = v.getLeft() + dx; // 计算按钮左边界
                        int top = v.getTop() + dy; // 计算按钮上边界
                        int right = v.getRight() + dx; // 计算按钮右边界
                        int bottom = v.getBottom() + dy; // 计算按钮下边界

                        // 限制按钮移动的边界，使其不能完全移出屏幕
                        if (left < 0) {
                            left = 0;
                            right = left + v.getWidth();
                        }
                        if (right > screenWidth) {
                            right = screenWidth;
                            left = right - v.getWidth();
                        }
                        if (top < 0) {
                            top = 0;
                            bottom = top + v.getHeight();
                        }
                        if (bottom > screenHeight) {
                            bottom = screenHeight;
                            top = bottom - v.getHeight();
                        }

                        v.layout(left, top, right, bottom); // 设置按钮新的位置

                        // 更新最后位置
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();

                        // The threshold applies to each step, not to the total distance: a drag
                        // made of steps of 2 pixels or less still counts as a tap.
                        if (Math.abs(dx) > 2 || Math.abs(dy) > 2) {
                            isMove = true;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        break;
                }
                return false; // 返回false以确保按钮点击事件仍然生效
            }
        });

        // WebView is a ViewGroup, so the button is drawn over the page content.
        mWebView.addView(button);

    }

    /**
     * Safe to call from any thread: the script is queued onto the WebView's thread. The second
     * null check is needed because destroy may run between posting and execution.
     */
    public void webViewCallback(String script) {
        if (mWebView == null) {
            return;
        }
        // 在这里要做判空处理 防止在强制退出时 mWebview已经为null
        mWebView.post(() -> {
            if (mWebView == null) {
                return;
            }
            // The result callback is empty, so any value the script returns is dropped.
            mWebView.evaluateJavascript(script, value -> {
            });
        });
    }

    public void reload() {
        if (mWebView != null) {
            mWebView.reload();
        }
    }

    /**
     * The view is detached from its parent first, then paused, stripped of child views such as the
     * reload button, and finally destroyed. Nulling the field afterwards turns the other methods
     * into no-ops.
     */
    public void destroy() {
        if (mWebView != null) {

            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent != null) {
                parent.removeView(mWebView);
            }

            // pauseTimers is process-wide. It stops the timers of every WebView in the app, until
            // the next loadWebView resumes them.
            mWebView.onPause();
            mWebView.removeAllViews();
            mWebView.destroyDrawingCache();

            //通过pauseTimers()方法可以停止所有Webview的内置计时器，通过resumeTimers()方法可以重新启动计时器。
            mWebView.pauseTimers();

            mWebView.destroy();

            mWebView = null;

        }
    }

    /**
     * These setters only affect the next loadWebView call; setKeepScreenOn also sets the WebView
     * already loaded.
     */
    public void setRefreshButton(Boolean bool) {
        this.refreshButtonOn = bool;
    }

    /**
     * Unlike the other setters, this one also updates a view that is already loaded.
     */
    public void setKeepScreenOn(Boolean bool) {
        this.keepScreenOn = bool;
        if (mWebView != null) mWebView.setKeepScreenOn(bool);
    }

    public void setWebContentDebug(Boolean bool) {
        this.webContentDebug = bool;
    }

}
