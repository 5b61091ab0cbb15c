package com.galmemex.schnopsn.utility;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SchnopsnLogEntry {
    /**
     * Millisecond timestamps shared by every entry and by the Crashlytics line built in
     * SchnopsnLog.
     */
    public static final SimpleDateFormat sf = SchnopsnUtils.getSDF("yyyy-MM-dd HH:mm:ss.SSS");

    String msg;
    Date date;
    long sequence;
    String lvl;


    public SchnopsnLogEntry(String msg, Date date, long sequence, String lvl) {
        this.msg = msg;
        this.date = date;
        this.sequence = sequence;
        this.lvl = lvl;
    }

    @Override
    public String toString() {
        // One line per entry in the form "sequence - level date message".
        return sequence + " - " + lvl + " " + sf.format(date) + " " + msg + "\n";
    }

    public long getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }
}
