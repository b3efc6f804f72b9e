// Stand-in for the Facebook SDK (com.facebook): only the members this project calls.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** Returns false for results that are not a Facebook login's. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return requestCode == LoginManager.REQUEST_CODE
                && LoginManager.getInstance().onActivityResult(this, resultCode, data);
    }
}
