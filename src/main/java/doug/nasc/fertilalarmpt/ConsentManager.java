/*
 * Holds back the app's menu until the terms are accepted, and stores the answer as the boolean
 * "OKTERMO" in the private preferences "GDPR". `checkConsent` runs its check 500 ms later through
 * a handler. If the terms are not yet accepted, it gets the country code, first from the SIM and
 * then from the network. For "BR" or "BRA" it skips the dialog and sets `brazilian`; for any other
 * code, or none, it shows the consent dialog. Accepting stores true and, on the first-run path,
 * opens the menu. Refusing stores false and calls `onDestroy` on the activity.
 */
package doug.nasc.fertilalarmpt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Locale;

public class ConsentManager {

    public boolean brazilian;
    MainActivity activity;
    /**
     * `new Handler()` binds to the looper of the thread that builds this object, so the object
     * must be constructed on a thread that has one, such as the main thread.
     */
    Handler handler = new Handler();

    public ConsentManager(MainActivity activity){
        brazilian=false;
        this.activity = activity;
    }

    public boolean hasAcceptedTerms(){
        return activity.getSharedPreferences("GDPR",Activity.MODE_PRIVATE).getBoolean("OKTERMO",false);
    }

    /**
     * Returns the code in upper case, or null when both sources are empty or any exception occurs.
     * The network lookup is skipped on CDMA phones.
     */
    public String getCountryCode() {
        try {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

            //try 1
            String countryCode = tm.getSimCountryIso();
            if (countryCode != null && !countryCode.isEmpty()) {
                // Locale.US keeps the upper-casing independent of the device language.
                return countryCode.trim().toUpperCase(Locale.US);
            }

            //try 2
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                countryCode = tm.getNetworkCountryIso();
                if (countryCode != null && !countryCode.isEmpty()) {
                    return countryCode.trim().toUpperCase(Locale.US);
                }
            }

        } catch (Exception x) {
            return null;
        }

        return null;
    }

    public void setTermsAccepted(boolean accepted){
        SharedPreferences sp = activity.getSharedPreferences("GDPR", Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("OKTERMO", accepted);
        // `commit` writes synchronously, so the stored answer is in place before any later check
        // reads it.
        ed.commit();
    }

    public void showConsentDialog(String buttonNegative, String buttonPositive, final boolean isFirst){

        try (InputStream input = activity.getResources().openRawResource(R.raw.consent)) {
            byte[] inputStreamContents = new byte[input.available()];
            input.read(inputStreamContents);
            // The bytes are decoded with the platform default charset.
            String consents = new String(inputStreamContents);

            AlertDialog.Builder ad = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
            ad.setTitle(activity.getString(R.string.app_name));
            ad.setCancelable(false);

            TextView tv = new TextView(activity);
            tv.setPadding(5,0,4,0);
            tv.setGravity(Gravity.CENTER);
            tv.setText(consents);

            SpannableString s = new SpannableString(consents);
            // Linkify turns web addresses in the text into link spans. `LinkMovementMethod` is
            // what makes those links respond to taps.
            Linkify.addLinks(s, Linkify.WEB_URLS);
            tv.setText(s);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            ad.setView(tv);

            ad.setNegativeButton(buttonNegative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setTermsAccepted(false);
                    // Refusal stores false, so the dialog appears again on the next
                    // `checkConsent`.
                    activity.onDestroy();
                }
            });

            ad.setPositiveButton(buttonPositive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setTermsAccepted(true);
                    // Only the first-run flow opens the menu here; otherwise the dialog simply
                    // closes.
                    if (isFirst) {
                        activity.showMenuScreen();
                    }
                }
            });

            ad.show();

        } catch (Exception ex){
            // Do nothing
        }

    }

    public void checkConsent(){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            // Reset on every run. It becomes true only when the terms are unaccepted and the
            // country code is "BR" or "BRA"; if the terms were already accepted, it stays false.
            brazilian = false;
            if (!hasAcceptedTerms()){
                String code = null;
                try {
                    code = getCountryCode();
                } catch (Exception x) {
                    //nothing
                }
                // users outside Brazil (or of unknown country) must accept the terms first
                if (code == null || !code.equals("BR") && !code.equals("BRA")){
                    showConsentDialog("NO, Leave.","YES, Continue.",true);
                    return;
                }
                brazilian = true;
            }
            // Reached when the terms were already accepted, or when the device reports Brazil.
            activity.showMenuScreen();
            }
        },500);

    }
}
