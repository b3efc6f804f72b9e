/*
 * Holds one cross-promotion video entry parsed from a server JSON reply, plus two process-wide
 * settings taken from the same reply. parseApiData sets the static PAD_PERCENT and INTERVAL and
 * builds one instance per list entry, all sharing the reply's size and position. The getters
 * return empty strings in place of null text and scale sizes and offsets by a display density. A
 * parse error ends the parse, and the entries built before it are still returned.
 */
package com.seldalia.play68appsdk.lib;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrossingData {
    /**
     * Tablet scale for size and position. A reply value of 0 becomes 1, and the value lasts across
     * parses until a later reply sets it again.
     */
    public static double PAD_PERCENT = 1;
    /**
     * A reply without show_interval leaves the earlier value in place.
     */
    public static int INTERVAL = 0; // show_interval
    private final String videoUri;
    private final String videoPic;
    private final String mTitle;
    private final String mMessage;
    private final String jumpUrl;
    private final String packageName;
    private final int x;
    private final int y;
    /**
     * Not final because the size getters replace a 0 with a default of 200 in place.
     */
    private int mWidth;
    private int mHeight;

    public CrossingData(String videoUri, String videoPic, String title, String message, String jumpUrl,
                        String packageName, int width, int height, int x, int y) {
        this.videoUri = videoUri;
        this.videoPic = videoPic;
        this.mTitle = title;
        this.mMessage = message;
        this.jumpUrl = jumpUrl;
        this.packageName = packageName;
        this.mWidth = width;
        this.mHeight = height;
        this.x = x;
        this.y = y;
    }

    public String getVideoUri() {
        return this.videoUri == null ? "" : this.videoUri;
    }

    public String getVideoPic() {
        return this.videoPic == null ? "" : this.videoPic;
    }

    public String getTitle() {
        return this.mTitle == null ? "" : this.mTitle;
    }

    public String getMessage() {
        return this.mMessage == null ? "" : this.mMessage;
    }

    public String getJumpUrl() {
        return this.jumpUrl == null ? "" : this.jumpUrl;
    }

    public String getPackageName() { return this.packageName == null ? "" : this.packageName; }

    /**
     * Example: a width of 0 at density 2.0 gives 200 * 2.0 = 400. A density of 0 or less returns
     * the unscaled value, and the cast truncates, so 101 * 1.5 = 151.5 becomes 151.
     */
    public int getWidth(float density) {
        if (mWidth == 0) mWidth = 200;
        if (density > 0)
            return (int) (mWidth * density);
        return mWidth;
    }

    public int getHeight(float density) {
        if (mHeight == 0) mHeight = 200;
        if (density > 0)
            return (int) (mHeight * density);
        return mHeight;
    }

    /**
     * Unlike the size, a 0 offset gets no default and stays 0.
     */
    public int getX(float density) {
        if (density > 0)
            return (int) (this.x * density);
        return x;
    }

    public int getY(float density) {
        if (density > 0)
            return (int) (this.y * density);
        return y;
    }

    public static List<CrossingData> parseApiData(String apiJson, String currentPackageName) {
        List<CrossingData> list = new ArrayList<>();
        try {
            JSONObject data = new JSONObject(apiJson);
            // A non-zero code logs the whole reply and returns an empty list. getInt and getString
            // throw when a key is missing, which lands in the catch.
            if (data.getInt("code") == 0) {
                JSONObject jsonData = data.getJSONObject("data");
                int width = jsonData.getInt("width");
                int height = jsonData.getInt("height");
                int posX = jsonData.getInt("pos_x");
                int posY = jsonData.getInt("pos_y");
                // The statics are set before the list is read, so they keep their new values even
                // if a later entry fails to parse.
                if (jsonData.has("pad_percent")) {
                    PAD_PERCENT = jsonData.getDouble("pad_percent");
                    if (PAD_PERCENT == 0) PAD_PERCENT = 1;
                }
                if (jsonData.has("show_interval")) {
                    INTERVAL = jsonData.getInt("show_interval");
                }
                JSONArray adListData = jsonData.getJSONArray("list");
                for (int i = 0; i < adListData.length(); i ++) {
                    JSONObject adData = adListData.getJSONObject(i);
                    String packageName = adData.getString("package_name");
                    // skip the entry that points to the current app
                    if (TextUtils.isEmpty(packageName) || !packageName.equals(currentPackageName)) {
                        CrossingData crossingData = new CrossingData(adData.getString("video_url"), adData.getString("video_pic"),
                                adData.getString("title"), adData.getString("message"), adData.getString("jump_url"),
                                packageName, width, height, posX, posY);
                        list.add(crossingData);
                    }
                }
            } else {
                Util.log(apiJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
}
