/*
 * Holds one file entry as listed by the printer: name, type, origin, path, size, date, filament
 * length, volume, estimated print time and print-history counters. It is Serializable, so it can
 * travel whole through an intent extra, as FileDetailsActivity does with "file". Setters fill it
 * field by field. Getters and getSuccessRatio read it back.
 */
package fr.braratec.printoid.wear.api;

import java.io.Serializable;

public class FileDetails implements Serializable {

  public static final String TYPE_GCODE = "machinecode";
  public static final String TYPE_STL = "model";

  /**
   * Defaults are empty strings and zeros, so equals() never dereferences a null name, type or
   * origin unless a setter stores null.
   */
  private String name = "";
  private String type = "";
  private String origin = "";
  public String path = "";
  private float size = 0f;
  private long date = 0;
  private float length = 0f;
  private float volume = 0f;
  private int estimatedPrintTime = 0;
  private int numberFailure = 0;
  private int numberSuccess = 0;
  private long lastPrintDate = 0;
  private boolean lastPrintSucceed = false;

  public void setEstimatedPrintTime(int estimatedPrintTime) {
    this.estimatedPrintTime = estimatedPrintTime;
  }

  public void setOrigin(String origin) {
    this.origin = origin;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setSize(float size) {
    this.size = size;
  }

  public void setDate(long date) {
    this.date = date;
  }

  public void setLength(float length) {
    this.length = length;
  }

  public void setVolume(float volume) {
    this.volume = volume;
  }

  public void setNumberFailure(int numberFailure) {
    this.numberFailure = numberFailure;
  }

  public void setNumberSuccess(int numberSuccess) {
    this.numberSuccess = numberSuccess;
  }

  public void setLastPrintDate(long lastPrintDate) {
    this.lastPrintDate = lastPrintDate;
  }

  public void setLastPrintSucceed(boolean lastPrintSucceed) {
    this.lastPrintSucceed = lastPrintSucceed;
  }

  public int getEstimatedPrintTime() {
    return estimatedPrintTime;
  }

  public String getOrigin() {
    return origin;
  }

  public String getPath() {
    return path;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public float getSize() {
    return size;
  }

  public long getDate() {
    return date;
  }

  public float getLength() {
    return length;
  }

  public float getVolume() {
    return volume;
  }

  /**
   * The raw counters are private; outside code sees them only through getSuccessRatio.
   */
  private int getNumberFailure() {
    return numberFailure;
  }

  private int getNumberSuccess() {
    return numberSuccess;
  }

  public long getLastPrintDate() {
    return lastPrintDate;
  }

  public boolean isLastPrintSucceed() {
    return lastPrintSucceed;
  }

  /**
   * Float division: 3 successes and 1 failure give 0.75. With no recorded prints the ratio is 0,
   * so the success sorts get a number for every file.
   */
  public float getSuccessRatio() {
    if (getNumberFailure() + getNumberSuccess() == 0) {
      return 0f;
    }
    return (float) getNumberSuccess() / (getNumberFailure() + getNumberSuccess());
  }

  /**
   * Identity covers name, type, origin, size, date, length, volume and estimated time. Path,
   * success and failure counts and last-print data are ignored, so two entries differing only in
   * those are equal. Floats are compared with ==.
   */
  @Override
  public boolean equals(Object object) {
    if (!(object instanceof FileDetails)) {
      return false;
    }

    FileDetails file = (FileDetails) object;

    return name.equals(file.name)
        && type.equals(file.type)
        && origin.equals(file.origin)
        && size == file.size
        && date == file.date
        && length == file.length
        && volume == file.volume
        && estimatedPrintTime == file.estimatedPrintTime;
  }

  /**
   * Print-history fields are left out of this text form.
   */
  @Override
  public String toString() {
    return "FileDetails: {"
        + " name: " + name
        + ", type: " + type
        + ", origin: " + origin
        + ", path: " + path
        + ", estimatedPrintTime: " + estimatedPrintTime
        + ", size: " + size
        + ", date: " + date
        + ", length: " + length
        + ", volume: " + volume
        + " }";
  }
}
