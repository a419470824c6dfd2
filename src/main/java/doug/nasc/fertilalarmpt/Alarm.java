package doug.nasc.fertilalarmpt;

/**
 * The stored row as MainActivity reads it back. Built by AlarmDatabase.loadAlarms from the
 * columns tipo, data, hora, id, anomesdia, datetime and dia, in that order.
 */
public class Alarm {

    String enabled;
    String time;
    String details;
    String date;
    String fertileInfo;

    /**
     * hora and id are not read back: time ("HH:MM") comes from data.
     */
    public Alarm(String tipo, String data, String hora, String id, String anomesdia, String datetime, String dia) {
        enabled = tipo;
        time = data;
        details = anomesdia;
        date = datetime;
        fertileInfo = dia;
    }
}
