/*
 * Requests pages of creations from the "creations.json" command, either the latest ones or the
 * site's selection. Both are sorted newest first, 20 per page.
 */
package fr.braratec.octodroid.api.cults;

import android.content.Context;
import android.support.annotation.NonNull;

import fr.braratec.octodroid.R;

import java.util.HashMap;
import java.util.Map;

import unnamed.CreationSort;
import unnamed.SortDirection;

public class CultsApiGet extends CultsApi
{
  public CultsApiGet(@NonNull Context context, @NonNull CultsApiListener listener)
  {
    super(context, listener);
  }

  private void fetchCreations(boolean cultsSelection, @NonNull CreationSort sort, @NonNull SortDirection sortDirection, int page)
  {
    Map<String, String> params = new HashMap<>(8);
    params.put("locale", context.getResources().getString(R.string.locale));
    params.put("sort", sort.value);
    params.put("direction", sortDirection.value);
    params.put("selected", cultsSelection ? "yes" : "no");
    // Pages start at 1: page 3 gives offset 20 × 2 = 40 with limit 20, covering items 40 to 59.
    params.put("offset", String.valueOf(20 * (page - 1)));
    params.put("limit", "20");
    params.put("utm_source", context.getString(R.string.octodroid));
    params.put("utm_medium", "android_app");
    // The page number doubles as the request code, so the listener can tell which page a response
    // answers.
    sendGetRequest("creations.json", params, page);
  }

  public void getLatestCreations(int page)
  {
    fetchCreations(false, CreationSort.CREATED_AT, SortDirection.DESCENDING, page);
  }

  public void getCultsSelection(int page)
  {
    fetchCreations(true, CreationSort.HOME_SELECTION_AT, SortDirection.DESCENDING, page);
  }
}
