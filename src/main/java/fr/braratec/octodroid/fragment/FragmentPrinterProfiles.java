/*
 * Lets the user view, edit, switch, add and delete printer connection profiles, working on the
 * shared PrinterProfile state. The view setup loads the stored configuration, builds one numbered
 * card per profile plus a "+" card, and copies the selected profile into the form through fill().
 * Edits flow back through applyNewSettings(), and PrinterProfile.hasChanged() then decides whether
 * to ask before switching profiles, saving or leaving. While the QR scanner activity covers this
 * screen, the form is stashed in temporary preferences in onPause() and restored in onResume(),
 * with the scanned API key laid over it. onQuit() persists the configuration and reports to
 * MainActivity, marking the first launch as done.
 */
package fr.braratec.octodroid.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.Tracker;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.Printoid;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.config.PrinterProfile;
import fr.braratec.octodroid.qrcode.QrCodeScanner;
import fr.braratec.printoid.wear.tool.Vibration;
import fr.braratec.octodroid.tool.data.DataBackupAgent;
import fr.braratec.octodroid.tool.data.PreferencesManager;
import fr.braratec.printoid.wear.ui.ThemeManager;
import fr.braratec.octodroid.ui.adapter.TextSpinnerAdapter;
import fr.braratec.octodroid.ui.dialog.Toast;
import fr.braratec.octodroid.ui.view.text.DefaultTextView;

public class FragmentPrinterProfiles extends Fragment implements OctoFragment, View.OnClickListener,
                                                                 CompoundButton.OnCheckedChangeListener,
                                                                 TextView.OnEditorActionListener {

  /**
   * Passed to requestPermissions when the camera permission is missing; once the permission result
   * arrives, onCameraPermission() is the entry point that starts the scanner.
   */
  public static final  int    CAMERA_PERMISSION_REQUEST_CODE = 3000;
  /**
   * Single-element array because ActivityCompat.requestPermissions takes an array of permission
   * names.
   */
  private static final String[] PERMISSION_CAMERA = {Manifest.permission.CAMERA};

  private HorizontalScrollView mHsvPrinterProfiles;
  private LinearLayout         mLlPrinterProfilesContainer;
  private TextView             mTvTitle;
  private ImageView            mIvQrCode;
  private ImageView            mIvValidate;
  private ImageView            mIvDeleteProfile;
  private View                 mViewGroupRoot;

  private EditText             mEtPrinterName;
  private EditText             mEtLanIp;
  private EditText             mEtWanIp;
  private EditText             mEtLanPort;
  private EditText             mEtWanPort;
  private EditText             mEtApiKey;
  private EditText             mEtSshLogin;
  private EditText             mEtSshPassword;
  private EditText             mEtSshPort;
  private Spinner              mSpBaudrate;
  private ToggleButton         mCbEnableSsl;
  private ToggleButton         mCbEnableBasicAuth;
  private EditText             mEtBasicAuthLogin;
  private EditText             mEtBasicAuthPwd;
  private View                 mBtnExtendedSettings;
  private View                 mLlSshSettings;
  private View                 mLlSecuritySettings;
  private View                 mLlSslSettings;

  /**
   * Baud rates from the resource array, boxed so the spinner adapter can hold them; a spinner
   * position indexes straight into this array in both fill() and applyNewSettings().
   */
  private Integer[]           mBaudrates;

  private Tracker           mTracker;
  /**
   * Persistent settings: holds the "first-launch" flag, which decides between first-profile and
   * multi-profile mode, and the "alert-ssl-issues" flag.
   */
  private SharedPreferences mSettings;
  /**
   * Scratch preferences holding the form stash ("qr-code-requested" and the "temp-*" keys) that
   * survives the trip to the scanner activity.
   */
  private SharedPreferences mTempSettings;

  private Vibration mVibration;

  /**
   * Set when the scanner is started, so the next onPause() stashes the form instead of clearing
   * the stash.
   */
  private boolean mQrCodeRequested;
  /**
   * API key returned by the scanner that still has to be shown; consumed by onResume() or fill()
   * and then reset to null.
   */
  private String  mScannedApiKey;
  /**
   * When true, the next fill() leaves the form untouched and only clears this flag.
   */
  private boolean mIgnoreNextFill;
  private boolean mAllowCommands;
  /**
   * Flavor switch; when false, the "+" card opens an upgrade dialog instead of creating a profile.
   */
  private boolean mAllowMultiProfiles;

  @Override
  public void onCreate(@Nullable final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The analytics tracker is kept only to be passed along when the user follows the upgrade
    // dialog.
    mTracker  = ((Printoid) getActivity().getApplication()).getDefaultTracker();
    mSettings = PreferencesManager.getSettings(getContext());
    mTempSettings = PreferencesManager.getDefault(getContext());

    mVibration = new Vibration(getContext());

    // Feature flags come from boolean resources, so each build flavor decides them without code
    // changes; mAllowCommands controls whether the SSH section becomes visible.
    mAllowCommands      = getResources().getBoolean(R.bool.flavor_allow_feature_command);
    mAllowMultiProfiles = getResources().getBoolean(R.bool.flavor_allow_feature_multi_profile);
  }

  @Override
  @Nullable
  public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {

    // Views are only looked up here; listeners and data are attached in onViewCreated(), which the
    // framework runs after this returns.
    final View view = inflater.inflate(R.layout.octo_printer_profiles, container, false);

    mViewGroupRoot              = view.findViewById(R.id.viewGroup_root_profiles);
    mTvTitle                    = (TextView)view.findViewById(R.id.tv_title);
    mHsvPrinterProfiles         = (HorizontalScrollView)view.findViewById(R.id.hsv_printer_profiles);
    mLlPrinterProfilesContainer = (LinearLayout)view.findViewById(R.id.ll_printer_profiles_container);
    mIvQrCode                   = (ImageView)view.findViewById(R.id.iv_qr_code);
    mIvValidate                 = (ImageView)view.findViewById(R.id.iv_validate);
    mIvDeleteProfile            = (ImageView)view.findViewById(R.id.iv_delete_profile);
    mEtPrinterName              = (EditText) view.findViewById(R.id.et_printer_name);
    mEtLanIp                    = (EditText) view.findViewById(R.id.et_lan_ip);
    mEtWanIp                    = (EditText) view.findViewById(R.id.et_wan_ip);
    mEtLanPort                  = (EditText) view.findViewById(R.id.et_lan_port);
    mEtWanPort                  = (EditText) view.findViewById(R.id.et_port);
    mEtApiKey                   = (EditText) view.findViewById(R.id.et_api_key);
    mEtSshLogin                 = (EditText) view.findViewById(R.id.et_ssh_login);
    mEtSshPassword              = (EditText) view.findViewById(R.id.et_ssh_password);
    mEtSshPort                  = (EditText) view.findViewById(R.id.et_ssh_port);
    mSpBaudrate                 = (Spinner)  view.findViewById(R.id.spinner_baurate);
    mCbEnableSsl                = (ToggleButton)view.findViewById(R.id.cb_setting_enable_ssl);
    mCbEnableBasicAuth          = (ToggleButton)view.findViewById(R.id.cb_setting_enable_basic_auth);
    mEtBasicAuthLogin           = (EditText) view.findViewById(R.id.et_config_basic_auth_login);
    mEtBasicAuthPwd             = (EditText) view.findViewById(R.id.et_config_basic_auth_pwd);
    mBtnExtendedSettings        = view.findViewById(R.id.ll_advanced_settings_button);
    mLlSshSettings              = view.findViewById(R.id.ll_advanced_ssh_settings);
    mLlSecuritySettings         = view.findViewById(R.id.ll_advanced_security_settings);
    mLlSslSettings              = view.findViewById(R.id.ll_advanced_ssl_settings);

    return view;
  }

  @Override
  public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Listeners
    mIvQrCode.setOnClickListener(this);
    mIvValidate.setOnClickListener(this);
    mIvDeleteProfile.setOnClickListener(this);
    mBtnExtendedSettings.setOnClickListener(this);

    mEtPrinterName.setOnEditorActionListener(this);
    mEtLanIp.setOnEditorActionListener(this);
    mEtWanIp.setOnEditorActionListener(this);
    mEtLanPort.setOnEditorActionListener(this);
    mEtWanPort.setOnEditorActionListener(this);
    mEtApiKey.setOnEditorActionListener(this);
    mEtSshLogin.setOnEditorActionListener(this);
    mEtSshPassword.setOnEditorActionListener(this);
    mEtSshPort.setOnEditorActionListener(this);
    mEtBasicAuthLogin.setOnEditorActionListener(this);
    mEtBasicAuthPwd.setOnEditorActionListener(this);

    mCbEnableSsl.setOnCheckedChangeListener(this);

    // The spinner must have its adapter and mBaudrates before fill() maps the profile's baud rate
    // to a position.
    initSpinners();

    // Loading first gives fillPrinterProfiles() and fill() the stored profile count, selection and
    // values.
    PrinterProfile.load(getContext()); // Load currently selected config
    fillPrinterProfiles();   // Fill containers for multi profiles support
    fill(); // Load fields from current printer configuration

    // Theming runs last so it also covers the profile cards just inflated into the container.
    ThemeManager.applyTheme(getContext(), mViewGroupRoot, AppConfig.getThemeIndex());
  }

  @Override
  public void onResume() {
    super.onResume();

    // The flag is true only when onPause() stashed the form for a scanner trip. Because onResume()
    // follows onViewCreated(), these restored values overwrite whatever fill() placed in the form.
    if (mTempSettings.getBoolean("qr-code-requested", false)) {

      mEtPrinterName.setText(mTempSettings.getString("temp-name", ""));
      mEtWanIp.setText(mTempSettings.getString("temp-wan-ip", ""));
      mEtLanIp.setText(mTempSettings.getString("temp-lan-ip", ""));
      // Port 0 means "not set" and is shown as an empty field, matching how onPause() turns an
      // empty field into 0.
      mEtLanPort.setText(mTempSettings.getInt("temp-lan-port", 0) <= 0 ? "" : String.valueOf(mTempSettings.getInt("temp-lan-port", 0)));
      mEtWanPort.setText(mTempSettings.getInt("temp-wan-port", 0) <= 0 ? "" : String.valueOf(mTempSettings.getInt("temp-wan-port", 0)));
      // The baud rate is stashed as a spinner position, not a rate, so it is applied as a
      // selection directly.
      mSpBaudrate.setSelection(mTempSettings.getInt("temp-baudrate", 0));

      mEtSshLogin.setText(mTempSettings.getString("temp-ssh-login", ""));
      mEtSshPassword.setText(mTempSettings.getString("temp-ssh-password", ""));
      mEtSshPort.setText(mTempSettings.getInt("temp-ssh-port", 0) <= 0 ? "" : String.valueOf(mTempSettings.getInt("temp-ssh-port", 0)));

      // The listener is detached so restoring the toggle does not raise the SSL warning meant for
      // user toggles.
      mCbEnableSsl.setOnCheckedChangeListener(null);
      mCbEnableSsl.setChecked(mTempSettings.getBoolean("temp-enable-ssl", false));
      mCbEnableSsl.setOnCheckedChangeListener(this);

      mCbEnableBasicAuth.setChecked(mTempSettings.getBoolean("temp-enable-basic_auth", false));
      mEtBasicAuthLogin.setText(mTempSettings.getString("temp-basic-auth-login", ""));
      mEtBasicAuthPwd.setText(mTempSettings.getString("temp-basic-auth-pwd", ""));

      // The API key field is not stashed; it changes only if the scanner delivered a key while
      // this fragment was not resumed.
      if (!TextUtils.isEmpty(mScannedApiKey)) {
        mEtApiKey.setText(mScannedApiKey);
      }
      mScannedApiKey = null;
      mQrCodeRequested = false;

      // The stash has been used, so the flag is cleared; a later resume without a scan takes the
      // reset branch.
      mTempSettings.edit().putBoolean("qr-code-requested", false).apply();

    } else {
      // Ordinary resume: the stash is reset so stale values from an earlier scanner trip can never
      // be restored into another session.
      final SharedPreferences.Editor editor = mTempSettings.edit();
      editor.putString("temp-name", "");
      editor.putString("temp-lan-ip", "");
      editor.putString("temp-wan-ip", "");
      editor.putInt("temp-lan-port", 0);
      editor.putInt("temp-wan-port", 0);
      editor.putString("temp-key", "");
      editor.putInt("temp-baudrate", 0);
      editor.putString("temp-ssh-login", "");
      editor.putString("temp-ssh-password", "");
      editor.putInt("temp-ssh-port", 0);
      editor.putBoolean("temp-enable-ssl", false);
      editor.putBoolean("temp-enable-basic_auth", false);
      editor.putString("temp-basic-auth-login", "");
      editor.putString("temp-basic-auth-pwd", "");
      editor.apply();

      mScannedApiKey = null;
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    final SharedPreferences.Editor editor = mTempSettings.edit();

    // A scanner launch pauses this fragment, so the form is written out here and read back in
    // onResume().
    if (mQrCodeRequested) {
      editor.putBoolean("qr-code-requested", true);
      editor.putString("temp-name", mEtPrinterName.getText().toString());
      editor.putString("temp-lan-ip", mEtLanIp.getText().toString());
      editor.putString("temp-wan-ip", mEtWanIp.getText().toString());
      // Empty port fields are stored as 0, for example "" becomes 0 and "8080" becomes 8080; the
      // restore side turns 0 back into an empty field.
      editor.putInt("temp-lan-port", TextUtils.isEmpty(mEtLanPort.getText().toString()) ? 0 : Integer.parseInt(mEtLanPort.getText().toString()));
      editor.putInt("temp-wan-port", TextUtils.isEmpty(mEtWanPort.getText().toString()) ? 0 : Integer.parseInt(mEtWanPort.getText().toString()));
      // Stores the position rather than the rate, as onResume() expects.
      editor.putInt("temp-baudrate", mSpBaudrate.getSelectedItemPosition());
      editor.putString("temp-ssh-login", mEtSshLogin.getText().toString());
      editor.putString("temp-ssh-password", mEtSshPassword.getText().toString());
      editor.putInt("temp-ssh-port", !TextUtils.isEmpty(mEtSshPort.getText().toString()) ? Integer.parseInt(mEtSshPort.getText().toString()) : 0);
      mCbEnableSsl.setOnCheckedChangeListener(null);
      editor.putBoolean("temp-enable-ssl", mCbEnableSsl.isChecked());
      mCbEnableSsl.setOnCheckedChangeListener(this);
      editor.putBoolean("temp-enable-basic_auth", mCbEnableBasicAuth.isChecked());
      editor.putString("temp-basic-auth-login", mEtBasicAuthLogin.getText().toString());
      editor.putString("temp-basic-auth-pwd", mEtBasicAuthPwd.getText().toString());

    } else {

      // Not a scanner trip: every stash key is reset so nothing carries over to the next resume.
      editor.putBoolean("qr-code-requested", false);
      editor.putString("temp-name", "");
      editor.putString("temp-lan-ip", "");
      editor.putString("temp-wan-ip", "");
      editor.putInt("temp-lan-port", 0);
      editor.putInt("temp-wan-port", 0);
      editor.putString("temp-key", "");
      editor.putInt("temp-baudrate", 0);
      editor.putString("temp-ssh-login", "");
      editor.putString("temp-ssh-password", "");
      editor.putInt("temp-ssh-port", 0);
      editor.putBoolean("temp-enable-ssl", false);
      editor.putBoolean("temp-enable-basic_auth", false);
      editor.putString("temp-basic-auth-login", "");
      editor.putString("temp-basic-auth-pwd", "");
      mScannedApiKey = null;
    }

    editor.apply();
  }

  /**
   * Converts the int resource array into the boxed array used by the adapter and by the position
   * lookups elsewhere.
   */
  private void initSpinners() {

    // Build baudrates list
    final int[] br = getResources().getIntArray(R.array.baudrates_array);
    mBaudrates = new Integer[br.length];
    for (int i = 0; i < br.length; i++) {
      mBaudrates[i] = br[i];
    }

    final TextSpinnerAdapter bauratesAdapter = new TextSpinnerAdapter(getActivity(), mBaudrates);
    mSpBaudrate.setAdapter(bauratesAdapter);
  }

  /**
   * Rebuilds the profile selector from scratch on every call, so it can be called again after a
   * profile is added, deleted or selected.
   */
  private void fillPrinterProfiles() {

    // Reloaded if missing, since this is also reached from reload(), which is public.
    if (mSettings == null) {
      mSettings = PreferencesManager.getSettings(getContext());
    }

    // If not first launch, add containers for all registered profiles
    if (!mSettings.getBoolean("first-launch", true)) {

      final int profiles = PrinterProfile.getProfilesCount();
      // With no stored profiles, the selector stays hidden and the title keeps its previous text.
      if (profiles <= 0) {
        return;
      }

      mTvTitle.setText(getString(R.string.config_printer_profiles_title));

      mHsvPrinterProfiles.setVisibility(View.VISIBLE);

      // Old cards are removed first so repeated calls never duplicate them.
      mLlPrinterProfilesContainer.removeAllViews();

      // Deletion is offered only when at least one profile would remain; with exactly one profile
      // the delete icon is hidden.
      if (PrinterProfile.getProfilesCount() > 1) {
        mIvDeleteProfile.setVisibility(View.VISIBLE);
      } else {
        mIvDeleteProfile.setVisibility(View.GONE);
      }

      // Read once so each card can be marked selected by comparing its position.
      final int selectedProfile = PrinterProfile.getSelectedProfileIndex();

      // Add profiles item
      final LayoutInflater inflater = getActivity().getLayoutInflater();
      for (int i = 0; i < PrinterProfile.getProfilesCount(); i++) {

        // A final copy of the loop index is needed for capture by the click listener.
        final int index = i;

        final CardView profileItemCardView = (CardView) inflater.inflate(R.layout.octo_printer_profile_item, mLlPrinterProfilesContainer, false);
        final TextView tvProfileItemIndex  = (TextView) profileItemCardView.findViewById(R.id.tv_item_index);

        // Cards show 1-based numbers, so index 0 shows "1" and index 2 shows "3".
        tvProfileItemIndex.setText(String.valueOf(index + 1));
        tvProfileItemIndex.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(final View view) {
            // Goes through the safe variant so unsaved edits on the current profile are offered
            // for saving before the switch.
            selectPrinterProfileSafe(index);
          }
        });
        tvProfileItemIndex.setSelected(i == selectedProfile);

        mLlPrinterProfilesContainer.addView(profileItemCardView);
      }

      // add new item "+"
      final CardView profileItemCardView = (CardView) inflater.inflate(R.layout.octo_printer_profile_item, mLlPrinterProfilesContainer, false);
      final TextView tvProfileItemIndex  = (TextView) profileItemCardView.findViewById(R.id.tv_item_index);

      // The trailing "+" card is always added after the numbered cards, whatever the count.
      tvProfileItemIndex.setText("+");
      tvProfileItemIndex.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View view) {

          if (mAllowMultiProfiles) {
            // The new profile becomes the current one, so fill() shows its values before the cards
            // are rebuilt to include it.
            PrinterProfile.createNewProfile(getContext());
            fill();
            fillPrinterProfiles();
          } else {

            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext(),
                                                                            ThemeManager.getAlertDialogTheme(getContext(), AppConfig.getThemeIndex()));
            alertDialog.setTitle(getString(R.string.alert_pro_feature_title));
            alertDialog.setMessage(R.string.alert_pro_feature_multi_profile_msg);

            alertDialog.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
              public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
              }
            });

            alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(final DialogInterface dialog, final int id) {
                // OK leaves the dialog to the platform to close and hands off to MainActivity with
                // the tracker.
                MainActivity.downloadProVersion(getContext(), mTracker);
              }
            });

            final AlertDialog dialog = alertDialog.create();
            dialog.show();
          }
        }
      });

      mLlPrinterProfilesContainer.addView(profileItemCardView);

      ThemeManager.applyTheme(getContext(), mLlPrinterProfilesContainer, AppConfig.getThemeIndex());

    } else {
      mTvTitle.setText(getString(R.string.config_printer_first_profile_title));
    }
  }

  /**
   * Copies the form into PrinterProfile first so hasChanged() can compare it with what is stored;
   * this decides whether a dialog is needed before switching to index.
   */
  private void selectPrinterProfileSafe(final int index) {
    applyNewSettings();
    if (PrinterProfile.hasChanged()) {
      final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext(), ThemeManager.getAlertDialogTheme(getContext(), AppConfig.getThemeIndex()));
      alertDialog.setTitle(getString(R.string.config_title_alert_changed));
      alertDialog.setMessage(R.string.config_title_alert_changed_msg);
      alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, final int id) {
          // "Yes" keeps the current edits by saving them before the switch.
          selectPrinterProfile(index, true);
        }
      });
      alertDialog.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, final int id) {
          // "No" switches without saving; the load inside selectPrinterProfile() drops the edits
          // copied in by applyNewSettings().
          selectPrinterProfile(index, false);
        }
      });
      final AlertDialog dialog = alertDialog.create();
      dialog.show();
    } else {
      selectPrinterProfile(index, false);
    }
  }

  /**
   * Change current selected Profile.
   */
  private void selectPrinterProfile(final int index, final boolean saveCurrent) {

    // Save current changes
    if (saveCurrent) {
      PrinterProfile.updateSelectedProfile(getContext());
      PrinterProfile.save(getContext());
    }

    // Load another config
    PrinterProfile.load(getContext());

    // Set and select printer profile as default
    PrinterProfile.selectProfile(getContext(), index);

    fill();                  // Fill settings from selected profile
    fillPrinterProfiles();   // Fill containers for multi profiles support
  }

  /**
   * Copies the current PrinterProfile values into the form; empty strings and non-positive ports
   * become empty fields, so switching profiles never leaves text from the previous one.
   */
  private void fill() {
    if (!mIgnoreNextFill) {
      if (!TextUtils.isEmpty(PrinterProfile.getPrinterName())) {
        mEtPrinterName.setText(PrinterProfile.getPrinterName());
      } else {
        mEtPrinterName.setText("");
      }

      if (!TextUtils.isEmpty(PrinterProfile.getWanIp())) {
        mEtWanIp.setText(PrinterProfile.getWanIp());
      } else {
        mEtWanIp.setText("");
      }

      if (!TextUtils.isEmpty(PrinterProfile.getLanIp())) {
        mEtLanIp.setText(PrinterProfile.getLanIp());
      } else {
        mEtLanIp.setText("");
      }

      if (PrinterProfile.getLanPort() > 0) {
        mEtLanPort.setText(String.valueOf(PrinterProfile.getLanPort()));
      } else {
        mEtLanPort.setText("");
      }

      if (PrinterProfile.getWanPort() > 0) {
        mEtWanPort.setText(String.valueOf(PrinterProfile.getWanPort()));
      } else {
        mEtWanPort.setText("");
      }

      // A pending scanned key takes priority over the stored one and is used only once, so a later
      // fill() for another profile shows that profile's own key.
      if (!TextUtils.isEmpty(mScannedApiKey)) {
        mEtApiKey.setText(mScannedApiKey);
        mScannedApiKey = null;
      } else if (!TextUtils.isEmpty(PrinterProfile.getApiKey())) {
        mEtApiKey.setText(PrinterProfile.getApiKey());
      } else {
        mEtApiKey.setText("");
      }

      // Position 0 is the fallback when the profile's rate is not in the list; for example, a rate
      // missing from the array selects the first entry.
      int brSelectionPosition = 0;
      for (int i = 0; i < mBaudrates.length; i++) {
        if (mBaudrates[i] == PrinterProfile.getBaudrate()) {
          brSelectionPosition = i;
          break;
        }
      }
      mSpBaudrate.setSelection(brSelectionPosition);


      if (!TextUtils.isEmpty(PrinterProfile.getSshLogin())) {
        mEtSshLogin.setText(PrinterProfile.getSshLogin());
      } else {
        mEtSshLogin.setText("");
      }

      if (!TextUtils.isEmpty(PrinterProfile.getSshPassword())) {
        mEtSshPassword.setText(PrinterProfile.getSshPassword());
      } else {
        mEtSshPassword.setText("");
      }

      // The default SSH port is shown as an empty field; applyNewSettings() turns an empty field
      // back into DEFAULT_RASPBERRY_PORT, so the value survives the round trip.
      if (PrinterProfile.getSshPort() > 0 && PrinterProfile.getSshPort() != PrinterProfile.DEFAULT_RASPBERRY_PORT) {
        mEtSshPort.setText(String.valueOf(PrinterProfile.getSshPort()));
      } else {
        mEtSshPort.setText("");
      }

      // The listener is detached so loading a profile does not show the SSL warning; only user
      // toggles reach onCheckedChanged().
      mCbEnableSsl.setOnCheckedChangeListener(null);
      mCbEnableSsl.setChecked(PrinterProfile.isEnableSSL());
      mCbEnableSsl.setOnCheckedChangeListener(this);

      mCbEnableBasicAuth.setChecked(PrinterProfile.isEnableBasicAuth());

      if (!TextUtils.isEmpty(PrinterProfile.getBasicAuthLogin())) {
        mEtBasicAuthLogin.setText(PrinterProfile.getBasicAuthLogin());
      } else {
        mEtBasicAuthLogin.setText("");
      }

      if (!TextUtils.isEmpty(PrinterProfile.getBasicAuthPwd())) {
        mEtBasicAuthPwd.setText(PrinterProfile.getBasicAuthPwd());
      } else {
        mEtBasicAuthPwd.setText("");
      }

    } else {
      mIgnoreNextFill = false;
    }
  }

  @Override
  public void onClick(final View view) {

    // Every click gives haptic feedback before it is dispatched by view identity.
    mVibration.normal();

    if (view.equals(mIvQrCode)) {
      onQrCodeClicked();
    } else if (view.equals(mIvValidate)) {
      onValidateClicked();
    } else if (view.equals(mIvDeleteProfile)) {
      onDeleteProfileClicked();
    } else if (view.equals(mBtnExtendedSettings)) {

      // Once the extended sections are shown, "next" on the API key moves on to the basic-auth
      // login; reload() resets this to "done".
      mEtApiKey.setImeOptions(EditorInfo.IME_ACTION_NEXT);

      mBtnExtendedSettings.setVisibility(View.GONE);
      mLlSecuritySettings.setVisibility(View.VISIBLE);
      mLlSslSettings.setVisibility(View.VISIBLE);
      // Without the command feature, the SSH block is made INVISIBLE rather than GONE, so it keeps
      // its space in the layout but cannot be seen.
      mLlSshSettings.setVisibility(!mAllowCommands ? View.INVISIBLE : View.VISIBLE);
    }
  }

  @Override
  public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
    if (compoundButton.equals(mCbEnableSsl)) {
      // The warning repeats on every user toggle until the user confirms it once in alertSSL(),
      // which clears this flag.
      if (mSettings.getBoolean("alert-ssl-issues", true)) {
        alertSSL();
      }
    }
  }

  @Override
  public boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent) {
    boolean consumed = false;

    if (textView.equals(mEtPrinterName) && actionId == EditorInfo.IME_ACTION_NEXT) {
      mEtLanIp.requestFocus();
      consumed = true;
    } else if (textView.equals(mEtLanIp) && actionId == EditorInfo.IME_ACTION_NEXT) {
      mEtLanPort.requestFocus();
      consumed = true;
    } else if (textView.equals(mEtLanPort) && actionId == EditorInfo.IME_ACTION_NEXT) {
      mEtWanIp.requestFocus();
      consumed = true;
    } else if (textView.equals(mEtWanIp) && actionId == EditorInfo.IME_ACTION_NEXT) {
      mEtWanPort.requestFocus();
      consumed = true;
    } else if (textView.equals(mEtWanPort) && actionId == EditorInfo.IME_ACTION_NEXT) {
      mEtApiKey.requestFocus();
      consumed = true;
    } else if (textView.equals(mEtApiKey) && actionId == EditorInfo.IME_ACTION_NEXT) {
      mEtBasicAuthLogin.requestFocus();
      consumed = true;
    } else if (textView.equals(mEtApiKey) && actionId == EditorInfo.IME_ACTION_DONE) {
      closeSoftKeyboard();
      consumed = true;
    } else if (textView.equals(mEtBasicAuthLogin) && actionId == EditorInfo.IME_ACTION_NEXT) {
      mEtBasicAuthPwd.requestFocus();
      consumed = true;
    } else if (textView.equals(mEtBasicAuthPwd) && actionId == EditorInfo.IME_ACTION_NEXT) {
      mEtSshLogin.requestFocus();
      consumed = true;
    } else if (textView.equals(mEtSshLogin) && actionId == EditorInfo.IME_ACTION_NEXT) {
      mEtSshPassword.requestFocus();
      consumed = true;
    } else if (textView.equals(mEtSshPassword) && actionId == EditorInfo.IME_ACTION_NEXT) {
      mEtSshPort.requestFocus();
      consumed = true;
    } else if (textView.equals(mEtSshPort) && actionId == EditorInfo.IME_ACTION_DONE) {
      closeSoftKeyboard();
      consumed = true;
    }

    return consumed;
  }

  private void closeSoftKeyboard() {

    // Hiding the keyboard needs a window token from the focused view; when nothing has focus,
    // nothing is done.
    final View view = getActivity().getCurrentFocus();
    if (view != null) {
      final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  private void onQrCodeClicked() {

    // Set before the permission check, so the form is also stashed when the permission prompt
    // pauses this fragment and the scanner is started later through onCameraPermission().
    mQrCodeRequested = true;

    if (checkCameraPermission()) {
      final Intent scan = new Intent(getContext(), QrCodeScanner.class);
      // The request goes through the activity, so the scan result arrives in MainActivity rather
      // than in this fragment.
      getActivity().startActivityForResult(scan, 1994);
    }
  }

  private void onValidateClicked() {

    // A return of 0 means the form is valid; any other value is the string resource of the first
    // problem found.
    final int errorStringResource = checkSettings();

    if (errorStringResource != 0) { // Check settings
      final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext(), ThemeManager.getAlertDialogTheme(getContext(), AppConfig.getThemeIndex()));
      alertDialog.setTitle(R.string.config_title_alert_config);
      alertDialog.setMessage(getString(errorStringResource));
      alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          dialog.dismiss();
        }
      });
      final AlertDialog dialog = alertDialog.create();
      dialog.show();
    } else {
      // Saving also leaves the screen through onQuit().
      saveSettings();
    }
  }

  private void onDeleteProfileClicked() {

    // When the form fails validation, the current profile is deleted without a confirmation dialog
    // and the screen is refreshed at once.
    if (checkSettings() != 0) {
      PrinterProfile.deleteCurrentProfile(getContext());
      // Cards are rebuilt before fill() so the selector and the fields both reflect the profile
      // that becomes current after the deletion.
      fillPrinterProfiles();
      fill();

      return;
    }

    // Alert user
    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext(), ThemeManager.getAlertDialogTheme(getContext(), AppConfig.getThemeIndex()));
    alertDialogBuilder.setTitle(getString(R.string.alert_delete_printer_profile_title));
    alertDialogBuilder.setMessage(R.string.alert_delete_printer_profile_message);

    alertDialogBuilder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
      public void onClick(final DialogInterface dialog, final int id) {
        dialog.dismiss();

      }
    });

    alertDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
      public void onClick(final DialogInterface dialog, final int id) {

        PrinterProfile.deleteCurrentProfile(getContext());
        fillPrinterProfiles();
        fill();
      }
    });

    final AlertDialog alertDialog = alertDialogBuilder.create();
    alertDialog.show();
  }

  private int checkSettings() {

    int errorStringResource = R.string.config_error_port;

    final String printerName = mEtPrinterName.getText().toString();
    if (TextUtils.isEmpty(printerName)) {
      errorStringResource = R.string.config_error_printer_name;
    } else {

      final String wanIp = mEtWanIp.getText().toString();
      final String lanIp = mEtLanIp.getText().toString();
      // At least one of the two addresses is required; either one alone passes.
      if (TextUtils.isEmpty(wanIp) && TextUtils.isEmpty(lanIp)) {
        errorStringResource = R.string.config_error_ip;
      } else {

        final String lanPort = mEtLanPort.getText().toString();
        // An empty port is accepted, as it means "not set"; a filled port must be greater than
        // zero.
        if (TextUtils.isEmpty(lanPort) || (!TextUtils.isEmpty(lanPort) && Integer.parseInt(lanPort) > 0)) {

          final String wanPort = mEtWanPort.getText().toString();
          if (TextUtils.isEmpty(wanPort) || (!TextUtils.isEmpty(wanPort) && Integer.parseInt(wanPort) > 0)) {
            final String apiKey = mEtApiKey.getText().toString();
            // Reached only when the name, addresses and ports pass, so a missing API key is
            // reported last.
            if (TextUtils.isEmpty(apiKey)) {
              errorStringResource = R.string.config_error_api_key;
            } else {
              errorStringResource = 0;
            }
          }
        }
      }
    }

    return errorStringResource;
  }

  private void saveSettings() {

    // Copies the form into PrinterProfile so hasChanged() compares the edited values.
    applyNewSettings();

    if (PrinterProfile.hasChanged()) {
      // The selected profile's entry is updated here, and onQuit(true) then saves the
      // configuration unless it handles a first launch.
      PrinterProfile.updateSelectedProfile(getContext());
      new Toast(getActivity()).pop(R.string.config_title_alert_saved, 1);
      onQuit(true);
    } else {
      onQuit(false);
    }
  }

  /**
   * Apply new printer configuration settings
   */
  private void applyNewSettings() {

    final String printerName = mEtPrinterName.getText().toString();
    // Trimming is skipped on empty text, so an empty field is passed through as "". For example, "
    // My printer " is stored as "My printer".
    PrinterProfile.setPrinterName(TextUtils.isEmpty(printerName) ? printerName : printerName.trim());

    final String lanIp = mEtLanIp.getText().toString();
    PrinterProfile.setLanIp(TextUtils.isEmpty(lanIp) ? lanIp : lanIp.trim());

    final String wanIp = mEtWanIp.getText().toString();
    PrinterProfile.setWanIp(TextUtils.isEmpty(wanIp) ? wanIp : wanIp.trim());

    // Non-empty port text is parsed after trimming; an empty field stores 0, which fill() shows as
    // empty again.
    final String lanPort = mEtLanPort.getText().toString();
    if (!TextUtils.isEmpty(lanPort)) {
      PrinterProfile.setLanPort(Integer.parseInt(lanPort.trim()));
    } else {
      PrinterProfile.setLanPort(0);
    }

    final String wanPort = mEtWanPort.getText().toString();
    if (!TextUtils.isEmpty(wanPort)) {
      PrinterProfile.setWanPort(Integer.parseInt(wanPort.trim()));
    } else {
      PrinterProfile.setWanPort(0);
    }

    final String apiKey = mEtApiKey.getText().toString();
    PrinterProfile.setApiKey(TextUtils.isEmpty(apiKey) ? apiKey : apiKey.trim());

    // The spinner position maps straight back into mBaudrates, the same array used to build the
    // adapter.
    final int baudrate = mBaudrates[mSpBaudrate.getSelectedItemPosition()];
    PrinterProfile.setBaudrate(baudrate);

    final String sshLogin = mEtSshLogin.getText().toString();
    PrinterProfile.setSshLogin(TextUtils.isEmpty(sshLogin) ? sshLogin : sshLogin.trim());

    final String sshPassword = mEtSshPassword.getText().toString();
    PrinterProfile.setSshPassword(TextUtils.isEmpty(sshPassword) ? sshPassword : sshPassword.trim());

    final String sshPort = mEtSshPort.getText().toString();
    if (!TextUtils.isEmpty(sshPort)) {
      PrinterProfile.setSshPort(Integer.parseInt(sshPort.trim()));
    } else {
      // An empty SSH port falls back to the default port, which fill() displays as an empty field.
      PrinterProfile.setSshPort(PrinterProfile.DEFAULT_RASPBERRY_PORT);
    }

    final boolean enableSsl = mCbEnableSsl.isChecked();
    PrinterProfile.setEnableSSL(enableSsl);

    final boolean enableBasicAuth = mCbEnableBasicAuth.isChecked();
    PrinterProfile.setEnableBasicAuth(enableBasicAuth);

    final String authLogin = mEtBasicAuthLogin.getText().toString();
    PrinterProfile.setBasicAuthLogin(TextUtils.isEmpty(authLogin) ? authLogin : authLogin.trim());

    final String authPwd = mEtBasicAuthPwd.getText().toString();
    PrinterProfile.setBasicAuthPwd(TextUtils.isEmpty(authPwd) ? authPwd : authPwd.trim());
  }

  /**
   * Back from the scanner before the resume, the key is kept as well, so the resume shows it over
   * the stashed form. A key shown at once is not kept, so no other profile gets it.
   */
  public void onQrCodeScanned(final String apiKey) {
    mScannedApiKey = isResumed() ? null : apiKey;
    // Clearing the flag means the next onPause() wipes the stash instead of saving it again.
    mQrCodeRequested = false;
    // The field is set even when the fragment is not resumed, so the key is visible at once when
    // it is.
    mEtApiKey.setText(apiKey);
  }

  public void reload(@NonNull final Context context) {
    // Reloads the stored configuration, drops any unsaved form state and collapses the extended
    // settings back to their initial layout.
    PrinterProfile.load(context);
    fillPrinterProfiles();                 // Fill containers for multi profiles support
    fill();                                // Fill fields from current configuration
    // "Done" on the API key closes the keyboard while the extended sections are hidden; opening
    // them switches it back to "next".
    mEtApiKey.setImeOptions(EditorInfo.IME_ACTION_DONE);

    mBtnExtendedSettings.setVisibility(View.VISIBLE);
    mLlSshSettings.setVisibility(View.GONE);
    mLlSecuritySettings.setVisibility(View.GONE);
    mLlSslSettings.setVisibility(View.GONE);
  }

  /**
   * Leaving with unsaved edits asks first. "Yes" updates and saves the profile, "No" reloads the
   * stored values. Both paths, and the no-change path, end in onQuit().
   */
  public void requestQuit() {

    // Check changes
    applyNewSettings();
    if (PrinterProfile.hasChanged()) {

      final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext(),
                                                                             ThemeManager.getAlertDialogTheme(getContext(),
                                                                                                              AppConfig.getThemeIndex()));
      alertDialogBuilder.setTitle(R.string.config_title_alert_changed);
      alertDialogBuilder.setMessage(getString(R.string.config_title_alert_changed_msg));

      alertDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, final int which) {

          // The edited values are written into the selected profile before saving, so the save
          // includes them.
          PrinterProfile.updateSelectedProfile(getContext());
          PrinterProfile.save(getContext());

          dialog.dismiss();

          onQuit(true);
        }
      });

      alertDialogBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, final int which) {

          // Reloading discards the edits that applyNewSettings() copied into PrinterProfile.
          PrinterProfile.load(getContext());

          dialog.dismiss();

          onQuit(false);
        }
      });

      final AlertDialog alertDialog = alertDialogBuilder.create();
      alertDialog.show();

    } else {
      onQuit(false);
    }
  }

  /**
   * Persists the configuration when needed and then tells MainActivity whether anything changed
   * and whether this ended the first launch.
   */
  private void onQuit(final boolean changed) {

    boolean firstStart = false;

    // On very first application launch
    if (mSettings.getBoolean("first-launch", true)) {

      // commit() writes the flag synchronously, so it is already cleared when the backup is
      // requested and the activity is told about the first start.
      mSettings.edit().putBoolean("first-launch", false).commit();

      // Backup settings if needs.
      DataBackupAgent.requestBackup(getContext());

      // On the first launch the configuration is saved and reloaded whatever changed is, so the
      // first profile always ends up stored.
      firstStart = true;

      // Force save configuration
      PrinterProfile.save(getContext());

      // Now reload and apply configuration
      PrinterProfile.load(getContext());

    } else if (changed) {
      // Save configuration changes
      PrinterProfile.save(getContext());
    }

    ((MainActivity) getActivity()).onLeavingProfilesSettings(changed, firstStart);
  }

  private void alertSSL() {

    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(),
                                                                           ThemeManager.getAlertDialogTheme(getContext(), AppConfig.getThemeIndex()));

    alertDialogBuilder.setTitle(getString(R.string.alert_ssl_issues_title));

    // A custom TextView is used so the web addresses in the message become clickable links:
    // Linkify marks them and LinkMovementMethod handles the taps.
    final TextView message = new DefaultTextView(getContext());
    final SpannableString messageText = new SpannableString(getString(R.string.alert_ssl_issues_msg));
    Linkify.addLinks(messageText, Linkify.WEB_URLS);
    message.setText(messageText);
    message.setMovementMethod(LinkMovementMethod.getInstance());
    message.setTextColor(ThemeManager.getColorEquivalence(getContext(), R.color.alert_dialog_message_text, AppConfig.getThemeIndex()));
    final int padding = getResources().getDimensionPixelSize(R.dimen.edittext_padding_left);
    message.setPadding(padding, padding, padding, padding);
    alertDialogBuilder.setView(message);

    alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(final DialogInterface dialog, final int id) {
        // Only OK stores the opt-out; closing the dialog any other way lets it appear again on the
        // next toggle.
        mSettings.edit().putBoolean("alert-ssl-issues", false).apply();
        dialog.dismiss();
      }
    });

    final AlertDialog alertDialog = alertDialogBuilder.create();
    alertDialog.show();
  }

  @Override
  public void setPrinterState(final String state) {
  }

  @Override
  public void setFullScreen(final boolean fullScreen) {
  }

  /**
   * Always reports full screen, and setFullScreen() has no effect.
   */
  @Override
  public boolean isFullScreen() {
    return true;
  }

  private boolean checkCameraPermission() {

    boolean granted = true;

    // The check runs only from API 16 upward; below that the permission is assumed to be granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

      final int permission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);

      if (permission != PackageManager.PERMISSION_GRANTED) {

        // We don't have permission so prompt the user
        ActivityCompat.requestPermissions(getActivity(), PERMISSION_CAMERA, CAMERA_PERMISSION_REQUEST_CODE);

        // Returning false stops onQrCodeClicked() from starting the scanner; the scan then depends
        // on onCameraPermission() being called after the user answers.
        granted = false;
      }
    }

    return granted;
  }

  /**
   * Launches the scanner from the activity, as onQrCodeClicked() does, so the result reaches
   * MainActivity under 1994.
   */
  public void onCameraPermission(final Context context) {
    // Uses the given context for the intent, but the request still goes through this fragment's
    // activity, which must therefore be attached.
    final Intent scan = new Intent(context, QrCodeScanner.class);
    getActivity().startActivityForResult(scan, 1994);
  }
}
