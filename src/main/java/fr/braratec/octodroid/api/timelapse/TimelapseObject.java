/*
 * Base type for timelapse file entries, storing a byte count, a size string, a file name and a
 * date, and ordering entries by date. setDate parses "yyyy-MM-dd HH:mm" with the app locale and
 * falls back to the current time when parsing fails. getFileName builds a display name from the
 * stored name by dropping the extension and the last underscore-separated part. Subclasses add
 * their own fields to equals and toString on top of the ones here.
 */
package fr.braratec.octodroid.api.timelapse;

import android.support.annotation.NonNull;

import fr.braratec.octodroid.config.AppConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class TimelapseObject implements Comparable<TimelapseObject> {

    private int    bytes        = 0;
    /**
     * Defaults to the moment of construction, so an entry whose date is never set sorts as the
     * newest.
     */
    private Date   date         = new Date(System.currentTimeMillis());
    private String octoPrintName = "";
    private String size         = "";

    TimelapseObject() {
        // Package private: only subclasses of this package are instantiated.
    }

    public int getBytes() {
        return bytes;
    }

    public void setBytes(int bytes) {
        this.bytes = bytes;
    }

    public Date getDate() {
        return date;
    }

    public long getDateTime() {
        return date.getTime();
    }

    /**
     * Any exception from parsing, including one caused by a null string, is caught, so date is
     * never left null after this call.
     */
    public void setDate(String date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", AppConfig.getLocale());
        try {
            this.date = simpleDateFormat.parse(date);
        } catch (Exception e) {
            this.date = new Date(System.currentTimeMillis());
        }
    }

    public String getFileName() {
        String buildName  = octoPrintName;
        // Keeps the text before the first dot: "a.b.mp4" gives "a", and ".mp4" gives "".
        if (octoPrintName.contains(".")) buildName  = octoPrintName.split("\\.")[0];
        // This pass splits the original name rather than buildName and replaces the dot result. It
        // keeps every underscore piece but the last: "lapse_part_12.mp4" splits into "lapse",
        // "part", "12.mp4" and yields "lapse_part", so the extension goes with the last piece.
        if (octoPrintName.contains("_")) {
            String[] tmpArray = octoPrintName.split("_");
            // A name like "clip_.mp4" still splits into two pieces and gives "clip", while "clip_"
            // gives one piece, so the dot-stripped name is kept.
            if (tmpArray.length > 1) {
                buildName = "";
                for (int i = 0; i < tmpArray.length; i++) {
                    if (i == 0) {
                        buildName = tmpArray[0];
                    } else if (i < (tmpArray.length - 1)) {
                        buildName += "_" + tmpArray[i];
                    }
                }
            }
        }
        return buildName;
    }

    public String getOctoPrintName() {
        return octoPrintName;
    }

    public void setFileName(String fileName) {
        this.octoPrintName = fileName;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    /**
     * Matches on stored name, size and bytes only; the date is not compared even though compareTo
     * orders by date alone.
     */
    @Override
    public boolean equals(Object o) {
        if (! (o instanceof TimelapseObject)) return false;

        TimelapseObject timelapseObject = (TimelapseObject) o;

        return    octoPrintName.equals(timelapseObject.getOctoPrintName())
               && size.equals(timelapseObject.getSize())
               && bytes == timelapseObject.getBytes();
    }

    @Override
    public String toString() {
        return "TimelapseObject{" +
                "bytes=" + bytes +
                ", date=" + date +
                ", fileName='" + getFileName() + '\'' +
                ", size='" + size + '\'' +
                '}';
    }

    /**
     * Orders by date ascending. Two entries stamped with the same minute compare as 0 even when
     * their names differ.
     */
    @Override
    public int compareTo(@NonNull TimelapseObject timelapseObject) {
        return getDate().compareTo(timelapseObject.getDate());
    }
}
