// Ad service stand-in: initialisation, which completes at once.
package com.google.android.gms.ads;

import android.content.Context;

public class n {

    public static void a(Context context, y.c_2 listener) {
        listener.a(new y.b_2());
    }
}
