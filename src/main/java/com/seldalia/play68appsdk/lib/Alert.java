/*
 * Shows simple two-button dialogs over an activity through one shared Alert, held behind a weak
 * reference so it can be collected when no caller keeps it. Each dialog is built and shown on the
 * UI thread and, while it is visible, kept in a list. onPause and onResume use that list to hide
 * and reshow the dialogs. A dialog leaves the list when one of its buttons dismisses it. Dialogs
 * are created against the activity last passed to getInstance.
 */
package com.seldalia.play68appsdk.lib;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import com.seldalia.play68appsdk.classes.SelfDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class Alert {
    /**
     * Once the referent is collected, the next getInstance builds a fresh Alert with an empty
     * list.
     */
    private static WeakReference<Alert> sAlertWeakReference;
    /**
     * Holds the dialogs that were shown and have not yet been closed by a button; a dialog enters
     * only after show() ran.
     */
    private final List<SelfDialog> mSimpleDialogList;
    private Activity mActivity;

    private Alert(Activity activity) {
        mSimpleDialogList = new ArrayList<>();
        this.mActivity = activity;
    }

    public void setActivity(Activity activity) {
        // Passing the same activity keeps the list, so a resumed activity still finds its hidden
        // dialogs.
        if (activity != mActivity) mSimpleDialogList.clear();
        this.mActivity = activity;
    }

    /**
     * Synchronized so concurrent callers cannot each create an instance. An existing instance is
     * rebound to the given activity, which later dialogs then use; the dialogs of an earlier
     * activity are dropped, as they went with its window.
     */
    public synchronized static Alert getInstance(Activity activity) {
        Alert alert = null;
        if (sAlertWeakReference != null) {
            alert = sAlertWeakReference.get();
        }
        if (alert == null) {
            alert = new Alert(activity);
            sAlertWeakReference = new WeakReference<>(alert);
        } else {
            alert.setActivity(activity);
        }
        return alert;
    }

    public void alertDialog(String title, String message) {
        mActivity.runOnUiThread(()-> {
            SelfDialog dialog = new SelfDialog(mActivity);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setYesOnclickListener("OK", () -> {
                mSimpleDialogList.remove(dialog);
                dialog.dismiss();
            });
            dialog.setNoOnclickListener("gone",null);
            // A finishing activity cannot host a new window, so the dialog is neither shown nor
            // tracked.
            if (!mActivity.isFinishing()) {
                dialog.show();
                mSimpleDialogList.add(dialog);
            }
        });
    }

    public void simpleDialog(String title, String message, String positive, String negative,
                      boolean flipButtonOrder,
                      clickListener positiveOnClick,
                      clickListener negativeOnClick) {
        mActivity.runOnUiThread(()->{
            SelfDialog dialog = new SelfDialog(mActivity);
            if (flipButtonOrder) {
                dialog.setFlipButton(true);
            }
            dialog.setTitle(title);
            // Only text containing an anchor tag is parsed as HTML, so other markup shows
            // literally; message must be non-null because contains is called on it.
            if (message.contains("<a href")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    dialog.setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    dialog.setMessage(Html.fromHtml(message));
                }
            } else {
                dialog.setMessage(message);
            }
            // Both listeners are invoked without a null check, so callers must pass non-null ones;
            // the caller's action runs before the dialog is dismissed.
            dialog.setYesOnclickListener(positive, () -> {
                positiveOnClick.onClick();
                mSimpleDialogList.remove(dialog);
                dialog.dismiss();
            });
            dialog.setNoOnclickListener(negative, () -> {
                negativeOnClick.onClick();
                mSimpleDialogList.remove(dialog);
                dialog.dismiss();
            });
            if (!mActivity.isFinishing()) {
                dialog.show();
                mSimpleDialogList.add(dialog);
            }
        });
    }

    public void onPause() {
        // Dialogs are hidden, not dismissed, and stay in the list so onResume can show them again.
        if (mSimpleDialogList.size() == 0) return;
        for (SelfDialog selfDialog : mSimpleDialogList) {
            if (selfDialog != null) {
                selfDialog.hide();
            }
        }
    }

    public void onResume() {
        if (mSimpleDialogList.size() == 0) return;
        // A zero-delay post moves the reshow to a later pass of the main loop. The activity is
        // checked again at that point, because it may have started finishing.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            for (SelfDialog selfDialog : mSimpleDialogList) {
                if (selfDialog != null) {
                    if (mActivity !=null && !mActivity.isFinishing()) {
                        selfDialog.show();
                    }
                }
            }
        }, 0);
    }

    public interface clickListener {
        void onClick();
    }
}
