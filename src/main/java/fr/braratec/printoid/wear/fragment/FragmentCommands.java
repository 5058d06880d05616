/*
 * Lists the user's custom commands on the watch and sends a tapped one to the paired device.
 * Commands and printer state may arrive before the view exists. setCommands and setPrinterState
 * store them, and onViewCreated replays them once the list is bound. Each row carries its position
 * as a tag, which onClick uses to find the Command. The send runs on a CommandExecutor thread
 * while a confirmation screen is shown right away. Scrolling slides the header up with the list.
 */
package fr.braratec.printoid.wear.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.WearableListView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.braratec.printoid.wear.MainWearActivity;
import fr.braratec.printoid.wear.R;
import fr.braratec.printoid.wear.api.CommandExecutor;
import fr.braratec.printoid.wear.config.Command;
import fr.braratec.printoid.wear.tool.Vibration;
import fr.braratec.printoid.wear.ui.ThemeManager;
import fr.braratec.printoid.wearlibrary.specific.WearMessagePath;
import fr.braratec.printoid.wearlibrary.specific.WearMessageSender;

import java.util.ArrayList;
import java.util.Locale;

public class FragmentCommands extends FragmentWear
    implements WearableListView.ClickListener,
    WearableListView.OnScrollListener,
    WearMessagePath {

  private ViewGroup mContainer;
  private TextView mTvNoCommand;
  private WearableListView mListView;
  private View mHeader;

  private MainWearActivity mParent;

  private String mPrinterState;
  /**
   * Starts empty rather than null, so the isEmpty check in onViewCreated works before any
   * setCommands call.
   */
  private ArrayList<Command> mCommandsArray = new ArrayList<>(0);
  private CommandsAdapter mAdapter;

  private Vibration mVibration;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The host must be a MainWearActivity, or this cast throws ClassCastException; it supplies the
    // messenger and theme index.
    mParent = (MainWearActivity) getActivity();
    mVibration = new Vibration(getActivity());
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.wear_fragment_commands, container, false);
    mContainer = view.findViewById(R.id.container);
    mListView = view.findViewById(R.id.wearable_list);
    mTvNoCommand = view.findViewById(R.id.tv_no_commands);
    mHeader = view.findViewById(R.id.header);

    // The adapter begins with its own empty list. Real commands are swapped in by setCommands.
    mAdapter = new CommandsAdapter(getActivity(), new ArrayList<>(0));
    mListView.setAdapter(mAdapter);
    mListView.setHasFixedSize(true);
    mListView.setGreedyTouchMode(true);

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    mListView.setClickListener(this);
    mListView.addOnScrollListener(this);

    // Replays data delivered while the view did not exist, since the setters return early in that
    // case.
    if (!mCommandsArray.isEmpty()) {
      setCommands(mCommandsArray);
    }

    if (!TextUtils.isEmpty(mPrinterState)) {
      setPrinterState(mPrinterState);
    }

    ThemeManager.applyTheme(getActivity(),
        mContainer,
        mParent.getThemeIndex());
  }

  @Override
  public void onTopEmptyRegionClick() {

  }

  @Override
  public void onClick(WearableListView.ViewHolder viewHolder) {
    mVibration.normal();

    // The tag is the adapter position set in onBindViewHolder. After setCommands the adapter and
    // mCommandsArray hold the same list, so that position indexes the right Command.
    Integer tag = (Integer) viewHolder.itemView.getTag();
    final Command command = mCommandsArray.get(tag);

    // The message is sent off the main thread. The type travels as its enum ordinal, and the
    // confirmation does not wait for the send to finish.
    CommandExecutor.execute(new Runnable() {
      @Override
      public void run() {
        WearMessageSender.sendCustomCommandMessage(mParent.getMessenger(),
            command.command,
            command.type.ordinal());
      }
    });

    Intent intent = new Intent(getActivity(), ConfirmationActivity.class);
    intent.putExtra("android.support.wearable.activity.extra.ANIMATION_TYPE", 1);
    intent.putExtra("android.support.wearable.activity.extra.MESSAGE", getString(R.string.command_sent, command.type.name()));
    startActivity(intent);
  }

  @Override
  public void onScroll(int scroll) {

  }

  @Override
  public void onAbsoluteScrollChange(int scroll) {
    // The header moves up by the scroll amount but never below its resting place. A scroll of 40
    // gives -40, and a scroll of -10 gives 0.
    float newTransalationY = Math.min(-scroll, 0);
    mHeader.setTranslationY(newTransalationY);
  }

  @Override
  public void onScrollStateChanged(int i) {

  }

  @Override
  public void onCentralPositionChanged(int i) {

  }

  /**
   * The state is only stored; nothing in the list depends on it yet.
   */
  @Override
  public void setPrinterState(@NonNull String state) {
    mPrinterState = state;
    if (!isAdded() || mListView == null) {
      return;
    }
  }

  /**
   * The list reference is kept even while detached. An empty list hides the list and shows the
   * no-commands text. Otherwise the adapter gets the same list and is refreshed.
   */
  public void setCommands(@NonNull ArrayList<Command> commands) {
    mCommandsArray = commands;
    if (!isAdded() || mListView == null) {
      return;
    }

    if (mCommandsArray.isEmpty()) {
      mTvNoCommand.setVisibility(View.VISIBLE);
      mListView.setVisibility(View.GONE);

    } else {
      mTvNoCommand.setVisibility(View.GONE);
      mListView.setVisibility(View.VISIBLE);

      if (mAdapter == null) {
        mAdapter = new CommandsAdapter(getActivity(), mCommandsArray);
      } else {
        mAdapter.setCommands(mCommandsArray);
      }

      mAdapter.notifyDataSetChanged();
    }
  }

  private final class CommandsAdapter extends WearableListView.Adapter {

    private final LayoutInflater mInflater;
    private ArrayList<Command> mCommands;

    CommandsAdapter(Context context, ArrayList<Command> commands) {
      mInflater = LayoutInflater.from(context);
      mCommands = commands;
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new ItemViewHolder(mInflater.inflate(R.layout.wear_list_command_item, parent, false));
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder viewHolder, int position) {
      ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;
      itemViewHolder.name.setText(mCommands.get(position).name);
      // The type's enum name is inserted into the localized command_type pattern.
      itemViewHolder.type.setText(String.format(Locale.getDefault(),
          mParent.getString(R.string.command_type),
          mCommands.get(position).type.name()));

      viewHolder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
      return mCommands.size();
    }

    private void setCommands(ArrayList<Command> commands) {
      mCommands = commands;
    }

    class ItemViewHolder extends WearableListView.ViewHolder {

      private TextView name;
      private TextView type;

      ItemViewHolder(View itemView) {
        super(itemView);

        name = itemView.findViewById(R.id.name);
        type = itemView.findViewById(R.id.type);
      }
    }
  }
}
