/*
 * Holds one buffered log line with its text, time, sequence and level letter, and renders it as a
 * newline-terminated line.
 */
package com.galmemex.schnopsn.utility;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SchnopsnLogEntry {
    /**
     * Millisecond timestamps for every entry and for the Crashlytics line built in SchnopsnLog,
     * with one formatter per thread.
     */
    public static final ThreadLocal<SimpleDateFormat> sf = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return SchnopsnUtils.getSDF("yyyy-MM-dd HH:mm:ss.SSS");
        }
    };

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

    /**
     * A sequence of 12 at level i yields "12 - i ", then the millisecond timestamp, a space, the
     * message and a newline.
     */
    @Override
    public String toString() {
        return sequence + " - " + lvl + " " + sf.get().format(date) + " " + msg + "\n";
    }

    public long getSequence() {
        return sequence;
    }

    /**
     * Called by addLog to reassign the number under the buffer lock.
     */
    public void setSequence(long sequence) {
        this.sequence = sequence;
    }
}
