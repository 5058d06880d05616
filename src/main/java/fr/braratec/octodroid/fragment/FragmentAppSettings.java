/*
 * Builds a form from AppConfig.keys() when the view is created, then reads it back in leave().
 * Each input view is tagged with its setting key, and that tag is the only link between a row and
 * its setting in both directions. leave() first turns every row into a value of the setting's
 * current type and collects them in an ordered map. It writes nothing until every row has passed,
 * so one bad number leaves AppConfig as it was. Only then are the values set and saved, and the
 * change flag and theme comparison are passed to MainActivity.
 */
package fr.braratec.octodroid.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.ui.adapter.TextSpinnerAdapter;
import fr.braratec.printoid.wear.ui.ThemeManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app settings: one plain row per AppConfig setting (a check box, a list of choices or a text
 * field). Leaving the screen (back key, app icon, settings tile) stores the rows through AppConfig
 * and returns through {@link MainActivity#onLeavingAppSettings}, which applies them and offers a
 * restart when the theme changed. A number field that holds no number keeps the screen open.
 */
public class FragmentAppSettings extends Fragment {

    /**
     * Filled in onViewCreated and searched by tag in leave(), so leave() needs the view to have
     * been created.
     */
    private LinearLayout mLlRows;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLlRows = view.findViewById(R.id.ll_app_settings_rows);
        final Context context = view.getContext();
        for (String key : AppConfig.keys()) {
            // A setting that nothing reads has no label, and no row.
            final int label = getResources().getIdentifier("app_settings_" + key.replace('-', '_'), "string", context.getPackageName());
            // getIdentifier gives 0 when no string is named "app_settings_" plus the key with
            // dashes turned into underscores; a key "a-b" looks for "app_settings_a_b".
            if (label != 0) {
                mLlRows.addView(newRow(context, key, label));
            }
        }
        ThemeManager.applyTheme(context, view, AppConfig.getThemeIndex());
    }

    /**
     * A check box for a boolean; otherwise the label over a list of choices or a text field. The
     * input view carries the key as its tag.
     */
    @NonNull
    private static View newRow(@NonNull Context context, @NonNull String key, int label) {
        final Object value = AppConfig.get(key);
        // A non-null array makes the row a list of these enum constants; other keys get a text
        // field.
        final Enum<?>[] choices = AppConfig.choices(key);
        final View input;
        // The boolean test comes first, so a boolean setting always gets a check box. The check
        // box shows its own label and is returned without the title row.
        if (value instanceof Boolean) {
            final CheckBox checkBox = new CheckBox(context);
            checkBox.setText(label);
            checkBox.setChecked((Boolean) value);
            checkBox.setTag(key);
            return checkBox;
        } else if (choices != null) {
            final Spinner spinner = new Spinner(context);
            spinner.setAdapter(new TextSpinnerAdapter<>(context, choices));
            for (Enum<?> choice : choices) {
                // The stored value may be the 1-based position or the constant's name. A value of
                // 2 selects the choice whose ordinal is 1, and with no match the spinner stays on
                // its first item.
                if (value.equals(choice.ordinal() + 1) || value.equals(choice.name())) {
                    spinner.setSelection(choice.ordinal());
                }
            }
            input = spinner;
        } else {
            final EditText editText = new EditText(context);
            editText.setText(String.valueOf(value));
            // Float values allow a decimal point and Integer values digits only. Any other type
            // keeps the default text input.
            if (value instanceof Float) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            } else if (value instanceof Integer) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            input = editText;
        }
        // leave() finds this input again by this tag; the check box got its tag above.
        input.setTag(key);

        // Rows other than check boxes stack the label above the input.
        final LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        final TextView title = new TextView(context);
        title.setText(label);
        row.addView(title);
        row.addView(input);
        return row;
    }

    /**
     * Stores the rows through AppConfig and returns to the home screen, unless a number field holds
     * no number: the field then tells so and the screen stays.
     */
    public void leave() {
        // A LinkedHashMap keeps the order of AppConfig.keys() for the writes below.
        final Map<String, Object> values = new LinkedHashMap<>();
        for (String key : AppConfig.keys()) {
            // findViewWithTag searches the whole row tree, so the input is found inside its row.
            // Keys that got no row give null and are skipped.
            final View input = mLlRows.findViewWithTag(key);
            if (input == null) {
                continue;
            }
            // The current value decides the parsed type, so a setting never changes type: an
            // Integer setting gets an Integer back.
            final Object value = read(input, AppConfig.get(key));
            // Only a text field for a number gives null, which is why the cast to EditText holds.
            // Nothing has been set yet, so returning here changes no setting.
            if (value == null) {
                ((EditText) input).setError(getString(R.string.app_settings_not_a_number));
                input.requestFocus();
                return;
            }
            values.put(key, value);
        }

        // Read before the writes so that a theme change shows up in the comparison made after
        // saving.
        final int theme = AppConfig.getThemeIndex();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            AppConfig.set(entry.getKey(), entry.getValue());
        }
        // hasChanged() is read after the set() calls and before save().
        final boolean changed = AppConfig.hasChanged();
        AppConfig.save(getContext());
        ((MainActivity) getActivity()).onLeavingAppSettings(changed, AppConfig.getThemeIndex() != theme);
    }

    /**
     * @return the input's value, of the type of the old value, or null for a number field that
     * holds no number
     */
    @Nullable
    private static Object read(@NonNull View input, @NonNull Object old) {
        if (input instanceof CheckBox) {
            return ((CheckBox) input).isChecked();
        }
        if (input instanceof Spinner) {
            final Enum<?> choice = (Enum<?>) ((Spinner) input).getSelectedItem();
            // Mirrors the match in newRow: numeric settings store the 1-based ordinal and others
            // the constant's name, so the choice of ordinal 0 is stored as 1.
            return old instanceof Integer ? choice.ordinal() + 1 : choice.name();
        }
        final String text = ((EditText) input).getText().toString().trim();
        try {
            if (old instanceof Integer) {
                // parseInt rejects decimals and blank text, so "3.5" or an emptied field gives
                // null through the catch below.
                return Integer.parseInt(text);
            }
            if (old instanceof Float) {
                // parseFloat also takes forms such as "1e3"; a blank field throws and gives null.
                return Float.parseFloat(text);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // Any other type, such as a String setting, keeps the trimmed text.
        return text;
    }
}
