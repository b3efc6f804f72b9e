/*
 * Shows the email offer page from a JSON object passed in the starting intent, falling back to an
 * empty object when the extra is missing or does not parse. The object picks the screen
 * orientation and the shown text. The send button checks the typed address before handing it to
 * EmailApi, and the answer is brought back to the UI thread. Success closes the page; failure logs
 * and shows a toast and leaves the page open.
 */
package com.seldalia.play68appsdk.manager;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.seldalia.play68appsdk.Play68SdkManager;
import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.lib.EmailApi;
import com.seldalia.play68appsdk.lib.Util;

import org.json.JSONObject;

/**
 * The email page: shows the offer from the email service's appInfo (extra MAIL_INFO_TAG) and sends
 * the address the user types. It closes once the service took the address.
 */
public class EmailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty object keeps the opt lookups below working when there is no extra or parsing
        // fails.
        JSONObject appInfo = new JSONObject();
        String info = getIntent().getStringExtra(Play68SdkManager.MAIL_INFO_TAG);
        if (info != null) {
            try {
                appInfo = new JSONObject(info);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Only the exact string yes picks landscape; anything else, including a missing key, gives
        // portrait.
        setRequestedOrientation("yes".equals(appInfo.optString("orientation_landscape"))
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_email);
        String content = appInfo.optString("content");
        TextView contentView = findViewById(R.id.email_content);
        // Empty or missing content falls back to the default string resource.
        contentView.setText(TextUtils.isEmpty(content) ? getString(R.string.email_content) : content);
        EditText input = findViewById(R.id.email_input);
        findViewById(R.id.email_send).setOnClickListener(view -> {
            String email = input.getText().toString().trim();
            if (!email.contains("@")) {
                Util.toast(this, getString(R.string.email_invalid));
                return;
            }
            // The answer comes from a background request, so finishing and toasting are posted to
            // the UI thread.
            EmailApi.sendEmail(this, email, (b, d) -> runOnUiThread(() -> {
                if (b) {
                    finish();
                } else {
                    Util.log(d.toString());
                    Util.toast(this, getString(R.string.email_send_fail));
                }
            }));
        });
    }
}
