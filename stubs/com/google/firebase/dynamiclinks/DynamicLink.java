// Stand-in for Firebase Dynamic Links (com.google.firebase.dynamiclinks): only the members this project calls.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class DynamicLink {

    public static final class Builder {
        private Uri link;
        private String prefix;

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

        // The short link is the prefix plus a base-36 hash of the long link; a prefix that is not an
        // http(s) URL fails.
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            Uri p = Uri.parse(prefix);
            if (!("https".equals(p.getScheme()) || "http".equals(p.getScheme())) || p.getHost() == null) {
                return Task.forException(new IllegalArgumentException("invalid domain uri prefix: " + prefix));
            }
            String hash = Long.toString(link.toString().hashCode() & 0xffffffffL, 36);
            return Task.forResult(new ShortDynamicLink(Uri.parse(prefix.replaceAll("/+$", "") + "/" + hash)));
        }
    }
}
