/*
 * Embeds the SDK in an Activity. onCreate builds one Play68SdkManager, picks its ad manager from
 * the launching intent, sets whether the cache job runs and loads the web page. Every later
 * lifecycle, back and result callback is then forwarded to that same manager.
 */
package com.seldalia.play68appsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The example host: a game app's Activity does this much to embed the SDK.
 */
public class ExampleHostActivity extends Activity {
    /**
     * Package-private so that tests in the same package can reach the manager as host.sdk.
     */
    Play68SdkManager sdk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sdk = new Play68SdkManager(this, null);
        String ironSourceAppKey = getIntent().getStringExtra("ironSourceAppKey");
        // A plain Intent, as HostTest.startHost() sends, has no ironSourceAppKey extra, so tests
        // take the initAdMobManager branch.
        if (ironSourceAppKey != null) sdk.initIronSourceManager(ironSourceAppKey);
        else sdk.initAdMobManager();
        // The cache job stays off unless the launching intent sets the enableCacheJob extra.
        sdk.setEnableCacheJob(getIntent().getBooleanExtra("enableCacheJob", false));
        sdk.loadWebView(sdk::webViewCallback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        sdk.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sdk.onResume();
    }

    @Override
    protected void onDestroy() {
        sdk.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        sdk.onBackPressed();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sdk.onActivityResult(requestCode, resultCode, data);
    }
}
