/*
 * Builds a Firebase Dynamic Links short link for a long URI under the given domain prefix and
 * reports the result through the callback set in the constructor. One ShortUri can be reused; each
 * getShortUri call produces exactly one callback, with the short link or with the unchanged long
 * URI.
 */
package com.seldalia.play68appsdk.lib;

import android.app.Activity;
import android.net.Uri;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

/**
 * Shortens a link with Firebase Dynamic Links under domainPrefix. The callback gets the short link,
 * or the long one when shortening fails.
 */
public class ShortUri {
    private final Activity mActivity;
    private final String domainPrefix;
    private final ShortUriCallback mCallback;

    public interface ShortUriCallback {
        void onUri(String uri);
    }

    public ShortUri(Activity activity, String domainPrefix, ShortUriCallback cb) {
        mActivity = activity;
        this.domainPrefix = domainPrefix;
        mCallback = cb;
    }

    public void getShortUri(String longUri) {
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse(longUri))
                .setDomainUriPrefix(domainPrefix)
                .buildShortDynamicLink()
                .addOnCompleteListener(mActivity, task -> {
                    // A failed task, or a successful one with no short link, falls through to the
                    // long URI.
                    if (task.isSuccessful() && task.getResult().getShortLink() != null) {
                        mCallback.onUri(task.getResult().getShortLink().toString());
                    } else {
                        Util.log("short link failed: " + task.getException());
                        mCallback.onUri(longUri);
                    }
                });
    }
}
