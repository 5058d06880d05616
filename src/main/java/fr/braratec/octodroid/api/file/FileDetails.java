/*
 * Describes one printable file, with the metadata and print statistics the app keeps for it. The
 * name, path, origin and size come from FileObject. Plain setters fill it, and derived values are
 * computed on read: the success ratio from the two counters, and the per-profile times from the
 * current printer profile. equals compares the base fields plus type, date, length, volume and
 * estimated time, while isCandidate matches on identity fields only. toJSON writes the scalar
 * fields but leaves out the two per-profile time maps.
 */
package fr.braratec.octodroid.api.file;

import android.support.annotation.NonNull;

import fr.braratec.octodroid.api.Memory.Printer;
import fr.braratec.octodroid.api.Memory.Printer.Profile;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FileDetails extends FileObject
{
  /* TYPE ---------------------------------------------------------------- */

  public static final String TYPE_STL      = "model";
  /**
   * Type string of machine code files; isMachineCodeFile compares type against it.
   */
  public static final String TYPE_GCODE    = "machinecode";


  /* -- JSON vars -------------------------------------------------------- */

  private String hash = "";
  private boolean favorite = false;
  private String type = "";
  private long date = 0;
  private float length = 0;
  private float volume = 0;
  private int estimatedPrintTime = 0;
  /**
   * depth, width and height have no initializers, so they start at 0.0 by Java defaults.
   */
  private float depth;
  private float width;
  private float height;
  private int numberFailure = 0;
  private int numberSuccess = 0;
  private long lastPrintDate = 0;
  private boolean lastPrintSucceed = false;
  /**
   * Maps from printer profile id to a time value. They are copied on set and on get, so callers
   * never share the stored map.
   */
  @NonNull
  private HashMap<String, Integer> lastPrintTimes = new HashMap<>();
  @NonNull
  private HashMap<String, Integer> averagePrintTimes = new HashMap<>();


  /* -- CONSTRUCTOR ------------------------------------------------------ */

  public FileDetails() {}

  //----------------------------------------------------------------------------------------------|

  /** Constructor by name. */
  public FileDetails(@NonNull String name)
  {
    // Runs the default constructor first so the field initializers apply, then sets the name on
    // FileObject.
    this();

    setName(name);
  }


  /* GETTERS & SETTERS ---------------------------------------------------- */


  public String getHash()               { return hash; }
  public void setHash(String hash)      { this.hash = hash; }

  public boolean isFavorite()               { return favorite; }
  public void setFavorite(boolean favorite) { this.favorite = favorite; }

  public String getType()               { return type; }
  public boolean isMachineCodeFile()    { return TYPE_GCODE.equals(type); }
  public void setType(String type)      { this.type = type; }

  public long getDate()                 { return date; }
  public void setDate(long date)        { this.date = date; }

  public float getLength()             { return length; }
  public void setLength(float length)  { this.length = length; }

  public float getVolume()             { return volume; }
  public void setVolume(float volume)  { this.volume = volume; }

  public int getEstimatedPrintTime()                      { return this.estimatedPrintTime; }
  public void setEstimatedPrintTime(int estimatedTime)    { this.estimatedPrintTime = estimatedTime; }

  public float getDepth() {
    return this.depth;
  }

  public void setDepth(float depth) {
    this.depth = depth;
  }

  public float getHeight() { return height; }

  public void setHeight(float height) { this.height = height; }

  public float getWidth() { return width; }

  public void setWidth(float width) { this.width = width; }

  public int getNumberFailure() {
    return numberFailure;
  }

  public void setNumberFailure(int numberFailure) {
    this.numberFailure = numberFailure;
  }

  public int getNumberSuccess() {
    return numberSuccess;
  }

  public void setNumberSuccess(int numberSuccess) {
    this.numberSuccess = numberSuccess;
  }

  public long getLastPrintDate() {
    return lastPrintDate;
  }

  public void setLastPrintDate(long lastPrintDate) {
    this.lastPrintDate = lastPrintDate;
  }

  public boolean isLastPrintSucceed() {
    return lastPrintSucceed;
  }

  public void setLastPrintSucceed(boolean lastPrintSucceed) {
    this.lastPrintSucceed = lastPrintSucceed;
  }

  /**
   * Successes over all recorded prints: 3 successes and 1 failure give 0.75. With no prints it
   * returns 0 instead of dividing by zero.
   */
  public float getSuccessRatio()
  {
    int totalPrints = getNumberFailure() + getNumberSuccess();

    if (totalPrints <= 0)
    {
      return 0.0f;
    }
    else
    {
      return (float) getNumberSuccess() / (float) totalPrints;
    }
  }

  public void setLastPrintTimes(@NonNull HashMap<String, Integer> lastPrintTimes) {
    this.lastPrintTimes = new HashMap<>(lastPrintTimes);
  }

  @NonNull
  public HashMap<String, Integer> getLastPrintTimes() {
    return new HashMap<>(lastPrintTimes);
  }

  public void setAveragePrintTimes(@NonNull HashMap<String, Integer> averagePrintTimes) {
    this.averagePrintTimes = new HashMap<>(averagePrintTimes);
  }

  @NonNull
  public HashMap<String, Integer> getAveragePrintTimes() {
    return new HashMap<>(averagePrintTimes);
  }

  /**
   * Looks up the current printer profile's id. With no current profile, or no entry for it, the
   * result is 0, so 0 also means unknown.
   */
  public int getAveragePrintTimeForCurrentProfile()
  {
    Profile printerProfile = Printer.getCurrentProfile();

    if (printerProfile != null && averagePrintTimes.containsKey(printerProfile.getId()))
    {
      // containsKey is checked first, so a missing key returns 0 instead of unboxing a null.
      return averagePrintTimes.get(printerProfile.getId());
    }

    return 0;
  }

  /**
   * Same lookup as above, on the last print times.
   */
  public int getLastPrintTimeForCurrentProfile()
  {
    Profile printerProfile = Printer.getCurrentProfile();

    if (printerProfile != null && lastPrintTimes.containsKey(printerProfile.getId()))
    {
      return lastPrintTimes.get(printerProfile.getId());
    }

    return 0;
  }

  /* --------------------------------------------------------------------- */


  @Override
  public boolean equals(Object other)
  {
    // Hash, favorite, dimensions, counters and the time maps are not compared.
    if (!(other instanceof FileDetails))  return false;
    FileDetails otherFileDetails = (FileDetails) other;
    return super.equals(otherFileDetails)
        && type.equals(otherFileDetails.type)
        && date == otherFileDetails.date
        && length == otherFileDetails.length
        && volume == otherFileDetails.volume
        && estimatedPrintTime == otherFileDetails.estimatedPrintTime;
  }

  /* --------------------------------------------------------------------- */

  public boolean isCandidate(FileDetails other)
  {
    // Matches on name, path, type and origin only, so the same file with another size, date or
    // estimated time still counts as a candidate. getPath may return the name on older servers.
    return (getName().equals(other.getName()) &&
            getPath().equals(other.getPath()) &&
            getType().equals(other.getType()) &&
            getOrigin().equals(other.getOrigin()));
  }


  /* --------------------------------------------------------------------- */

  @Override
  public String toString()
  {
    // The two maps appear only as their entry counts.
    return
      super.toString() +
      " FileDetails: { " +
      "hash: " + hash +
      ", favorite: " + favorite +
      ", type: " + type +
      ", estimatedPrintTime: " + estimatedPrintTime +
      ", date: " + date +
      ", length: " + length +
      ", volume: " + volume +
      ", lastPrintTimes: " + lastPrintTimes.size() +
      ", averagePrintTimes: " + averagePrintTimes.size() +
      " }";
  }

  /* --------------------------------------------------------------------- */

  public JSONObject toJSON() throws JSONException {
    JSONObject jsonObj = new JSONObject();

    jsonObj.put("name", getName());
    jsonObj.put("hash", getHash());
    jsonObj.put("favorite", isFavorite());
    jsonObj.put("type", getType());
    jsonObj.put("origin", getOrigin());
    jsonObj.put("path", getPath());
    jsonObj.put("size", getSize());

    // Dimensions and statistics follow the identity fields; lastPrintTimes and averagePrintTimes
    // are not written.
    jsonObj.put("date", getDate());
    jsonObj.put("length", getLength());
    jsonObj.put("volume", getVolume());
    jsonObj.put("depth", getDepth());
    jsonObj.put("width", getWidth());
    jsonObj.put("height", getHeight());
    jsonObj.put("estimatedPrintTime", getEstimatedPrintTime());
    jsonObj.put("numberFailure", getNumberFailure());
    jsonObj.put("numberSuccess", getNumberSuccess());
    jsonObj.put("lastPrintDate", getLastPrintDate());
    jsonObj.put("lastPrintSucceed", isLastPrintSucceed());

    return jsonObj;
  }
}
