// Ad service stand-in: an ad request and its builder. No ad is fetched.
package com.google.android.gms.ads;

public class e {

    public static class a_2 {

        public e d() {
            return new e();
        }
    }
}
