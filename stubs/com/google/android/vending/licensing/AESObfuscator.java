// Stand-in for the licence check (not rebuilt here): the policy's obfuscator; it keeps nothing.
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String packageName, String deviceId) {
    }
}
