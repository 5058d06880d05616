/*
 * Builds the error page when the fragment's view is created: it inflates the layout, copies the
 * two texts from the arguments when present, then applies the theme stored in the private
 * "settings" preferences.
 */
package fr.braratec.printoid.wear.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.braratec.printoid.wear.R;
import fr.braratec.printoid.wear.ui.ThemeManager;

/**
 * Full-screen error page. Shows the "title" and "message" arguments.
 */
public class FragmentError extends Fragment {

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.wear_fragment_error, container, false);
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
		TextView tvMessage = (TextView) view.findViewById(R.id.tv_message);

		Bundle arguments = getArguments();
		// With no arguments the layout's own texts stay; a single missing key gives that view a
		// null string.
		if (arguments != null) {
			tvTitle.setText(arguments.getString("title"));
			tvMessage.setText(arguments.getString("message"));
		}

		// Falls back to theme index 0 when no theme was ever saved.
		ThemeManager.applyTheme(getActivity(), view,
				getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("theme-index", 0));

		return view;
	}
}
