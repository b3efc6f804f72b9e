/*
 * Signs a user in with Facebook and hands the result to a loginCallback as a user map or an error
 * message. The constructor runs init at once. A current, unexpired access token skips the login
 * screen and goes straight to a Graph "me" request. Otherwise init registers a callback on the
 * shared LoginManager and starts a read-permission login, whose result only arrives once the host
 * activity forwards it through onActivityResult. Both paths end in getLoginInfo. mAccessToken, set
 * by either path, is also the token that friends sends.
 */
package com.seldalia.play68appsdk.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.lib.Util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class FacebookLoginManager {

    private final Activity mActivity;
    private final loginCallback mLoginCallback;
    /**
     * Stays null when a valid token already existed at construction, because no interactive login
     * is started then.
     */
    private CallbackManager mCallbackManager;

    /**
     * Null until init finds a valid token or the login callback's onSuccess stores one; friends
     * passes whatever value is here.
     */
    private AccessToken mAccessToken;

    public FacebookLoginManager(Activity activity, loginCallback loginCallback) {
        mActivity = activity;
        mLoginCallback = loginCallback;
        init();
    }

    private void init() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // An expired token is treated the same as no token, so the user goes through the full
        // login again.
        if (accessToken != null && !accessToken.isExpired()) {
            mAccessToken = accessToken;
            getLoginInfo(accessToken);
        } else {
            mCallbackManager = CallbackManager.Factory.create();

            LoginManager.getInstance().registerCallback(mCallbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            // Stored before the profile request so that later friends calls run
                            // with the freshly granted token.
                            mAccessToken = loginResult.getAccessToken();
                            getLoginInfo(mAccessToken);
                        }

                        @Override
                        public void onCancel() {
                            // Cancel and error both end in a null map plus a message, so callers
                            // tell success from failure by which argument is non-null.
                            handleLoginResult(null, "User Cancel");
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            handleLoginResult(null, exception.getLocalizedMessage());
                        }
                    });
            // Two permissions by default. user_friends is added only when the
            // enable_fb_user_friends string resource is non-empty; for example, a value of ""
            // keeps the two-item list.
            List<String> permissions = Arrays.asList("public_profile", "email");
            String fb_friend = mActivity.getString(R.string.enable_fb_user_friends);
            if (!TextUtils.isEmpty(fb_friend)) {
                permissions = Arrays.asList("public_profile", "email", "user_friends");
            }
            LoginManager.getInstance().logInWithReadPermissions(mActivity, permissions);
        }
    }

    /**
     * Sends an asynchronous Graph "me" request. Its callback turns the returned object into the
     * id, name, photo and type map, or reports "Object null" when no object came back.
     */
    private void getLoginInfo(AccessToken accessToken) {
        GraphRequest request = GraphRequest.newMeRequest(accessToken,
                (object, response) -> {
                    if (null != object) {
                        String name = object.optString("name");
                        String id = object.optString("id");
                        // The photo URL sits two levels deep, at picture.data.url; if either level
                        // is missing, photo stays "".
                        JSONObject pictureObject = object.optJSONObject("picture");
                        String photo = "";
                        if (pictureObject != null) {
                            JSONObject data = pictureObject.optJSONObject("data");
                            if (data != null) {
                                photo = data.optString("url");
                            }
                        }
                        Map<String, String> userInfo = new HashMap<>();
                        userInfo.put("id", id);
                        userInfo.put("name", name);
                        userInfo.put("photo", photo);
                        // "3" tags the map as a Facebook login; GooglePlayLoginManager uses "1"
                        // for its accounts.
                        userInfo.put("type", "3");
                        handleLoginResult(userInfo, null);
                    } else {
                        handleLoginResult(null, "Object null");
                    }
                }
        );
        Bundle parameters = new Bundle();
        // gender and email are requested, but the callback above reads only id, name and picture.
        parameters.putString("fields", "id,name,gender,picture,email");
        request.setParameters(parameters);
        request.executeAsync();
    }


    /**
     * In every call here exactly one of userInfo and error is non-null; with no callback
     * registered the result is dropped.
     */
    private void handleLoginResult(Map<String, String> userInfo, String error) {
        if (mLoginCallback != null) {
            mLoginCallback.onResult(userInfo, error);
        }
    }

    /**
     * mCallbackManager is only set when init() started an interactive login; otherwise the result
     * is not Facebook's.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mCallbackManager != null) mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fetches up to 100 friends of facebookId and always calls cb.onCompleted exactly once. Each
     * entry holds id, name and a photo URL. On any JSON failure the array holds only the friends
     * parsed before the failure; for example, if the third entry lacks "name", two entries are
     * returned.
     */
    public void friends(final String facebookId, final friendsCallback cb) {
        GraphRequest.Callback callback = response -> {
                JSONObject object = response.getJSONObject();
                JSONArray jsonArray = new JSONArray();
                try {
                    // a failed request carries no JSON object
                    if (object == null) throw new JSONException("no JSON object");
                    JSONArray data = object.getJSONObject("friends").getJSONArray("data");
                    Util.log(data.toString());
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject userInfo = new JSONObject();
                        JSONObject friend = data.getJSONObject(i);
                        userInfo.put("id", friend.getString("id"));
                        userInfo.put("name", Util.safeString(friend.getString("name")));
                        // The photo URL is built from the friend's id rather than read from the
                        // response.
                        String url = "https://graph.facebook.com/" + friend.getString("id") + "/picture?type=large";
                        userInfo.put("photo", url);
                        jsonArray.put(userInfo);
                    }
                } catch (JSONException e) {
                    Util.log("friends: " + e.getLocalizedMessage());
                    Util.log("friends response: " + response.toString());
                    e.printStackTrace();
                }
                cb.onCompleted(jsonArray);
        };
        GraphRequest request = GraphRequest.newGraphPathRequest(
                mAccessToken,
                "/" + facebookId + "/?fields=friends.limit(100)",
                callback);
        request.executeAsync();
    }

    public interface loginCallback {
        void onResult(Map<String, String> userMap, String errorMessage);
    }

    public interface friendsCallback {
        void onCompleted(JSONArray json);
    }
}
