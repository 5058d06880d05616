/*
 * Shows the latest camera frame pushed to the watch and lets the caller chain frame requests.
 * setBitmap stores the frame, draws it when the image view exists, then calls the supplied
 * listener to ask for the next one. The last frame and printer state are cached, so onViewCreated
 * can redraw them; that replay passes no listener, so it never starts a new request.
 */
package fr.braratec.printoid.wear.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import fr.braratec.printoid.wear.MainWearActivity;
import fr.braratec.printoid.wear.R;
import fr.braratec.printoid.wear.ui.ThemeManager;
import fr.braratec.printoid.wearlibrary.specific.WearMessagePath;

public class FragmentStreaming extends FragmentWear implements WearMessagePath {
	
	private ImageView mIvStreaming;
	private MainWearActivity mParent;
	private String mPrinterState;
	private Bitmap mBitmap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mParent = (MainWearActivity) getActivity();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view         = inflater.inflate(R.layout.wear_fragment_streaming, container, false);
		mIvStreaming            = (ImageView) view.findViewById(R.id.iv_streaming);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		if (!TextUtils.isEmpty(mPrinterState))
			setPrinterState(mPrinterState);

		// A null listener redraws the cached frame without requesting another; if no frame is
		// cached, the image view keeps its layout default.
		setBitmap(mBitmap, null);

		ThemeManager.applyTheme(getActivity(), mIvStreaming, mParent.getThemeIndex());
	}

	/**
	 * Update the current printer state.
	 * 
	 * @param statusString The new state.
	 */
	@Override
	public void setPrinterState(@NonNull String statusString) {
		
		// The state is only stored; nothing in this fragment's views depends on it.
		mPrinterState = statusString;
		if (!isAdded() && (mIvStreaming != null)) {
			return;
		}
	}

	public void setBitmap(@Nullable Bitmap bitmap, @Nullable OnRequestNextFrameListener listener) {
		
		mBitmap = bitmap;
		// A null bitmap leaves the previous frame on screen, even though the cached field is now
		// null.
		if ((mIvStreaming != null) && (mBitmap != null)) {
			mIvStreaming.setImageBitmap(mBitmap);
		}

		// The listener runs even when the image view isn't bound, so frame requests keep going
		// while this page has no view.
		if (listener != null) {
			listener.onRequestNextFrame();
		}
	}

	/**
	 * Callback the frame sender uses so it only asks for a new frame after the current one has
	 * been handled.
	 */
	public interface OnRequestNextFrameListener {
		
		public void onRequestNextFrame();
	}
}
