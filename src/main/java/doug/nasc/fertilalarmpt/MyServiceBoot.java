/*
 * When its broadcast arrives, arms the AlarmReceiver alarm again from the stored time and date,
 * but only if the last stored alarm is enabled.
 */
package doug.nasc.fertilalarmpt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class MyServiceBoot extends BroadcastReceiver{
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		
		AlarmDatabase store = new AlarmDatabase(context);

		if(store.isLastAlarmEnabled()){

			// Uses the same 'hour:minute:date' layout and the same PendingIntent as AlarmReceiver,
			// so this is the alarm MainActivity cancels.
			String lastTime = store.getLastAlarmTime();
			store.close();
			
			String[] arr = lastTime.split(":");
			int hour = Integer.parseInt(arr[0]);
			int minute = Integer.parseInt(arr[1]);
			
	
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
			dueDate.set(Calendar.MONTH, Integer.parseInt(scheduledDate[1]));
			dueDate.set(Calendar.DATE, Integer.parseInt(scheduledDate[2]));
			// E.g. a stored day three days back arms today at the stored time if that time is
			// still ahead, otherwise tomorrow. A day five or more days back sets nothing.
			for(int i=0;i<5;i++) {
				if(dueDate.after(currentDate)) {
					alarmManager.set(AlarmManager.RTC_WAKEUP, dueDate.getTimeInMillis(), pendingIntent);
					break;
				}
				dueDate.add(Calendar.DATE, 1);
			}
		}
		store.close();

	}

}
