package com.seldalia.play68appsdk.classes;

import android.app.Dialog;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.seldalia.play68appsdk.R;

/**
 * Title, message and yes/no buttons. It cannot be cancelled by back or an outside touch, so only a
 * button closes it (through its listener).
 */
public class SelfDialog extends Dialog {
    private final TextView mTitle;
    private final TextView mMessage;
    private final Button mYes;
    private final Button mNo;

    public interface onYesOnclickListener {
        void onYesClick();
    }

    public interface onNoOnclickListener {
        void onNoClick();
    }

    public SelfDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.self_dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        mTitle = findViewById(R.id.self_dialog_title);
        mMessage = findViewById(R.id.self_dialog_message);
        mMessage.setMovementMethod(LinkMovementMethod.getInstance());
        mYes = findViewById(R.id.self_dialog_yes);
        mNo = findViewById(R.id.self_dialog_no);
    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void setMessage(CharSequence message) {
        mMessage.setText(message);
    }

    /**
     * The text "gone" hides the button. A null listener makes a click do nothing.
     */
    public void setYesOnclickListener(String text, onYesOnclickListener listener) {
        setButton(mYes, text, listener == null ? null : v -> listener.onYesClick());
    }

    public void setNoOnclickListener(String text, onNoOnclickListener listener) {
        setButton(mNo, text, listener == null ? null : v -> listener.onNoClick());
    }

    private void setButton(Button button, String text, View.OnClickListener listener) {
        button.setVisibility("gone".equals(text) ? View.GONE : View.VISIBLE);
        button.setText(text);
        button.setOnClickListener(listener);
    }

    /**
     * Normally "no" sits left of "yes"; flipped, "yes" comes first.
     */
    public void setFlipButton(boolean flip) {
        ViewGroup row = (ViewGroup) mYes.getParent();
        row.removeView(mYes);
        row.addView(mYes, flip ? 0 : row.getChildCount());
    }
}
