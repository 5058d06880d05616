/*
 * Shows one file's details and lets the user choose an action on it, returning that choice to the
 * caller as the result. The file arrives as the serializable "file" extra and the printer state as
 * the "state" string. The state decides which action buttons are enabled. A tap vibrates, sends
 * back the same file plus an "action" string, and closes the screen.
 */
package fr.braratec.printoid.wear.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fr.braratec.printoid.wear.R;
import fr.braratec.octodroid.api.Api;
import fr.braratec.printoid.wear.api.FileDetails;
import fr.braratec.octodroid.api.OctoPrintStatus;
import fr.braratec.printoid.wear.tool.Vibration;
import fr.braratec.printoid.wear.ui.ThemeManager;
import fr.braratec.printoid.wearlibrary.specific.WearMessagePath;

public class FileDetailsActivity extends WearableActivity
    implements View.OnClickListener, OctoPrintStatus, WearMessagePath {

  public static final int FILE_DETAILS_ACTIVITY_CODE = 1234;

  private FileDetails mSelectedFile;
  private Vibration mVibration;

  private ImageView mIvLoadFile, mIvPrintFile, mIvDownloadFile, mIvDeleteFile;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Without an intent, extras or a "file" extra the activity closes before any layout is set, so
    // nothing below ever runs with a null file.
    if (getIntent() == null) {
      finish();
      return;
    }

    Bundle bundle = getIntent().getExtras();

    if (bundle == null) {
      finish();
      return;
    }

    mSelectedFile = (FileDetails) bundle.getSerializable("file");

    if (mSelectedFile == null) {
      finish();
      return;
    }

    setContentView(R.layout.wear_activity_file);

    mVibration = new Vibration(this);

    ViewGroup container = findViewById(R.id.container);
    TextView tvFileName = findViewById(R.id.tv_file_name);
    TextView tvEstimatedTime = findViewById(R.id.tv_estimated_time);
    TextView tvFilamentLength = findViewById(R.id.tv_filament_length);

    mIvLoadFile = findViewById(R.id.iv_load_file);
    mIvPrintFile = findViewById(R.id.iv_print_file);
    mIvDownloadFile = findViewById(R.id.iv_download_file);
    mIvDeleteFile = findViewById(R.id.iv_delete_file);

    mIvLoadFile.setOnClickListener(this);
    mIvPrintFile.setOnClickListener(this);
    mIvDownloadFile.setOnClickListener(this);
    mIvDeleteFile.setOnClickListener(this);

    tvFileName.setText(mSelectedFile.getName());

    // A zero or negative estimate shows the "empty" text, so Api.timeToHumanRead only ever
    // receives positive times; the filament length below follows the same rule.
    if (mSelectedFile.getEstimatedPrintTime() > 0) {
      tvEstimatedTime.setText(getString(R.string.print_time, Api.timeToHumanRead(mSelectedFile.getEstimatedPrintTime())));
    } else {
      tvEstimatedTime.setText(getString(R.string.print_time_empty));
    }

    if (mSelectedFile.getLength() > 0) {
      tvFilamentLength.setText(getString(R.string.filament_length, mSelectedFile.getLength()));
    } else {
      tvFilamentLength.setText(getString(R.string.filament_length_empty));
    }

    // Every action starts enabled, so a missing state leaves all buttons usable. "Operational"
    // keeps everything on. "Closed" disables only load and print. "Paused" and "Printing" leave
    // only download. "Disconnected" and any other string disable everything. Matching is exact and
    // case-sensitive.
    String printerState = bundle.getString("state");

    boolean load = true;
    boolean delete = true;
    boolean download = true;

    if (printerState != null) {
      switch (printerState) {
        case "Operational":
          load = true;
          delete = true;
          break;
        case "Disconnected":
          download = false;
          load = false;
          delete = false;
          break;
        case "Closed":
          load = false;
          break;
        case "Paused":
        case "Printing":
          load = false;
          delete = false;
          break;
        default:
          download = false;
          load = false;
          delete = false;
          break;
      }
    }

    mIvLoadFile.setEnabled(load);
    // Print shares the load flag, so printing is offered exactly when loading is.
    mIvPrintFile.setEnabled(load);
    mIvDownloadFile.setEnabled(download);
    mIvDeleteFile.setEnabled(delete);

    tvFileName.requestFocus();

    // Theme index comes from the same "settings" preferences, with 0 when none is stored.
    ThemeManager.applyTheme(this,
        container,
        getSharedPreferences("settings", MODE_PRIVATE).getInt("theme-index", 0));
  }

  @Override
  public void onClick(View view) {
    mVibration.normal();

    Intent intent = new Intent();
    intent.putExtra("file", mSelectedFile);

    // A view that matches none of the four buttons still returns RESULT_OK with the file but
    // without an "action" extra.
    if (view.equals(mIvLoadFile)) {
      intent.putExtra("action", "load");

    } else if (view.equals(mIvPrintFile)) {
      intent.putExtra("action", "print");

    } else if (view.equals(mIvDownloadFile)) {
      intent.putExtra("action", "download");

    } else if (view.equals(mIvDeleteFile)) {
      intent.putExtra("action", "delete");

    }

    // The result must be set before finish() so that the caller receives it.
    setResult(RESULT_OK, intent);
    finish();
  }
}
