/*
 * Builds the watch's main menu: a status line, a connect/disconnect toggle, and buttons that move
 * the host activity's pager to the status, jog, temperature, files, commands and streaming pages.
 * Printer state and the connection flag are cached in fields, so the host may call the setters
 * before the view exists, and onViewCreated replays them once the views are bound. Each state
 * string passed to setPrinterState chooses the status text, the connection icon and whether the
 * connect button is enabled. The host must call setExtCount so the page numbers used in onClick
 * line up with the pager when extra temperature pages are present.
 */
package fr.braratec.printoid.wear.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fr.braratec.printoid.wear.MainWearActivity;
import fr.braratec.printoid.wear.R;
import fr.braratec.printoid.wear.tool.Vibration;
import fr.braratec.printoid.wear.ui.ThemeManager;
import fr.braratec.printoid.wearlibrary.specific.WearMessagePath;
import fr.braratec.printoid.wearlibrary.specific.WearMessageSender;

public class FragmentMenu extends FragmentWear implements View.OnClickListener, WearMessagePath {

	private ViewGroup mContainer;
	private ImageView mIvConnectPrinter;
	private ImageView mIvGotoStatus;
	private ImageView mIvGotoTemperatures;
	private ImageView mIvGotoJog;
	private ImageView mIvGotoFiles;
	private ImageView mIvGotoStreaming;
	private ImageView mIvGotoCommands;
	private TextView mTvStatus;
	private MainWearActivity mParent;
	/**
	 * Last state given to setPrinterState, kept so onViewCreated can redraw it after the view is
	 * recreated.
	 */
	private String mPrinterState;
	/**
	 * Defaults to false, so a freshly created view shows the disconnected icon until a state or
	 * connection update arrives.
	 */
	private boolean mPrinterConnected;
	private Vibration mVibration;
	
	/**
	 * Extension count
	 * Starting at 1 means no page shift in onClick until setExtCount raises the count above 2.
	 */
	private int mExtCount = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast requires the host to be MainWearActivity; any other host throws
		// ClassCastException here.
		mParent          = (MainWearActivity) getActivity();
		mVibration       = new Vibration(getActivity());
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view      = inflater.inflate(R.layout.wear_fragment_menu, container, false);
		mTvStatus            = (TextView) view.findViewById(R.id.tv_status);
		mContainer           = (ViewGroup) view.findViewById(R.id.container);
		mIvConnectPrinter    = (ImageView) view.findViewById(R.id.iv_connect_printer);
		mIvGotoStatus        = (ImageView) view.findViewById(R.id.iv_goto_status);
		mIvGotoJog           = (ImageView) view.findViewById(R.id.iv_goto_jog);
		mIvGotoTemperatures  = (ImageView) view.findViewById(R.id.iv_goto_temperature);
		mIvGotoFiles         = (ImageView) view.findViewById(R.id.iv_goto_files);
		mIvGotoStreaming     = (ImageView) view.findViewById(R.id.iv_goto_streaming);
		mIvGotoCommands      = (ImageView) view.findViewById(R.id.iv_goto_commands);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mIvConnectPrinter.setOnClickListener(this);
		mIvGotoStatus.setOnClickListener(this);
		mIvGotoJog.setOnClickListener(this);
		mIvGotoTemperatures.setOnClickListener(this);
		mIvGotoFiles.setOnClickListener(this);
		
		// The streaming button only gets a listener when this config flag is true; otherwise
		// tapping it does nothing.
		if (getResources().getBoolean(R.bool.config_allow_feature_streaming))
			mIvGotoStreaming.setOnClickListener(this);
		
		mIvGotoCommands.setOnClickListener(this);
		
		// An empty or null cached state is skipped because the switch in setPrinterState needs a
		// real string; the connection icon below is still applied either way.
		if (!TextUtils.isEmpty(mPrinterState))
			setPrinterState(mPrinterState);
		
		onPrinterConnection(mPrinterConnected);

		// The theme is applied last, after every view has been bound and updated.
		ThemeManager.applyTheme(getActivity(), mContainer, mParent.getThemeIndex());
	}

	@Override
	public void onClick(View view) {
		mVibration.normal();

		// Extra temperature pages shift the pages that follow them
		final int pageShift = (mExtCount > 6 ? 2 : (mExtCount > 2 ? 1 : 0));

		if (view.equals(mIvConnectPrinter)) {
			// Sends the opposite of the cached flag, so the same button connects or disconnects;
			// the icon only changes when a later state or connection update comes back.
			WearMessageSender.sendConnectPrinterMessage(mParent.getMessenger(), !mPrinterConnected);

		} else if (view.equals(mIvGotoStatus)) {
			mParent.goToPage(1);

		} else if (view.equals(mIvGotoJog)) {
			mParent.goToPage(2);

		} else if (view.equals(mIvGotoTemperatures)) {
			mParent.goToPage(3);

		} else if (view.equals(mIvGotoFiles)) {
			mParent.goToPage(4 + pageShift);

		} else if (view.equals(mIvGotoCommands)) {
			mParent.goToPage(5 + pageShift);

		} else if (view.equals(mIvGotoStreaming)) {
			mParent.goToPage(6 + pageShift);
		}
	}

	/**
	 * Update the current printer state.
	 * 
	 * @param state The new state.
	 */
	@Override
	public void setPrinterState(@NonNull String state) {
		
		// The state is stored before the isAdded check so that onViewCreated can replay it even
		// when it arrives while the fragment is detached.
		mPrinterState = state;
		if (isAdded() && (mTvStatus != null)) {
			// Matching uses exact, case-sensitive strings. Any other text falls to default, where
			// it is shown as is and treated as disconnected.
			switch (state) {
				case "Disconnected":
					mTvStatus.setText(getString(R.string.octoprint_status, getString(R.string.printer_state_octo_disconnected)));
					// Both "Disconnected" and "Closed" show the disconnected icon, but only
					// "Closed" leaves the connect button usable. Across all cases, the button is
					// enabled only for Closed, Operational and Sending file to SD.
					onPrinterConnection(false);
					mIvConnectPrinter.setEnabled(false);
					break;

				case "Closed":
					mTvStatus.setText(getString(R.string.octoprint_status, getString(R.string.printer_state_disconnected)));
					onPrinterConnection(false);
					mIvConnectPrinter.setEnabled(true);
					break;

				case "Operational":
					mTvStatus.setText(getString(R.string.octoprint_status, getString(R.string.printer_state_ready)));
					onPrinterConnection(true);
					mIvConnectPrinter.setEnabled(true);
					break;
					
				case "Printing":
					mTvStatus.setText(getString(R.string.octoprint_status, getString(R.string.printer_state_printing)));
					onPrinterConnection(true);
					mIvConnectPrinter.setEnabled(false);
					break;
					
				case "Paused":
					mTvStatus.setText(getString(R.string.octoprint_status, getString(R.string.printer_state_paused)));
					onPrinterConnection(true);
					mIvConnectPrinter.setEnabled(false);
					break;
					
				case "Sending file to SD":
					mTvStatus.setText(getString(R.string.octoprint_status, getString(R.string.printer_state_sending)));
					onPrinterConnection(true);
					mIvConnectPrinter.setEnabled(true);
					break;
					
				case "Printer connection error":
					mTvStatus.setText(getString(R.string.octoprint_status, getString(R.string.printer_state_error)));
					onPrinterConnection(false);
					mIvConnectPrinter.setEnabled(false);
					break;

				default:
					mTvStatus.setText(getString(R.string.octoprint_status, state));
					onPrinterConnection(false);
					mIvConnectPrinter.setEnabled(false);
			}
		}
	}

	/**
	 * Update the connection button state.
	 * 
	 * @param isConnected {@code true} for connected, {@code false} otherwise.
	 */
	public void onPrinterConnection(boolean isConnected) {
		
		// Stored before the guard so the value survives until onViewCreated calls this method
		// again.
		mPrinterConnected = isConnected;
		if (!isAdded() || (mIvConnectPrinter == null)) {
			return;
		}

		mIvConnectPrinter.setImageResource(isConnected ? R.drawable.connected : R.drawable.disconnected);
	}	
	
	/**
	 * No redraw is needed here because onClick reads the count on every tap.
	 */
	public void setExtCount(int extCount) {
		mExtCount = extCount;
	}
}
