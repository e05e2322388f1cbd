// Stand-in for the licence server (not rebuilt here). It always refuses: every check answers
// dontAllow with the not-licensed reason, never allow.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(ServerManagedPolicy.NOT_LICENSED);
    }
}
