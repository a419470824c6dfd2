/*
 * Tests AlarmReceiver and the boot receiver. Each test stores a row through AlarmDatabase,
 * broadcasts an intent to the receivers the manifest declares, and reads the notification and
 * scheduled alarms from Robolectric's shadows. Times are compared in whole seconds through at830,
 * which MainActivityTest also uses.
 */
package doug.nasc.fertilalarmpt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The two receivers, called with their intents on a row stored as MainActivity stores it. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's AlarmManager, from which the receivers' scheduled alarms are read back.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    /** Stores the alarm at 08:30, on or off, with a fertile window starting daysFromToday away. */
    private void store(String enabled, int daysFromToday) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, daysFromToday);
        // The last argument is the window's first day as year-month-day, with a zero-based,
        // unpadded month, for example 2027-0-13.
        new AlarmDatabase(context).insertAlarm(enabled, "08:30", "8:30", "", "", "",
                start.get(Calendar.YEAR) + "-" + start.get(Calendar.MONTH) + "-" + start.get(Calendar.DATE));
    }

    /** Sends the intent as Android would, to the receivers that the manifest declares. */
    private void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        // Delivery is posted to the main looper, so idle runs the receiver before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 08:30 on the day daysFromToday away, in seconds. */
    static long at830(int daysFromToday) {
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DATE, daysFromToday);
        due.set(Calendar.HOUR_OF_DAY, 8);
        due.set(Calendar.MINUTE, 30);
        due.set(Calendar.SECOND, 0);
        // MILLISECOND keeps the current value, so dividing by 1000 drops it; callers also divide
        // trigger times by 1000, so only whole seconds are compared.
        return due.getTimeInMillis() / 1000;
    }

    @Test
    public void firedAlarmNotifiesAndSetsTheNextFutureDayOfTheWindow() {
        // The window began two days ago and still has days ahead, so the receiver notifies and
        // sets another alarm.
        store("true", -2);
        broadcast(new Intent(context, AlarmReceiver.class));

        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Você está em dia fértil.", shadowOf(notification).getContentText().toString());
        assertEquals(context.getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());
        assertEquals("default_notification_channel_id", notification.getChannelId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // The next 08:30 in the window is today's if that time is still ahead, otherwise
        // tomorrow's.
        long next = at830(0) * 1000 > System.currentTimeMillis() ? at830(0) : at830(1);
        assertEquals(next, alarms.peekNextScheduledAlarm().getTriggerAtMs() / 1000);
    }

    @Test
    public void noAlarmOnceTheWindowHasPassed() {
        // A five-day window that began five days ago ended yesterday, so no alarm is set.
        store("true", -5);
        broadcast(new Intent(context, AlarmReceiver.class));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void bootSetsTheStoredAlarmAgainOnlyWhenOn() {
        store("false", 3);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        store("true", 3);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Once the row is stored as on, boot sets it again for 08:30 three days ahead.
        assertEquals(at830(3), alarms.peekNextScheduledAlarm().getTriggerAtMs() / 1000);
    }
}
