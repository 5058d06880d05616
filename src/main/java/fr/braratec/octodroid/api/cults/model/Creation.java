/*
 * Holds one creation as decoded from the API: identity, texts, links, price, creator, category and
 * tags. All of these are set once by the constructor and exposed through getters. The only derived
 * value is the publication date, which is turned into a display string and falls back to the raw
 * text when it can't be parsed or formatted.
 */
package fr.braratec.octodroid.api.cults.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import fr.braratec.octodroid.tool.TimeTool;

import java.util.Arrays;
import java.util.Calendar;

public class Creation
{
  private long id;
  private long priceCents;
  @NonNull private Creator creator;
  @NonNull private String name;
  @NonNull private String description;
  @NonNull private String category;
  @NonNull private String url;
  @NonNull private String illustrationUrl;
  @NonNull private String publicationDate;
  @NonNull private String[] tags;

  /**
   * Argument order matters: priceCents comes after publicationDate, not next to id.
   */
  public Creation(long id, @NonNull String name, @NonNull String description, @NonNull String url, @NonNull String illustrationUrl,
                  @NonNull String publicationDate, long priceCents, @NonNull Creator creator, @NonNull String category, @NonNull String[] tags)
  {
    this.id = id;
    this.name = name;
    this.description = description;
    this.url = url;
    this.illustrationUrl = illustrationUrl;
    this.publicationDate = publicationDate;
    this.priceCents = priceCents;
    this.creator = creator;
    this.category = category;
    this.tags = tags;
  }

  public long getId()
  {
    return id;
  }

  @NonNull
  public String getName()
  {
    return name;
  }

  @NonNull
  public String getDescription()
  {
    return description;
  }

  @NonNull
  public String getUrl()
  {
    return url;
  }

  @NonNull
  public String getIllustrationUrl()
  {
    return illustrationUrl;
  }

  /**
   * If the stored ISO 8601 text gives no Calendar, or the formatted date comes out empty, the
   * stored string is returned as it is.
   */
  @NonNull
  public String getPublicationDateFormatted(@NonNull Context context)
  {
    Calendar calendar = TimeTool.dateISO8601ToCalendar(publicationDate);
    if (calendar == null)
      return publicationDate;

    long millis = calendar.getTimeInMillis();
    // This local shadows the field, so the fallback below needs this.publicationDate.
    String publicationDate = TimeTool.toDate(context, millis);
    if (TextUtils.isEmpty(publicationDate))
      return this.publicationDate;

    return publicationDate;
  }

  /**
   * Price in cents; the decoder stores -1 when the API gave none.
   */
  public long getPriceCents()
  {
    return priceCents;
  }

  @NonNull
  public Creator getCreator()
  {
    return creator;
  }

  @NonNull
  public String getCategory()
  {
    return category;
  }

  /**
   * Returns the stored array itself, so changes made by the caller show up in this object.
   */
  @NonNull
  public String[] getTags()
  {
    return tags;
  }

  @Override
  public String toString()
  {
    return "Creation{" +
        "id=" + id +
        ", name='" + name + '\'' +
        ", description='" + description + '\'' +
        ", url='" + url + '\'' +
        ", illustrationUrl='" + illustrationUrl + '\'' +
        ", publicationDate='" + publicationDate + '\'' +
        ", priceCents=" + priceCents +
        ", creator=" + creator +
        ", category='" + category + '\'' +
        ", tags=" + Arrays.toString(tags) +
        '}';
  }
}
