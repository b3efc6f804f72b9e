/*
 * Runs Google Sign-In for an activity. The constructor at once launches the sign-in screen with
 * startActivityForResult under REQUEST_CODE. The host must pass the activity result to
 * handleActivityResult, which turns the account into a map (id, name, photo, type "1") and keeps
 * its ID token for getIdToken. getLastAccount reads an account that is already signed in without
 * showing any screen. RESULT_CODE keeps the status of the last failed sign-in. userMap and
 * userJson are static helpers that build the same four-key shape as a Map or a JSONObject.
 */
package com.seldalia.play68appsdk.manager;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.lib.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayLoginManager {

    private final Activity mActivity;
    private final String webClientId;
    /**
     * handleActivityResult ignores results carrying any other request code, so this must stay
     * distinct from the host's other request codes.
     */
    public static int REQUEST_CODE = 100;
    /**
     * Zero until a sign-in fails; a later success does not reset it.
     */
    public int RESULT_CODE = 0;
    /**
     * Updated by handleActivityResult and getLastAccount. An ID token is only requested when a
     * webClientId is given.
     */
    private String idToken;

    public GooglePlayLoginManager(Activity activity, String webClientId) {
        mActivity = activity;
        this.webClientId = webClientId;
        init();
    }

    private void init() {
        GoogleSignInOptions gso;
        // With no web client id, no ID token is requested, so getIdToken keeps returning "".
        if (webClientId == null) {
            gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();
        } else {
            gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(webClientId)
                    .requestEmail()
                    .build();
        }
        try {
            // A finishing or destroyed activity gets no sign-in screen, and so no activity result
            // ever arrives.
            if (null != mActivity && !mActivity.isFinishing()  && !mActivity.isDestroyed()) {
                Intent signInIntent = GoogleSignIn.getClient(mActivity, gso).getSignInIntent();
                mActivity.startActivityForResult(signInIntent, REQUEST_CODE);
            }
        } catch (Exception e) {
            // Failures while launching are only printed; the caller is not told.
            e.printStackTrace();
        }
    }

    public String getIdToken() {
        return idToken == null ? "" : idToken;
    }

    /**
     * Returns a map only on a successful sign-in for REQUEST_CODE. It returns null for other
     * request codes, for an account with no id, and for every ApiException; the exceptions also
     * show a toast and set RESULT_CODE.
     */
    public Map<String, String> handleActivityResult(
            int requestCode, int resultCode, Intent data) {
        Map<String, String> _userMap = null;
        if (requestCode == REQUEST_CODE) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when the sign-in failed or was cancelled.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (null != account) {
                    String id = account.getId();
                    // A missing id returns null before idToken is touched, so the previous token
                    // remains.
                    if (id == null) {
                        return null;
                    }
                    String name = account.getDisplayName();
                    // A missing display name becomes "" here, while getLastAccount falls back to
                    // the id instead.
                    name = (name == null) ? "" : name;
                    String photo = account.getPhotoUrl() == null ? "" : account.getPhotoUrl().toString();
                    _userMap = userMap(id, name, photo, "1");
                    idToken = account.getIdToken();
                }
            } catch (ApiException e) {
                // The ApiException status code indicates the detailed failure reason.
                Util.log("handleActivityResult:" + e.getStatusCode() + "\n" + e.getMessage());
                // Stored before branching, so the caller can read the failure status after
                // receiving null.
                RESULT_CODE = e.getStatusCode();
                if (e.getStatusCode() == 12501) { // 12501 user cancel
                    Util.toast(mActivity, mActivity.getString(R.string.user_cancel_login));
                    Util.log("signInResult:failed reason= " + mActivity.getString(R.string.user_cancel_login));
                    return null;
                } else if (e.getStatusCode() == 12500) { // 12500, Google Play failure
                    Util.toast(mActivity, mActivity.getString(R.string.please_install_google_play));
                    Util.log("signInResult:failed reason= " + mActivity.getString(R.string.please_install_google_play));
                    return null;
                } else {
                    // Any other status is shown to the user as the code, a colon and the
                    // exception's message.
                    Util.toast(mActivity, e.getStatusCode() + ":" + e.getLocalizedMessage());
                    Util.log("signInResult:failed code= " + e.getStatusCode());
                    return null;
                }
            }
        }
        return _userMap;
    }

    /**
     * Reads the account cached from an earlier sign-in without showing any screen. It returns null
     * when there is none or it has no id; otherwise it refreshes idToken and returns the type "1"
     * map.
     */
    public Map<String, String> getLastAccount() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
        if (null != account) {
            Map<String,String> userInfo = new HashMap<>();
            String urlStr;
            String id = account.getId();
            if (id == null) {
                return null;
            }
            // Falls back to the id when there is no display name, so name is never null.
            String name = account.getDisplayName() == null ? id : account.getDisplayName();
            userInfo.put("id", id);
            userInfo.put("name", name);
            urlStr = account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : "";
            userInfo.put("photo", urlStr);
            idToken = account.getIdToken();
            userInfo.put("type", "1");
            return userInfo;
        }
        return null;
    }

    /**
     * Builds the id, name and photo map. The type key is added only when type is non-null, so a
     * null type gives three keys.
     */
    public static Map<String,String> userMap(String id, String name, String photo, String type) {
        Map<String, String> userInfo = new HashMap<>();
        userInfo.put("id", id);
        userInfo.put("name", name);
        userInfo.put("photo", photo);
        if (type != null) {
            userInfo.put("type", type);
        }
        return userInfo;
    }

    /**
     * JSON form of userMap. A JSONException is only printed, and the object is returned with
     * whatever keys were already put.
     */
    public static JSONObject userJson(String id, String name, String photo, String type) {
        JSONObject userInfo = new JSONObject();
        try {
            userInfo.put("id", id);
            userInfo.put("name", name);
            userInfo.put("photo", photo);
            if (type != null) {
                userInfo.put("type", type);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return userInfo;
    }

    private void quit() {
        mActivity.finish();
    }
}
