// Stand-in for the AppsFlyer SDK (com.appsflyer): the type init takes. No conversion data exists
// here, so no callbacks are ever delivered.
package com.appsflyer;

public interface AppsFlyerConversionListener {
}
