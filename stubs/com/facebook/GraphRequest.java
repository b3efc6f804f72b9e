// Stand-in for the Facebook SDK (com.facebook): only the members this project calls.
// Answers from an in-process graph of the users a test registered with registerUser.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GraphRequest {
    private static final Map<String, String[]> users = new HashMap<>();
    private final AccessToken token;
    private final String path;
    private final GraphJSONObjectCallback meCallback;
    private final Callback callback;
    private Bundle parameters;

    /** Test setter: adds (or replaces) a user of the graph. */
    public static void registerUser(String id, String name, String pictureUrl, String... friendIds) {
        String[] user = new String[friendIds.length + 2];
        user[0] = name;
        user[1] = pictureUrl;
        System.arraycopy(friendIds, 0, user, 2, friendIds.length);
        users.put(id, user);
    }

    private GraphRequest(AccessToken token, String path, GraphJSONObjectCallback meCallback, Callback callback) {
        this.token = token;
        this.path = path;
        this.meCallback = meCallback;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, null, callback, null);
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, null, callback);
    }

    /**
     * Stored but never read, so the requested fields do not change the answer, unlike the Graph
     * API, where the fields parameter chooses what comes back.
     */
    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            GraphResponse response = execute();
            if (meCallback != null) meCallback.onCompleted(response.getJSONObject(), response);
            else if (callback != null) callback.onCompleted(response);
        });
    }

    // The me request answers id, name and picture; a path "/<id>/?fields=friends.limit(n)" answers
    // id and at most n registered friends.
    private GraphResponse execute() {
        // Only a missing token fails; an expired token still gets an answer here, where the Graph
        // API returns an error.
        if (token == null) return new GraphResponse(null, "No access token");
        String id = token.getUserId();
        int limit = Integer.MAX_VALUE;
        if (path != null) {
            // Only a friends query matches, and any other path gives an error response. For
            // example, "/42/?fields=friends.limit(2)" asks for user 42 and at most 2 friends, and
            // a friend id with no registered user is skipped without counting toward the limit.
            Matcher m = Pattern.compile("^/?([^/?]+)/?\\?fields=friends(\\.limit\\((\\d+)\\))?$").matcher(path);
            if (!m.find()) return new GraphResponse(null, "Unknown path " + path);
            id = m.group(1);
            if (m.group(3) != null) limit = Integer.parseInt(m.group(3));
        }
        String[] user = users.get(id);
        if (user == null) return new GraphResponse(null, "Unknown user " + id);
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            if (path == null) {
                object.put("name", user[0]);
                object.put("picture", new JSONObject().put("data", new JSONObject().put("url", user[1])));
            } else {
                JSONArray data = new JSONArray();
                for (int i = 2; i < user.length && data.length() < limit; i++) {
                    String[] friend = users.get(user[i]);
                    if (friend != null) data.put(new JSONObject().put("id", user[i]).put("name", friend[0]));
                }
                object.put("friends", new JSONObject().put("data", data));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new GraphResponse(object, null);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
