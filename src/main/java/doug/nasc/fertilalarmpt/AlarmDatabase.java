/*
 * Stores the app's alarm settings in one SQLite table, "mamada", and reads them back. Readers take
 * only the newest row, found by `order by id desc limit 1`. Both update methods pass no where
 * clause, so they rewrite every row. `loadAlarms` seeds a default row when the table is empty, so
 * later calls to `getLastAlarmTime` and `isLastAlarmEnabled` find a row to read.
 */
package doug.nasc.fertilalarmpt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class AlarmDatabase extends SQLiteOpenHelper {

    public AlarmDatabase(Context context) {
        // Database file "alarmovo" at schema version 1. Raising this number runs `onUpgrade`,
        // which drops the table and loses every stored row.
        super(context, "alarmovo", null, 1);
    }

    /**
     * The id is not passed in: AUTOINCREMENT gives each insert a higher id, which makes this row
     * the newest one the readers select.
     */
    public void insertAlarm(String tipo, String data, String hora, String datetime, String ano, String mes, String dia) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues args = new ContentValues();
        args.put("tipo", tipo);
        args.put("data", data);
        args.put("hora", hora);
        args.put("datetime", datetime);
        args.put("ano", ano);
        args.put("mes", mes);
        args.put("dia", dia);
        db.insert("mamada", null, args);
        db.close();
    }

    public String getLastAlarmTime(){
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM mamada order by id desc limit 1 ;",null);
        cursor.moveToFirst();
        db.close();
        // Joins the hora and dia columns with ":", e.g. hora "8:05" and dia "14" give "8:05:14".
        // It needs at least one row in the table.
        String lastTime = cursor.getString(cursor.getColumnIndex("hora"))+":"+cursor.getString(cursor.getColumnIndex("dia"));
        cursor.close();
        return lastTime;
    }

    /**
     * Clears the list and adds at most one Alarm, because the query has limit 1. Columns map to
     * constructor arguments as follows: tipo to enabled, data to time, hora to unpaddedTime,
     * anomesdia to details, datetime to date, and dia to fertileInfo.
     */
    public void loadAlarms(ArrayList<Alarm> alarms) {
        alarms.clear();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM mamada order by id desc limit 1 ;",null);

        boolean found = false;

        if (cursor != null  && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                found = true;

                String fertileInfo = cursor.getString(cursor.getColumnIndex("dia"));
                String time = cursor.getString(cursor.getColumnIndex("data"));
                String enabled = cursor.getString(cursor.getColumnIndex("tipo"));
                String unpaddedTime = cursor.getString(cursor.getColumnIndex("hora"));
                String id = cursor.getString(cursor.getColumnIndex("id"));
                String details = cursor.getString(cursor.getColumnIndex("anomesdia"));
                String date = cursor.getString(cursor.getColumnIndex("datetime"));

                alarms.add(new Alarm(enabled, time, unpaddedTime, id, details, date, fertileInfo));

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        // On an empty table it inserts a disabled default alarm at "12:00" and calls itself again.
        // The second call finds that row, so it recurses only one level.
        if (!found){
            insertAlarm("false","12:00","","","","","");
            loadAlarms(alarms);
        }
    }

    public boolean isLastAlarmEnabled() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM mamada order by id desc limit 1 ;",null);
        cursor.moveToFirst();
        db.close();
        String enabled = cursor.getString(cursor.getColumnIndex("tipo"));
        cursor.close();
        // Only the exact text "true" counts as enabled. "false", or any other stored text, returns
        // false.
        if (enabled.equals("true")) {
            return true;
        }
        return false;
    }

    public int updateAlarmDate(String ano, String mes, String dia, String cycle, String periodText, String ovulationText, DateField dateLMP, String fertileStart) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues args = new ContentValues();
        // Stored as six fields joined by ";", in the order ano;mes;dia;cycle;periodText;ovulationText.
        args.put("anomesdia", ano + ";" + mes + ";" + dia + ";" + cycle + ";" + periodText + ";" + ovulationText);
        // The date is not zero-padded, e.g. "2024-2-5". `DateField` builds its dates in this same
        // year-month-day form.
        args.put("datetime", dateLMP.getYear() + "-" + dateLMP.getMonth() + "-" + dateLMP.getDay());
        args.put("dia", fertileStart);
        // With a null where clause, every row in the table is updated, and the number of rows
        // changed is returned.
        int count = db.update("mamada", args, null, null);
        db.close();
        return count;
    }

    /**
     * The first parameter is never read. Like `updateAlarmDate`, this update applies to every row.
     */
    public int updateAlarm(String unused, String enabled, String time, String unpaddedTime) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues args = new ContentValues();
        args.put("tipo", enabled);
        args.put("data", time);
        args.put("hora", unpaddedTime);
        int count = db.update("mamada", args, null, null);
        db.close();
        return count;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE mamada ( id INTEGER PRIMARY KEY AUTOINCREMENT, tipo TEXT, data TEXT, datetime TEXT, ano TEXT, mes TEXT, dia TEXT, anomesdia TEXT, hora TEXT )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS mamada");
        onCreate(db);
    }
}
