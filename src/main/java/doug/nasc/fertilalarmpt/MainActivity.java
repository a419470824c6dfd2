/*
 * Drives a three-screen flow tracked in screen: the menu (1), the fertile-period form (2) and a
 * loading view (3). The menu's start button and the back key run NavigationTask, which shows the
 * loading view for two seconds and then opens the form, or, on the way back, the menu, possibly
 * after an interstitial ad. Opening the form creates an AlarmDatabase, loads records on a
 * background thread and restores the widgets in loadSavedState; the restoring flag keeps listener
 * calls during that restore from saving. The switch, the time picker and, while the switch is on,
 * the calculate button go through saveAndScheduleAlarm, which cancels and then re-sets the
 * AlarmReceiver broadcast for the fertile start day.
 */
package doug.nasc.fertilalarmpt;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.Calendar;

public class MainActivity extends Activity {
	
	ArrayList<Alarm> records;
	AlarmDatabase store = null;
	/**
	 * Reset to 0 when the form is rebuilt and set to 1 once loadSavedState finishes.
	 */
	int state = 0;
	/**
	 * True while the form is being built and restored, so switch and time listeners do not save
	 * half-restored values.
	 */
	boolean restoring = true;
	Spinner cycleSpinner;
	Switch alarmSwitch;
	TimePicker timePicker;
	DateField dateSelector;
	/**
	 * Fertile window start as year-month-day with a zero-based month. While it is null,
	 * saveAndScheduleAlarm schedules nothing.
	 */
	String fertileStart = null;
	TextView periodText;
	TextView ovulationText;
	String fertileEnd;
	int screen = 1;
	private ProgressDialog loadingDialog;
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, 
                int monthOfYear, int dayOfMonth) {
        	dateSelector.setDate(year, monthOfYear, dayOfMonth);
        }
    };
    
    AdView adView;
    AdRequest.Builder adRequestBuilder;
    InterstitialAd interstitialAd = null;
    /**
     * Lets the interstitial be shown at most once per activity instance.
     */
    boolean interstitialPending = true;
    ConsentManager consent;

	class NavigationTask extends AsyncTask<String, Void, String> {

		public int targetScreen = 1;

		/**
		 * Captures screen at creation, because onPreExecute switches to the loading view and sets
		 * screen to 3; reading screen later would always see 3.
		 */
		public NavigationTask() {
			targetScreen = screen;
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// The pause only keeps the loading view visible; nothing is computed.
				Thread.sleep(2000);
			} catch (InterruptedException e) {

			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			// Coming from the menu opens the form; otherwise the task returns to the menu, first
			// showing the interstitial if it is loaded and not yet shown. In that case the ad's
			// onAdClosed listener opens the menu instead of this call.
			if (targetScreen == 1) {
				showMainScreen();
			} else {
				if (interstitialPending) {
					// interstitialAd is created in showMenuScreen, so the menu must have been
					// shown before this runs.
					if (interstitialAd.isLoaded()) {
						interstitialPending = false;
						interstitialAd.show();
						return;
					}
				}
				showMenuScreen();
			}

		}

		@Override
		protected void onPreExecute() {
			showLoadingScreen();
		}

	}

	class LoadDataTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			// Fills records off the UI thread; widgets are touched only in onPostExecute, which
			// runs on the UI thread.
			store.loadAlarms(records);
			return "";

		}

		@Override
		protected void onPostExecute(String result) {
			loadSavedState();
		}

	}

	public void cancelAlarm() {

		// The intent and request code 0 match those used to set the alarm here and in
		// AlarmReceiver, so this cancel finds that alarm.
		Intent myIntent = new Intent(this, AlarmReceiver.class);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
				myIntent, 0);

		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);

	}

	public void loadSavedState() {

		String alarmDate = null;
		// Expects at least one record; an empty list throws here.
		Alarm alarm = records.get(0);

		if (alarm != null) {
			// Checking the switch fires its listener, which does nothing because restoring is
			// still true.
			if (alarm.enabled.equals("true"))
				alarmSwitch.setChecked(true);
			else
				alarmSwitch.setChecked(false);

			alarmDate = alarm.details;
			// Turns '-' back into '/', so the period text shown from field 4 gets back the
			// separators it had before being stored with '-'.
			if (alarmDate != null)
				alarmDate = alarmDate.replaceAll("-", "/");

			String auxFertile = alarm.fertileInfo;
			if (auxFertile != null && !auxFertile.equals("")) {
				// Only the first ';' field, the fertile start day, is kept.
				String[] auxArr = auxFertile.split(";");
				fertileStart = auxArr[0];
			}

		}

		if (alarmDate != null && !alarmDate.equals("")) {
			// details holds ';'-separated fields: index 3 is the cycle length, 4 the period text
			// and 5 the ovulation text.
			String[] arr = alarmDate.split(";");
			String calDate = alarm.date;
			
			String[] auxArr = calDate.split("-");
			dateSelector.setDate(Integer.parseInt(auxArr[0]), Integer.parseInt(auxArr[1]), Integer.parseInt(auxArr[2]));
			
			// Spinner position is the cycle length minus 20, so a 28-day cycle selects position 8.
			cycleSpinner.setSelection(Integer.parseInt(arr[3]) - 20);
			periodText.setText(arr[4]);
			ovulationText.setText(arr[5]);

		}

		// Runs even when details is empty; time must have the form 'hour:minute'.
		String time = alarm.time;
		String[] arr2 = time.split(":");

		timePicker.setCurrentHour(Integer.parseInt(arr2[0]));
		timePicker.setCurrentMinute(Integer.parseInt(arr2[1]));
		

		if (state == 0)
			state = 1;

		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}

		// Cleared last, so every listener call caused by the restore above is ignored.
		restoring = false;
	}

	public void saveAndScheduleAlarm() {

		String isEnabled;

		if (alarmSwitch.isChecked())
			isEnabled = "true";
		else
			isEnabled = "false";

		int hour = timePicker.getCurrentHour();
		int minute = timePicker.getCurrentMinute();

		String strHour = "" + hour;
		String strMinute = "" + minute;

		// Pads to two digits, e.g. 7 and 5 give '07:05', while the last argument keeps the
		// unpadded '7:5'.
		if (hour < 10)

			strHour = "0" + strHour;

		if (minute < 10)

			strMinute = "0" + strMinute;

		String finalTime = strHour + ":" + strMinute;
		store.updateAlarm("", isEnabled, finalTime, "" + hour + ":" + minute);
		boolean activate = isEnabled.equals("true");
		// Cancels first, so switching off or changing the time leaves no earlier alarm behind.
		cancelAlarm();
		
		if(activate)
		{
			if(fertileStart!=null) {
				
				String[]scheduledDate = fertileStart.split("-");
				AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
				Intent myIntent = new Intent(MainActivity.this, AlarmReceiver.class);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.this, 0, myIntent, 0);
				Calendar currentDate = Calendar.getInstance();
				Calendar dueDate = (Calendar) currentDate.clone();
				dueDate.set(Calendar.HOUR_OF_DAY,hour);
				dueDate.set(Calendar.MINUTE,minute);
				dueDate.set(Calendar.SECOND, 0);
				//Set day
				dueDate.set(Calendar.YEAR, Integer.parseInt(scheduledDate[0]));
				// fertileStart holds a zero-based month, which matches Calendar.MONTH.
				dueDate.set(Calendar.MONTH, Integer.parseInt(scheduledDate[1]));
				dueDate.set(Calendar.DATE, Integer.parseInt(scheduledDate[2]));
				// Same search as in AlarmReceiver: the fertile start day and the four days after
				// it at the chosen time. The first one still in the future is armed, and none if
				// all five are past.
				for(int i=0;i<5;i++) {
					if(dueDate.after(currentDate)) {
						alarmManager.set(AlarmManager.RTC_WAKEUP, dueDate.getTimeInMillis(), pendingIntent);
						break;
					}
					dueDate.add(Calendar.DATE, 1);
				}
			}
		}

	}

	public void showMainScreen() {

		screen = 2;
		// Stays true until loadSavedState, so the listeners attached below ignore the calls caused
		// by their own setup.
		restoring = true;
		setContentView(R.layout.activity_main);

		// A fresh list is needed before LoadDataTask fills it.
		records = new ArrayList<Alarm>();

		LinearLayout rl = (LinearLayout) findViewById(R.id.adMob);
		
		// A view can have only one parent, so the banner is detached from the previous layout and
		// reloaded before being added here. adView comes from showMenuScreen, which must have run
		// first.
		if(adView.getParent()!=null){
			((LinearLayout)adView.getParent()).removeView(adView);
			adView.loadAd(adRequestBuilder.build());
		}
		
		rl.addView(adView);
		
		
		
		state = 0;

		cycleSpinner = (Spinner) findViewById(R.id.spinner);

		// Position 8 means a 28-day cycle under the minus-20 mapping used in loadSavedState.
		cycleSpinner.setSelection(8);

		// Get current date by calender
		final Calendar c = Calendar.getInstance();

		Button btDate = (Button) findViewById(R.id.diaIniMens);

		btDate.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				new DatePickerDialog(MainActivity.this, dateSetListener, dateSelector.getYear(),
					dateSelector.getMonth(), dateSelector.getDay()).show();
			}
		});

		dateSelector = new DateField(btDate);
		// Calendar.MONTH is zero-based, the same as the month DatePickerDialog passes to setDate.
		dateSelector.date = c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DAY_OF_MONTH);
		dateSelector.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

		periodText = (TextView) findViewById(R.id.txt);
		ovulationText = (TextView) findViewById(R.id.txt2);

		Button btCalcular = (Button) findViewById(R.id.button1);

		btCalcular.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				int cycle = Integer.parseInt(cycleSpinner.getSelectedItem()
						.toString());

				// Both branches add the cycle length minus 16 days. For a 28-day cycle the window
				// starts 12 days after the chosen day and ends 4 days later (day 16), and
				// ovulation is shown 2 days before the end (day 14). A 30-day cycle shifts all
				// three by 2.
				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR, dateSelector.getYear());
				c.set(Calendar.MONTH, dateSelector.getMonth());
				c.set(Calendar.DAY_OF_MONTH, dateSelector.getDay());

				// 28 dias convertendo
				if (cycle >= 28)
					c.add(Calendar.DAY_OF_MONTH, (cycle - 28) + 12);
				else
					c.add(Calendar.DAY_OF_MONTH, 12 - (28 - cycle));

				// Displayed months add 1, while fertileStart and fertileEnd keep zero-based months
				// for Calendar.set.
				String value = "Periodo fertil (d/m) de: ( " + c.get(Calendar.DAY_OF_MONTH)
						+ "/" + (c.get(Calendar.MONTH) + 1) + " a ";

				String monthAux = "" + c.get(Calendar.MONTH);
				String dayAux = "" + c.get(Calendar.DAY_OF_MONTH);

				fertileStart = "" + c.get(Calendar.YEAR)
						+ "-"
						+ monthAux
						+ "-"
						+ dayAux;

				c.add(Calendar.DAY_OF_MONTH, 4);
				monthAux = "" + c.get(Calendar.MONTH);
				dayAux = "" + c.get(Calendar.DAY_OF_MONTH);
				fertileEnd = "" + c.get(Calendar.YEAR) + "-"
						+ monthAux + "-"
						+ dayAux;

				value += c.get(Calendar.DAY_OF_MONTH) + "/"
						+ (c.get(Calendar.MONTH) + 1) + " ) ";

				periodText.setText(value);
				c.add(Calendar.DAY_OF_MONTH, -2);
				ovulationText.setText("Ovulacao: " + c.get(Calendar.DAY_OF_MONTH)+"/"+(c.get(Calendar.MONTH)+1));

				// c now points at the ovulation day, so the first three arguments are its year,
				// zero-based month and day.
				store.updateAlarmDate("" + c.get(Calendar.YEAR), "" + c.get(Calendar.MONTH), "" + c.get(Calendar.DAY_OF_MONTH), "" + cycle, value.replaceAll("/", "-"), "Ovulacao: " + c.get(Calendar.DAY_OF_MONTH)+"-"+(c.get(Calendar.MONTH)+1), dateSelector, fertileStart);

				// Schedules again only while the switch is on, so the alarm follows the new
				// fertileStart.
				if (alarmSwitch.isChecked())
					saveAndScheduleAlarm();

			}
		});

		timePicker = (TimePicker) findViewById(R.id.timePicker1);
		timePicker.setIs24HourView(Boolean.TRUE);

		alarmSwitch = (Switch) findViewById(R.id.mySwitch);

		alarmSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						if (!restoring) {
							saveAndScheduleAlarm();
							String msg = "Alarm Off";
							if (isChecked) {
								msg = "Alarm On";
							}
							Toast.makeText(MainActivity.this, msg,
									Toast.LENGTH_SHORT).show();
						}
					}
				});

		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay,
					int minute) {

				// Once the form is restored, each time change saves and schedules the alarm again.
				if (!restoring)
					saveAndScheduleAlarm();
			}
		});

		// Must be assigned before LoadDataTask starts, since that task reads from it.
		store = new AlarmDatabase(this);

		new LoadDataTask().execute("");

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	public void showLoadingScreen() {
		
		screen = 3;
		setContentView(R.layout.loading);
	}

	public void showMenuScreen() {
		
		// The banner and the interstitial are built once per activity instance and kept across
		// visits to the menu.
		if(adView==null) {
			adView = new AdView(this);
			// The size, unit id and first load are set only after SDK initialization completes.
			MobileAds.initialize(this, new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus) {
					adView.setAdSize(AdSize.BANNER);
					adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
					adRequestBuilder = new AdRequest.Builder();
					adView.loadAd(adRequestBuilder.build());
				}
			});
			
		}
		
		if(interstitialAd==null) {
			// Prepare the interstitial ad
	        interstitialAd = new InterstitialAd(this);
	
	        // Insert the Ad Unit ID
	        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
	
	        // Closing the interstitial, which NavigationTask shows instead of the menu, brings the
	        // menu up.
	        interstitialAd.setAdListener(new AdListener() {
	            @Override
	            public void onAdClosed() {
	                showMenuScreen();
	            }
	        });
	        // Prepare Ad Request
	        AdRequest adRequest = new AdRequest.Builder()
	                .build();
	
	        // Start loading the interstitial ad in the background
	        interstitialAd.loadAd(adRequest);
		}

		screen = 1;
		setContentView(R.layout.menu);

		Button btStart = (Button) findViewById(R.id.btStart);

		btStart.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				new NavigationTask().execute("");
			}
		});

		Button btnFechar = (Button) findViewById(R.id.btFechar);

		btnFechar.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// onDestroy ends the whole process through System.exit.
				onDestroy();
			}
		});

		Button btnSobre = (Button) findViewById(R.id.btSobre);

		btnSobre.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(MainActivity.this)
						.setTitle("Sobre")
						.setMessage(
								Html.fromHtml("Este app ajuda você a saber seu dia fértil, "
										+ "dia(as) melhor para engravidar, baseado no último dia de menstruação e seu clico, ative o alarme para lembrar."
										+ "<br>"
										+"Quando alarme estiver ligado você será notificada no dia que provavelmente estiver ovulando.<br><b>Atenção:</b> "
										+ "Não garantimos qualquer resultado e o uso é por sua conta e risco."))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setNegativeButton("Fechar", null).show();
			}
		});
		
		
		
		Button btnRevoke = (Button) findViewById(R.id.revokeButton);

		btnRevoke.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				consent.showConsentDialog("REVOKE","YES, Continue.",false);
			}
		});
		
		if(consent.brazilian) {
			btnRevoke.setVisibility(View.GONE);
		}

	}

	@Override
	public void onBackPressed() {

		// Back on the menu exits the process, and back on the form returns to the menu through
		// NavigationTask; during loading (3) it does nothing.
		if (screen == 1) {
			onDestroy();
		} else if (screen == 2) {
			new NavigationTask().execute("");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		consent = new ConsentManager(this);
		// onCreate sets no content view itself.
		consent.checkConsent();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// finish followed by System.exit ends the process, so any caller closes the app entirely;
		// alarms already given to AlarmManager stay set.
		System.gc();
		super.onDestroy();
		super.finish();
		System.exit(0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every menu item acts like the back key.
		onBackPressed();
		return true;

	}

	@Override
	protected void onResume() {

		super.onResume();

	}

	@Override
	protected void onStop() {

		super.onStop();

	}


}
