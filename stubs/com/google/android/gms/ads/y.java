// Ad service stand-in: the initialisation status and its listener.
package com.google.android.gms.ads;

public class y {

    public static class b_2 {
    }

    public interface c_2 {

        void a(b_2 status);
    }
}
