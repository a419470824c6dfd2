/*
 * Posts the fertile-day notification when the scheduled alarm broadcast arrives, and then arms the
 * same alarm again. onReceive reads the stored alarm string from AlarmDatabase, shows the
 * notification through showNotification, and works out the next due time from the stored hour,
 * minute and day. The PendingIntent it arms targets this receiver with request code 0, the same
 * one MainActivity builds. So a later set or cancel from either side replaces that alarm rather
 * than adding a second one.
 */
package doug.nasc.fertilalarmpt;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver{
	
	/**
	 * Opened fresh on each broadcast in onReceive and closed right after the single read.
	 */
	AlarmDatabase store = null;
	private NotificationManager notificationManager;
	/**
	 * Parsed from the stored time in onReceive and read only there.
	 */
	int hour;
	int minute;
	
	private void notifyFertileDay(Context context) {
		showNotification("Você está em dia fértil.",context);
	}
	
	public void showNotification(String message, Context context) {

		
        // Fetched lazily on first use, since a receiver only gets a Context when a call supplies
        // one.
        if (notificationManager == null) {
            notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        
        NotificationCompat.Builder builder;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	
            String channelId = "default_notification_channel_id";
            String channelTitle = "default_notification_channel_title";
            NotificationChannel notificationChannel =
                    notificationManager.getNotificationChannel(channelId);
            // The channel is created only when absent, so existing devices keep its first settings
            // even if the vibration or importance here is changed.
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(channelId, channelTitle, NotificationManager.IMPORTANCE_HIGH);
                //Configure the notification channel.
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationManager.createNotificationChannel(notificationChannel);
            }
            builder = new NotificationCompat.Builder(context, channelId);
            Intent notificationIntent = new Intent(context, MainActivity.class);
     
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
     
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity when the notification is
            // tapped, instead of stacking a new one.
            PendingIntent intent = PendingIntent.getActivity(context, 0,
                    notificationIntent, 0);
            builder.setContentText(message);
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setAutoCancel(true);
            builder.setContentIntent(intent);
            builder.setTicker(message);
            builder.setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            
        }
        else
        {
        	// Below Android O the channel id is ignored by the builder; the fields set below match
        	// the O branch.
        	builder = new NotificationCompat.Builder(context, "default_notification_channel_id");
            Intent notificationIntent = new Intent(context, MainActivity.class);
     
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
     
            PendingIntent intent = PendingIntent.getActivity(context, 0,
                    notificationIntent, 0);
            builder.setContentText(message);
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setAutoCancel(true);
            builder.setContentIntent(intent);
            builder.setTicker(message);
            builder.setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        }
		Notification mNotification = builder.build();
		
		// The fixed id 0 makes each new notification replace the previous one rather than pile up.
		notificationManager.notify(0, mNotification);
		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		store = new AlarmDatabase(context);
		
		String lastTime = store.getLastAlarmTime();
		store.close();
		
		// Hour and minute come from the first two ':' fields. The third field, a year-month-day
		// date, is read only after the notification, so a string without it still notifies but
		// then throws before the alarm is armed again.
		String[] arr = lastTime.split(":");
		hour = Integer.parseInt(arr[0]);
		minute = Integer.parseInt(arr[1]);
		
		// A failure while building or posting the notification is shown as a toast, so the
		// scheduling below still runs.
		try {
			notifyFertileDay(context);
		}
		catch(Exception e){
			 Toast.makeText(context, e.getMessage(),Toast.LENGTH_SHORT).show();
		}

		
		String[]scheduledDate = arr[2].split("-");
		//We need to set alarm for the next future valid date
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent myIntent = new Intent(context, AlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, 0);
		Calendar currentDate = Calendar.getInstance();
		Calendar dueDate = (Calendar) currentDate.clone();
		dueDate.set(Calendar.HOUR_OF_DAY,hour);
		dueDate.set(Calendar.MINUTE,minute);
		dueDate.set(Calendar.SECOND, 0);
		//Set day
		dueDate.set(Calendar.YEAR, Integer.parseInt(scheduledDate[0]));
		// The month goes into Calendar.MONTH unchanged, so the stored value must be zero-based, as
		// MainActivity writes it from Calendar.MONTH.
		dueDate.set(Calendar.MONTH, Integer.parseInt(scheduledDate[1]));
		dueDate.set(Calendar.DATE, Integer.parseInt(scheduledDate[2]));
		// Tries the stored day and the four days after it at the stored time, and arms the first
		// one later than now. E.g. stored day two days ago at 08:00 with now 09:00: two days ago,
		// yesterday and today at 08:00 are past, so tomorrow at 08:00 is set. If all five are
		// past, no alarm is set.
		for(int i=0;i<5;i++) {
			if(dueDate.after(currentDate)) {
				alarmManager.set(AlarmManager.RTC_WAKEUP, dueDate.getTimeInMillis(), pendingIntent);
				break;
			}
			dueDate.add(Calendar.DATE, 1);
		}

	}

}
