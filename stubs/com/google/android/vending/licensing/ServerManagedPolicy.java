// Stand-in for the licence check (not rebuilt here): the policy and its answer reasons.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
    /** The server could not be asked; the app offers a retry. */
    public static final int RETRY = 1;
    /** The server answered that this install is not licensed. */
    public static final int NOT_LICENSED = 2;

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
