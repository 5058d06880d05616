/*
 * A timelapse entry without a URL that carries three separate state flags: recording, rendering
 * and processing. All three start false and are compared in equals after the base fields. Two
 * entries with the same file data but one differing flag are therefore unequal.
 */
package fr.braratec.octodroid.api.timelapse;

public class TimelapseUnrendered extends TimelapseObject {

    private boolean recording     = false;
    private boolean rendering     = false;
    private boolean processing    = false;

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public boolean isRendering() {
        return rendering;
    }

    public void setRendering(boolean rendering) {
        this.rendering = rendering;
    }

    public boolean isProcessing() {
        return processing;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof check fails for a TimelapseRendered, so a rendered and an unrendered
        // entry never compare equal from this side.
        if (! (o instanceof TimelapseUnrendered)) return false;

        TimelapseUnrendered timelapseObject = (TimelapseUnrendered) o;

        return    super.equals(timelapseObject)
               && recording == timelapseObject.isRecording()
               && rendering == timelapseObject.isRendering()
               && processing == timelapseObject.isProcessing();
    }

    @Override
    public String toString() {
        return super.toString() + " TimelapseUnrendered{" +
                "recording=" + recording +
                ", rendering=" + rendering +
                ", processing=" + processing +
                '}';
    }
}
