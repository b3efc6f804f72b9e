// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin): only the members this project calls.
// Sign-in Intent: action ACTION_SIGN_IN, extras "serverClientId" (set when an id token is asked for) and
// "requestEmail". Result Intent: "id", "displayName", "photoUrl", "idToken" (kept only when the last sign-in
// Intent asked for one), or "statusCode" on failure (12501 = cancelled; a null Intent or no "id" = cancelled).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
    static boolean idTokenRequested;
    private static GoogleSignInAccount lastAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        int status = data == null ? 12501 : data.getIntExtra("statusCode", 0);
        if (status == 0 && data.getStringExtra("id") == null) status = 12501;
        if (status != 0) return Task.forException(new ApiException(status));
        String photo = data.getStringExtra("photoUrl");
        lastAccount = new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("displayName"),
                photo == null ? null : Uri.parse(photo), idTokenRequested ? data.getStringExtra("idToken") : null);
        return Task.forResult(lastAccount);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }
}
