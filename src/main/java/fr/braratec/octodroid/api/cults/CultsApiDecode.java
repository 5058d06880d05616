/*
 * Turns the JSON text of a Cults creation list into Creation objects. Each element is read field
 * by field with defaults. Its nested creator object and tags array are read back as strings and
 * parsed again by the two private helpers. Those helpers fall back to an empty Creator or an empty
 * array when parsing fails, so a bad nested value never drops the creation itself.
 */
package fr.braratec.octodroid.api.cults;

import android.support.annotation.NonNull;

import fr.braratec.octodroid.api.cults.model.Creation;
import fr.braratec.octodroid.api.cults.model.Creator;
import fr.braratec.octodroid.tool.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CultsApiDecode
{
  private CultsApiDecode()
  {
    /* Utility class */
  }

  @NonNull
  public static List<Creation> decodeCreations(@NonNull String input)
  {
    // A JSONException ends the loop, for example when the top level is not an array or an element
    // is not an object. The creations decoded so far are still returned.
    List<Creation> results = new ArrayList<>();

    try
    {
      JSONArray creations = new JSONArray(input);
      for (int i = 0; i < creations.length(); ++i)
      {
        JSONObject jsonCreation = creations.getJSONObject(i);
        // Missing numbers become -1 and missing strings become "", so -1 marks an absent id or
        // price.
        long id = jsonCreation.optLong("id", -1);
        String name = jsonCreation.optString("name", "");
        String description = jsonCreation.optString("description", "");
        long priceCents = jsonCreation.optLong("price_cents", -1);
        String url = jsonCreation.optString("url", "");
        String illUrl = jsonCreation.optString("illustration", "");
        String publicationDate = jsonCreation.optString("published_at", "");
        String category = jsonCreation.optString("category", "");
        // optString yields the nested object's JSON text. If the key is absent it yields "", which
        // fails to parse and gives an empty Creator.
        Creator creator = decodeCreator(jsonCreation.optString("creator", ""));
        String[] tags = decodeTags(jsonCreation.optString("tags", ""));
        Creation creation = new Creation(id, name, description, url, illUrl, publicationDate, priceCents, creator, category, tags);
        results.add(creation);
      }
    }
    catch (JSONException e)
    {
      Log.e("CultsApiDecode", "decodeCreations.JSONException: ", e);
    }
    return results;
  }

  @NonNull
  private static Creator decodeCreator(@NonNull String input)
  {
    try
    {
      JSONObject jsonCreator = new JSONObject(input);
      String nickName = jsonCreator.optString("nick", "");
      String profileUrl = jsonCreator.optString("url", "");
      String avatarUrl = jsonCreator.optString("avatar_url", "");
      return new Creator(nickName, profileUrl, avatarUrl);
    }
    catch (JSONException e)
    {
      Log.e("CultsApiDecode", "decodeCreator.JSONException: ", e);
    }
    return new Creator();
  }

  @NonNull
  private static String[] decodeTags(@NonNull String input)
  {
    try
    {
      JSONArray jsonTags = new JSONArray(input);
      String[] tags = new String[jsonTags.length()];
      for (int i = 0; i < jsonTags.length(); ++i)
      {
        // Non-string tags become their string form; null elements become "".
        String tag = jsonTags.optString(i, "");
        tags[i] = tag;
      }
      return tags;
    }
    catch (JSONException e)
    {
      Log.e("CultsApiDecode", "decodeCreator.JSONException: ", e);
    }
    return new String[]{};
  }
}
