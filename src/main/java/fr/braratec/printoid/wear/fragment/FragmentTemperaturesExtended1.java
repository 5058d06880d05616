/*
 * Configures an extended temperature page for tools ext2 through ext5 by giving
 * FragmentTemperaturesExtended its layout, a start index of 2 and the mapping from click slots 0
 * to 3 to tool names; the lifecycle overrides only call super.
 */
package fr.braratec.printoid.wear.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.braratec.printoid.wear.R;

public class FragmentTemperaturesExtended1 extends FragmentTemperaturesExtended {	
	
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
		return R.layout.wear_fragment_temperatures_extended_1;
	}

	@Override
	protected int getRealStartIndex() {
		// Start index 2 matches the first tool on this page, ext2; FragmentMenu shifts later pages
		// by one once the extension count exceeds 2.
		return 2;
	}

	@Override
	protected String getTemperatureCommandFor(int clickId) {
		switch (clickId) {
			case 0:
				return "ext2";
			case 1:
				return "ext3";
			case 2:
				return "ext4";
			case 3:
				return "ext5";
		}

		// Any slot outside 0 to 3 gets an empty command string.
		return "";
	}
}
