/*
 * Configures a second extended temperature page for tools ext6 through ext9 by giving
 * FragmentTemperaturesExtended its layout, a start index of 6 and the mapping from click slots 0
 * to 3 to tool names; the lifecycle overrides only call super.
 */
package fr.braratec.printoid.wear.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.braratec.printoid.wear.R;

public class FragmentTemperaturesExtended2 extends FragmentTemperaturesExtended {	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	protected int getLayout() {
		return R.layout.wear_fragment_temperatures_extended_2;
	}

	@Override
	protected int getRealStartIndex() {
		// Start index 6 matches the first tool on this page, ext6; FragmentMenu shifts later pages
		// by two once the extension count exceeds 6.
		return 6;
	}

	@Override
	protected String getTemperatureCommandFor(int clickId) {
		switch (clickId) {
			case 0:
				return "ext6";
			case 1:
				return "ext7";
			case 2:
				return "ext8";
			case 3:
				return "ext9";
		}

		// Any slot outside 0 to 3 gets an empty command string.
		return "";
	}
}
