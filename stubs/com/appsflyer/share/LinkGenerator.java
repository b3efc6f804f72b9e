// Stand-in for the AppsFlyer SDK (com.appsflyer.share): only the members this project calls.
package com.appsflyer.share;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.CreateOneLinkHttpTask;

public class LinkGenerator {
    private final String oneLinkId;
    private String channel;
    private String campaign;
    private String referrer;

    LinkGenerator(String oneLinkId) {
        this.oneLinkId = oneLinkId;
    }

    public LinkGenerator setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public LinkGenerator setCampaign(String campaign) {
        this.campaign = campaign;
        return this;
    }

    public LinkGenerator setReferrerCustomerId(String referrer) {
        this.referrer = referrer;
        return this;
    }

    /** Answers https://invite.example/<oneLinkId>?channel=..&campaign=..&referrer=.. (the ones set). */
    public void generateLink(Context context, CreateOneLinkHttpTask.ResponseListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (oneLinkId == null || oneLinkId.isEmpty()) {
            handler.post(() -> listener.onResponseError("No OneLink id"));
            return;
        }
        // The link is built locally from the fields set, with no network request; the AppsFlyer
        // SDK asks its servers to create the link.
        Uri.Builder b = new Uri.Builder().scheme("https").authority("invite.example").appendPath(oneLinkId);
        if (channel != null) b.appendQueryParameter("channel", channel);
        if (campaign != null) b.appendQueryParameter("campaign", campaign);
        if (referrer != null) b.appendQueryParameter("referrer", referrer);
        String url = b.build().toString();
        handler.post(() -> listener.onResponse(url));
    }
}
