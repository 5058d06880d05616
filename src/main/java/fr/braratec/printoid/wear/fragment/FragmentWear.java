/*
 * Base type of the watch pages, so each printer state update can be pushed to every page the same
 * way.
 */
package fr.braratec.printoid.wear.fragment;

import android.app.Fragment;
import android.support.annotation.NonNull;

/**
 * A page of the watch grid. Every page receives the printer state sent by the phone.
 */
public abstract class FragmentWear extends Fragment {

	public abstract void setPrinterState(@NonNull String state);
}
