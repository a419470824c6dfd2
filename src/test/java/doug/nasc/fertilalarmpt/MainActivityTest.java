/*
 * Checks MainActivity end to end under Robolectric: the terms dialog and its stored GDPR flag, the
 * menu buttons, the loading screen between menu and form, the fertile-window calculation, the
 * alarm switch and restoring a stored form. Each test acts and then idles the paused main looper,
 * so posted work runs before the asserts. Tests that need the menu accept the terms in
 * SharedPreferences before launch. A temporary SecurityManager traps System.exit, so exit paths
 * can be asserted without ending the test JVM.
 */
package doug.nasc.fertilalarmpt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.security.Permission;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives MainActivity as Android starts it: clicks on the real layouts, dialogs and alarms read from
 * Robolectric's shadows. Tasks run at once on the calling thread (NavigationTask still sleeps 2 s).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Thrown from checkExit, so a System.exit call unwinds as an exception instead of stopping the
     * JVM; it extends SecurityException because that is what checkExit may throw.
     */
    private static class ExitCalled extends SecurityException {
    }

    @Before
    public void runTasksAtOnce() {
        // AsyncTask work then runs synchronously on whatever thread executes it, so one idle of
        // the main looper carries a task from start to onPostExecute.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advances the paused looper's clock by 500 ms, so the terms step, which appears half a
        // second after launch, has run before the activity is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }

    private static MainActivity launchAccepted() {
        // Uses commit rather than apply, so the flag is written before the activity reads it; with
        // the flag set, launch skips the terms dialog.
        RuntimeEnvironment.getApplication().getSharedPreferences("GDPR", 0).edit().putBoolean("OKTERMO", true).commit();
        return launch();
    }

    private static MainActivity openForm() {
        MainActivity activity = launchAccepted();
        click(activity, R.id.btStart);
        // btStart first shows the loading screen (3); this idle lets the loading task finish and
        // the form (2) appear.
        idle();
        return activity;
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void clickDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // Idles so that work posted by the dialog's handler, such as switching layouts, is done
        // before the caller asserts.
        idle();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean termsAccepted() {
        // The default is true, so a missing flag reads as accepted; a false result means the app
        // stored false.
        return RuntimeEnvironment.getApplication().getSharedPreferences("GDPR", 0).getBoolean("OKTERMO", true);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** Runs the action with System.exit trapped, and fails unless the app called it. */
    private static void assertExits(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        // checkPermission is overridden empty so every other check passes, including the one for
        // setting the old manager back; only checkExit is refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCalled();
            }
        });
        try {
            action.run();
            // fail throws AssertionError, not ExitCalled, so it escapes the catch below and fails
            // the test when no exit happened.
            fail("the app did not exit");
        } catch (ExitCalled expected) {
        } finally {
            // Restored in finally, so a failing action does not leave exits trapped for later
            // tests.
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void termsDialogAfterHalfASecondThenYesOpensTheMenu() {
        MainActivity activity = launch();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Not cancelable, so the user must pick one of the two buttons.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("NO, Leave.", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("YES, Continue.", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        TextView terms = (TextView) shadowOf(dialog).getView();
        assertTrue(terms.getText().toString().startsWith("Terms of use"));
        assertTrue(terms.getUrls().length > 0);

        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(termsAccepted());
        assertNotNull(activity.findViewById(R.id.btStart));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.revokeButton).getVisibility());
    }

    @Test
    public void brazilianSimOpensTheMenuAtOnceWithoutRevoke() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The SIM country is set after setup but before the half-second wait, so this test depends
        // on the country being checked in the delayed step.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("br");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(activity.findViewById(R.id.btStart));
        assertEquals(View.GONE, activity.findViewById(R.id.revokeButton).getVisibility());
    }

    @Test
    public void noAndRevokeStoreFalseAndClose() {
        launch();
        // NO on a first launch, and REVOKE on the menu's terms dialog, both store false and then
        // exit.
        assertExits(() -> clickDialog(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(termsAccepted());

        MainActivity activity = launchAccepted();
        click(activity, R.id.revokeButton);
        // The revoke button reopens the terms dialog with its negative button relabelled REVOKE.
        assertEquals("REVOKE", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertExits(() -> clickDialog(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(termsAccepted());
    }

    @Test
    public void aboutShowsTheSobreDialog() {
        MainActivity activity = launchAccepted();
        click(activity, R.id.btSobre);

        ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Sobre", about.getTitle().toString());
        assertTrue(about.getMessage().toString().contains("dia fértil"));
    }

    @Test
    public void revokeThenYesKeepsTheTermsAndTheMenu() {
        MainActivity activity = launchAccepted();
        click(activity, R.id.revokeButton);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("YES, Continue.", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(termsAccepted());
        assertNotNull(activity.findViewById(R.id.btStart));
    }

    @Test
    public void fecharAndBackOnTheMenuCloseTheApp() {
        MainActivity activity = launchAccepted();
        assertExits(() -> click(activity, R.id.btFechar));
        // This is checked after the trapped exit, so finish was called before System.exit.
        assertTrue(activity.isFinishing());

        // The method reference evaluates launchAccepted() when the argument is built, so the
        // launch happens before exits are trapped and only onBackPressed runs under the trap.
        assertExits(launchAccepted()::onBackPressed);
    }

    @Test
    public void startShowsLoadingThenTheFormWithFirstRunValues() {
        MainActivity activity = launchAccepted();
        click(activity, R.id.btStart);
        // Right after the click the loading screen (3) is up, and neither the menu's views nor the
        // form's exist.
        assertEquals(3, activity.screen);
        assertNull(activity.findViewById(R.id.btStart));
        assertNull(activity.findViewById(R.id.spinner));

        idle();
        assertEquals(2, activity.screen);
        assertSame(activity.findViewById(R.id.adMob), activity.adView.getParent());
        assertFalse(activity.alarmSwitch.isChecked());
        assertEquals(12, (int) activity.timePicker.getCurrentHour());
        assertEquals(0, (int) activity.timePicker.getCurrentMinute());
        assertEquals("28", ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItem());
        Calendar today = Calendar.getInstance();
        String[] months = {"jan", "fev", "mar", "abr", "mai", "jun", "jul", "ago", "set", "out", "nov", "dez"};
        // The first-run date is today as dd/month/yyyy with Portuguese three-letter months;
        // Calendar.MONTH is zero-based, so it indexes the array directly.
        assertEquals(String.format("%02d/%s/%d", today.get(Calendar.DATE), months[today.get(Calendar.MONTH)], today.get(Calendar.YEAR)),
                text(activity, R.id.diaIniMens));
    }

    @Test
    public void datePickedShowsOnTheButton() {
        MainActivity activity = openForm();
        click(activity, R.id.diaIniMens);

        DatePickerDialog picker = (DatePickerDialog) ShadowDatePickerDialog.getLatestDialog();
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), shadowOf(picker).getYear());
        // Month 0 is January, so 5 January 2027 shows as 05/jan/2027.
        picker.updateDate(2027, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("05/jan/2027", text(activity, R.id.diaIniMens));
    }

    @Test
    public void calculateShowsTheWindowAndOvulation() {
        MainActivity activity = openForm();
        activity.dateSelector.setDate(2027, 0, 1);
        click(activity, R.id.button1);

        // With the default cycle of 28 and a first day of 1 January, the figures fit ovulation on
        // 1 + 28 - 14 = 15 and a window from two days before to two days after, 13 to 17;
        // fertileStart holds the window's first day with a zero-based, unpadded month.
        assertEquals("Periodo fertil (d/m) de: ( 13/1 a 17/1 ) ", text(activity, R.id.txt));
        assertEquals("Ovulacao: 15/1", text(activity, R.id.txt2));
        assertEquals("2027-0-13", activity.fertileStart);
    }

    @Test
    public void shorterCyclesMoveTheWindowEarlierLongerOnesLater() {
        MainActivity activity = openForm();
        activity.dateSelector.setDate(2027, 0, 1);

        // Index 6 stands for a 26-day cycle, giving ovulation 1 + 26 - 14 = 13 and the window 11
        // to 15; index 12 below is 32, giving 19 and 17 to 21.
        activity.cycleSpinner.setSelection(6);
        click(activity, R.id.button1);
        assertEquals("Periodo fertil (d/m) de: ( 11/1 a 15/1 ) ", text(activity, R.id.txt));
        assertEquals("Ovulacao: 13/1", text(activity, R.id.txt2));

        activity.cycleSpinner.setSelection(12);
        click(activity, R.id.button1);
        assertEquals("Periodo fertil (d/m) de: ( 17/1 a 21/1 ) ", text(activity, R.id.txt));
        assertEquals("Ovulacao: 19/1", text(activity, R.id.txt2));
    }

    @Test
    public void switchSetsTheAlarmOnTheFertileStartAndCancelsIt() {
        MainActivity activity = openForm();

        // Switched on before any calculation: nothing is set.
        activity.alarmSwitch.performClick();
        assertEquals("Alarm On", ShadowToast.getTextOfLatestToast());
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // Calculating with the switch on sets the alarm; a new time replaces it.
        click(activity, R.id.button1);
        activity.timePicker.setCurrentHour(8);
        activity.timePicker.setCurrentMinute(30);
        // There is still exactly one alarm after the time change, so the new time replaced the
        // alarm set by the calculation instead of adding a second.
        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The default cycle of 28 counted from today puts the window's first day at 28 - 14 - 2 =
        // 12 days ahead, so the alarm is due at 08:30 twelve days from now.
        assertEquals(ReceiversTest.at830(12), alarm.getTriggerAtMs() / 1000);
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        activity.alarmSwitch.performClick();
        assertEquals("Alarm Off", ShadowToast.getTextOfLatestToast());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void reopeningRestoresTheStoredForm() {
        MainActivity activity = openForm();
        activity.dateSelector.setDate(2027, 0, 1);
        activity.cycleSpinner.setSelection(10);
        click(activity, R.id.button1);
        activity.timePicker.setCurrentHour(8);
        activity.timePicker.setCurrentMinute(30);
        activity.alarmSwitch.performClick();

        // A second activity in the same test shares the app's storage and fills the form from it:
        // index 10 is the 30-day cycle, 1 + 30 - 14 = 17, window 15 to 19.
        MainActivity again = openForm();
        assertEquals("01/jan/2027", text(again, R.id.diaIniMens));
        assertEquals("30", again.cycleSpinner.getSelectedItem());
        assertEquals("Periodo fertil (d/m) de: ( 15/1 a 19/1 ) ", text(again, R.id.txt));
        assertEquals("Ovulacao: 17/1", text(again, R.id.txt2));
        assertTrue(again.alarmSwitch.isChecked());
        assertEquals(8, (int) again.timePicker.getCurrentHour());
        assertEquals(30, (int) again.timePicker.getCurrentMinute());
        assertEquals("2027-0-15", again.fertileStart);
    }

    @Test
    public void backFromTheFormGoesThroughLoadingToTheMenuShowingTheInterstitialOnce() {
        MainActivity activity = openForm();
        // The toolbar's back item goes through the loading screen, and a system back while loading
        // leaves screen 3 unchanged.
        shadowOf(activity).clickMenuItem(R.id.action_back);
        assertEquals(3, activity.screen);
        activity.onBackPressed();
        assertEquals(3, activity.screen);

        idle();
        // After loading, no interstitial is left pending and the menu (1) is up; the stub
        // interstitial closes as soon as it is shown, so one idle is enough.
        assertFalse(activity.interstitialPending);
        assertEquals(1, activity.screen);
        assertNotNull(activity.findViewById(R.id.btStart));

        click(activity, R.id.btStart);
        idle();
        assertSame(activity.findViewById(R.id.adMob), activity.adView.getParent());
        // A second back from the form, this time through onBackPressed directly, also ends on the
        // menu after one idle.
        activity.onBackPressed();
        idle();
        assertEquals(1, activity.screen);
        assertNotNull(activity.findViewById(R.id.btStart));
    }
}
