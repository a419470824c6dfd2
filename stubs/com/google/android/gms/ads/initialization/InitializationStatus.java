// Ad service stand-in: the initialisation status.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
