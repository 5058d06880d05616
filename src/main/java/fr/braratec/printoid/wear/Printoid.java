/*
 * Applies the saved interface language when the app starts: it reads "language-index" from the
 * private "settings" preferences, falls back to English's ordinal, and passes that Language's
 * locale to LocaleTool.
 */
package fr.braratec.printoid.wear;

import android.app.Application;
import android.content.SharedPreferences;

import fr.braratec.printoid.wearlibrary.tool.LocaleTool;

public class Printoid extends Application {

  @Override
  public void onCreate() {
    super.onCreate();

    SharedPreferences sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
    int currentLangIndex = sharedPreferences.getInt("language-index", LocaleTool.Language.ENGLISH.ordinal());

    LocaleTool.updateLocale(this, LocaleTool.Language.values()[currentLangIndex].getLocale());
  }
}
