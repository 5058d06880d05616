/*
 * A timelapse entry that also carries a URL, which takes part in equality and in the text form.
 * Its equals requires the other object to be a TimelapseRendered, so it never matches an
 * unrendered entry with the same file data.
 */
package fr.braratec.octodroid.api.timelapse;

public class TimelapseRendered extends TimelapseObject {

    private String url  = "";

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public boolean equals(Object o) {
        if (! (o instanceof TimelapseRendered)) return false;

        TimelapseRendered timelapseObject = (TimelapseRendered) o;

        return    super.equals(timelapseObject)
               && url.equals(timelapseObject.getUrl());
    }

    @Override
    public String toString() {
        return super.toString() + " TimelapseRendered{" +
                "url='" + url + '\'' +
                '}';
    }
}
