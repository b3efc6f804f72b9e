/*
 * Portrait login screen with a Google Play button and a Facebook button, both handled by a
 * Play68SdkManager. When that manager reports a user, the map is wrapped in a UserInfoParcelable
 * under "userInfo", returned as the result, and the screen finishes. Activity results are
 * forwarded to the manager so the sign-in flows it starts can complete.
 */
package com.seldalia.play68appsdk.manager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.seldalia.play68appsdk.Play68SdkManager;
import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.lib.UserInfoParcelable;

public class LoginActivity extends Activity {

    /**
     * The request code that starts this screen. It is also sent as the resultCode of setResult,
     * so callers must compare against it rather than RESULT_OK.
     */
    public static final int LOGIN_ACTIVITY_CODE = 1018;
    private Play68SdkManager mPlay68SdkManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mPlay68SdkManager = new Play68SdkManager(this, null);
        // Runs once a login produces a user map. It returns the map to the caller and closes the
        // screen.
        mPlay68SdkManager.setCustomLoginHandler(userInfo -> {
            Intent data = new Intent();
            Bundle bundle = new Bundle();
            UserInfoParcelable userInfoP = new UserInfoParcelable();
            userInfoP.map = userInfo;
            bundle.putParcelable("userInfo", userInfoP);
            data.putExtras(bundle);
            setResult(LOGIN_ACTIVITY_CODE, data);
            finish();
        });
        findViewById(R.id.gp_login).setOnClickListener(view -> mPlay68SdkManager.startGPLogin());
        findViewById(R.id.fb_login).setOnClickListener(view -> mPlay68SdkManager.startFbLogin());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both sign-in flows return through activity results, so without this forwarding neither
        // login could finish.
        super.onActivityResult(requestCode, resultCode, data);
        if (mPlay68SdkManager != null) {
            mPlay68SdkManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
