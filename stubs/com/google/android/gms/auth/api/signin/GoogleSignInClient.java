// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin): only the members this project calls.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        // Only in this stub does building the Intent decide whether the next result keeps its id
        // token.
        GoogleSignIn.idTokenRequested = options.serverClientId != null;
        return new Intent(GoogleSignIn.ACTION_SIGN_IN)
                .putExtra("serverClientId", options.serverClientId)
                .putExtra("requestEmail", options.email);
    }
}
