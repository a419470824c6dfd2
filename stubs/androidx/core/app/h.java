// Stand-in for the notification builder that AlarmReceiver imports: each call hands on to android.app.Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class h {

    public static class c_2 {

        private final Notification.Builder builder;

        public c_2(Context context, String channelId) {
            builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        }

        public void g(CharSequence text) {
            builder.setContentText(text);
        }

        public void j(int icon) {
            builder.setSmallIcon(icon);
        }

        public void f(CharSequence title) {
            builder.setContentTitle(title);
        }

        public void h(int defaults) {
            builder.setDefaults(defaults);
        }

        public void d(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
        }

        public void e(PendingIntent intent) {
            builder.setContentIntent(intent);
        }

        public void k(CharSequence ticker) {
            builder.setTicker(ticker);
        }

        public void l(long[] pattern) {
            builder.setVibrate(pattern);
        }

        public Notification a() {
            return builder.build();
        }
    }
}
