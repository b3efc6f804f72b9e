// Stand-in for the IronSource SDK (com.ironsource.mediationsdk): only the members this project calls.
package com.ironsource.mediationsdk;

public final class ISBannerSize {
    public static final ISBannerSize SMART = new ISBannerSize();

    private ISBannerSize() {
    }
}
