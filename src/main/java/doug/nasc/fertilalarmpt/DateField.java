/*
 * Keeps a date as the string "year-month-day" and shows it on a button as "dd/mon/yyyy". The month
 * is a zero-based index into `monthNames`, so `setDate(2024, 2, 5)` stores "2024-2-5" and shows
 * "05/mar/2024". The getters re-parse the string, so `setDate` must run before them.
 */
package doug.nasc.fertilalarmpt;

import android.widget.Button;

public class DateField {

    String date;
    Button button;

    public DateField(Button button){
        this.button = button;
    }

    public String formatDate() {

        String[] monthNames = {"jan", "fev", "mar", "abr", "mai", "jun", "jul", "ago", "set", "out", "nov", "dez"};
        StringBuilder buttonString = new StringBuilder();

        buttonString.append(getDay());

        // Pads single-digit days only; the year is printed exactly as stored.
        if (getDay() < 10) {
            buttonString.insert(0, "0");
        }

        buttonString.append("/").append(monthNames[getMonth()]);
        buttonString.append("/").append(getYear());

        return buttonString.toString();
    }

    public int getDay() {
        return Integer.parseInt(date.split("-")[2]);
    }

    public int getMonth() {
        return Integer.parseInt(date.split("-")[1]);
    }

    public int getYear() {
        return Integer.parseInt(date.split("-")[0]);
    }

    public void setDate(int year, int month, int day) {
        date = year + "-" + month + "-" + day;
        button.setText(formatDate());
    }
}
