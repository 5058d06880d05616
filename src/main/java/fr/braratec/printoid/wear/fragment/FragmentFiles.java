/*
 * Shows only the files whose type is "machinecode" in a scrolling watch list, sorted by the
 * current sort method, and opens a details screen when one is tapped. A file list or printer state
 * can arrive before the view exists. setFiles and setPrinterState store it in fields, and
 * onViewCreated replays it once the list is built. A tap passes the file and the last printer
 * state to FileDetailsActivity. onFileResult reads the returned action and file and forwards them
 * to the host's messenger. setFiles sorts with mSortMethod each time it runs, so setSortMethod
 * should be called before it.
 */
package fr.braratec.printoid.wear.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.wearable.view.WearableListView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.braratec.printoid.wear.MainWearActivity;
import fr.braratec.printoid.wear.R;
import fr.braratec.printoid.wear.activity.FileDetailsActivity;
import fr.braratec.octodroid.api.Api;
import fr.braratec.printoid.wear.api.FileDetails;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.printoid.wear.ui.ThemeManager;
import fr.braratec.printoid.wearlibrary.specific.WearMessagePath;
import fr.braratec.printoid.wearlibrary.specific.WearMessageSender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FragmentFiles extends FragmentWear implements WearableListView.ClickListener, WearableListView.OnScrollListener, WearMessagePath {

    /**
     * Cast in onCreate, so the host activity must be a MainWearActivity. It supplies the theme
     * index and the messenger used for outgoing file actions.
     */
    private MainWearActivity mParent;

    private WearableListView mListView;
    private ViewGroup mContainer;
    private TextView mTvNoFile;
    private View mHeader;

    private FilesAdapter mAdapter;
    /**
     * Holds the filtered files only. It starts empty so onViewCreated skips the replay until
     * setFiles has run. After setFiles, the adapter points at this same list, so click positions
     * index into it directly.
     */
    private ArrayList<FileDetails> mFilesArray = new ArrayList<>(0);

    /**
     * Last state received, kept even without a view. It is sent to the detail screen on each tap
     * and replayed in onViewCreated.
     */
    private String mPrinterState;
    private AppConfig.SortMethod mSortMethod;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mParent = (MainWearActivity)getActivity();
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wear_fragment_files, container, false);

        mContainer = (ViewGroup)view.findViewById(R.id.container);
        mListView = (WearableListView)view.findViewById(R.id.wearable_list);
        mTvNoFile = (TextView)view.findViewById(R.id.tv_no_file);
        mHeader = view.findViewById(R.id.header);

        // The adapter starts on its own empty list, so nothing can be tapped until setFiles hands
        // it mFilesArray.
        mAdapter = new FilesAdapter(getActivity(), new ArrayList<FileDetails>(0));
        mListView.setAdapter(mAdapter);
        mListView.setHasFixedSize(true);
        mListView.setGreedyTouchMode(true);

        return view;
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView.setClickListener(this);
        mListView.addOnScrollListener(this);

        // Replays data that setFiles received while the view did not exist, so the list is not
        // left blank after the view is recreated.
        if (!mFilesArray.isEmpty()) {
            setFiles(mFilesArray);
        }

        if (!TextUtils.isEmpty(mPrinterState)) {
            setPrinterState(mPrinterState);
        }

        ThemeManager.applyTheme(getActivity(), mContainer, mParent.getThemeIndex());
    }

    public void setSortMethod(AppConfig.SortMethod sortMethod) {
        mSortMethod = sortMethod;
    }

    @Override public void onClick(WearableListView.ViewHolder viewHolder) {
        // The tag is the adapter position stored in onBindViewHolder. It is valid for mFilesArray
        // because the adapter was given that same list in setFiles.
        Integer itemIndex = (Integer)viewHolder.itemView.getTag();

        FileDetails currentFile = mFilesArray.get(itemIndex);
        Intent detailIntent = new Intent(getActivity(), FileDetailsActivity.class);
        detailIntent.putExtra("file", currentFile);
        detailIntent.putExtra("state", mPrinterState);
        // Started on the activity rather than the fragment, so the result is delivered to the
        // activity's onActivityResult under FILE_DETAILS_ACTIVITY_CODE, not to this fragment.
        getActivity().startActivityForResult(detailIntent, FileDetailsActivity.FILE_DETAILS_ACTIVITY_CODE);
    }

    @Override public void onTopEmptyRegionClick() {

    }

    @Override public void onScroll(int scroll) {

    }

    @Override public void onAbsoluteScrollChange(int scroll) {
        // The header slides up with the list but never drops below its rest position. A scroll of
        // 40 gives -40, and a scroll of -10 gives min(10, 0) = 0.
        float newTranslation = Math.min(-scroll, 0);
        mHeader.setTranslationY(newTranslation);
    }

    @Override public void onScrollStateChanged(int i) {
    }

    @Override public void onCentralPositionChanged(int i) {}

    /**
     * Only records the state here, because in this list it is used only when a file is tapped.
     */
    @Override public void setPrinterState(@NonNull String state) {
        mPrinterState = state;

        if (!isAdded() || mListView == null) {
            return;
        }
    }

    public void setFiles(@NonNull ArrayList<FileDetails> files) {
        // Builds a fresh list, so the caller's list is neither filtered nor reordered. Files of
        // any other type are dropped.
        mFilesArray = new ArrayList<>();
        for (FileDetails file : files) {
            if ("machinecode".equals(file.getType())) {
                mFilesArray.add(file);
            }
        }

        // Without an attached fragment and built views, the filtered list stays in mFilesArray and
        // onViewCreated shows it later.
        if (!isAdded() || mListView == null) {
            return;
        }

        // An empty result after filtering shows the "no file" text instead of the list.
        if (mFilesArray.isEmpty()) {
            mTvNoFile.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }
        else {
            mTvNoFile.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            // Sorts in place before the adapter receives the list, so the adapter and onClick see
            // the same order.
            sort(mSortMethod, mFilesArray);

            if (mAdapter == null) {
                mAdapter = new FilesAdapter(getActivity(), mFilesArray);
            }
            else {
                // The adapter only swaps its reference, so the notifyDataSetChanged below is what
                // redraws the rows.
                mAdapter.setFiles(mFilesArray);
            }

            mAdapter.notifyDataSetChanged();
        }
    }

    public void onFileResult(int code, Intent data) {
        // Acts only on RESULT_OK with extras present. The result must carry an "action" string and
        // a serializable "file". An empty action or a missing file sends nothing.
        if (code == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            String action = data.getExtras().getString("action");
            FileDetails file = (FileDetails)data.getExtras().getSerializable("file");

            if (!TextUtils.isEmpty(action) && file != null) {
                WearMessageSender.sendFileMessage(mParent.getMessenger(), action, file.getName(), file.getOrigin(), file.getPath());
            }
        }
    }

    /**
     * Each branch sorts the list in place. An unlisted method falls to default and keeps the
     * filtered order.
     */
    private void sort(AppConfig.SortMethod method, final List<FileDetails> models) {
        switch (method) {
            case ALPHABETICAL:
                sortNameAscending(models);
                break;

            case ALPHABETICAL_INVERTED:
                sortNameDescending(models);
                break;

            case NEWEST_FIRST:
                sortDateNewestFirst(models);
                break;

            case OLDEST_FIRST:
                sortDateOldestFirst(models);
                break;

            case SHORTEST_FIRST:
                sortPrintTimeShortestFirst(models);
                break;

            case LONGEST_FIRST:
                sortPrintTimeLongestFirst(models);
                break;

            case MOST_SUCCESS:
                sortMostSuccessFirst(models);
                break;

            case LESS_SUCCESS:
                sortLessSuccessFirst(models);
                break;

            default:
                break;
        }
    }

    private void sortNameAscending(final List<FileDetails> files) {
        Collections.sort(files, new Comparator<FileDetails>() {
            @Override public int compare(FileDetails lhs, FileDetails rhs) {
                // Case is ignored, so "a.gcode" and "B.gcode" sort a before B, whereas plain
                // compareTo would put B first.
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });
    }

    private void sortNameDescending(final List<FileDetails> files) {
        Collections.sort(files, new Comparator<FileDetails>() {
            @Override public int compare(FileDetails lhs, FileDetails rhs) {
                // Negating the ascending comparison reverses it, so "B" comes before "a".
                return -(lhs.getName().compareToIgnoreCase(rhs.getName()));
            }
        });
    }

    private void sortDateNewestFirst(final List<FileDetails> files) {
        Collections.sort(files, new Comparator<FileDetails>() {
            @Override public int compare(FileDetails lhs, FileDetails rhs) {
                // Only the sign of the difference matters. For lhs date 200 and rhs date 100, the
                // difference is 100 > 0, which returns -1, so the later date comes first.
                final int date = (int)(lhs.getDate() - rhs.getDate());

                return date > 0 ? -1 : (date < 0 ? 1 : 0);
            }
        });
    }

    private void sortDateOldestFirst(final List<FileDetails> files) {
        Collections.sort(files, new Comparator<FileDetails>() {
            @Override public int compare(FileDetails lhs, FileDetails rhs) {
                // For lhs date 100 and rhs date 200, the difference is -100 < 0, which returns -1,
                // so the earlier date comes first.
                final int date = (int)(lhs.getDate() - rhs.getDate());

                return date < 0 ? -1 : (date > 0 ? 1 : 0);
            }
        });
    }

    private void sortPrintTimeLongestFirst(final List<FileDetails> files) {
        Collections.sort(files, new Comparator<FileDetails>() {
            @Override public int compare(FileDetails lhs, FileDetails rhs) {
                // For print times of 3600 and 600, the difference is 3000 > 0, which returns -1,
                // so the longer print comes first.
                final int print = lhs.getEstimatedPrintTime() - rhs.getEstimatedPrintTime();

                return print > 0 ? -1 : (print < 0 ? 1 : 0);
            }
        });
    }

    private void sortPrintTimeShortestFirst(final List<FileDetails> files) {
        Collections.sort(files, new Comparator<FileDetails>() {
            @Override public int compare(FileDetails lhs, FileDetails rhs) {
                // Mirrors the longest-first comparison. A negative difference puts lhs first, so
                // 600 comes before 3600.
                final int print = lhs.getEstimatedPrintTime() - rhs.getEstimatedPrintTime();

                return print < 0 ? -1 : (print > 0 ? 1 : 0);
            }
        });
    }

    private void sortMostSuccessFirst(final List<FileDetails> files) {
        Collections.sort(files, new Comparator<FileDetails>() {
            @Override public int compare(FileDetails lhs, FileDetails rhs) {
                // The difference is float and only its sign is used, so close ratios such as 0.8
                // and 0.75 still order correctly: 0.05 > 0 returns -1, putting 0.8 first.
                final float success = lhs.getSuccessRatio() - rhs.getSuccessRatio();

                return success > 0 ? -1 : (success < 0 ? 1 : 0);
            }
        });
    }

    private void sortLessSuccessFirst(final List<FileDetails> files) {
        Collections.sort(files, new Comparator<FileDetails>() {
            @Override public int compare(FileDetails lhs, FileDetails rhs) {
                // Mirrors the most-success comparison, so 0.75 comes before 0.8.
                final float success = lhs.getSuccessRatio() - rhs.getSuccessRatio();

                return success < 0 ? -1 : (success > 0 ? 1 : 0);
            }
        });
    }

    /**
     * Keeps the list reference it is given rather than a copy. Any sort or replacement must be
     * followed by a notify call before the rows update.
     */
    private final class FilesAdapter extends WearableListView.Adapter {
        private ArrayList<FileDetails> mFiles;
        private final LayoutInflater mInflater;

        FilesAdapter(Context context, ArrayList<FileDetails> array) {
            mInflater = LayoutInflater.from(context);
            mFiles = array;
        }

        @Override public WearableListView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new ItemViewHolder(mInflater.inflate(R.layout.wear_list_file_item, viewGroup, false));
        }

        @Override public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
            ItemViewHolder itemHolder = (ItemViewHolder)holder;
            itemHolder.name.setText(mFiles.get(position).getName());
            // The size is formatted by Api.toMBGB before display.
            itemHolder.size.setText(Api.toMBGB(mFiles.get(position).getSize()));

            // Stores the row's position for onClick. Rebinding updates it whenever a view is
            // reused for another row.
            holder.itemView.setTag(position);
        }

        @Override public int getItemCount() {
            return mFiles.size();
        }

        /**
         * Replaces the backing list without notifying. setFiles calls notifyDataSetChanged
         * afterwards.
         */
        private void setFiles(ArrayList<FileDetails> mFiles) {
            this.mFiles = mFiles;
        }

        class ItemViewHolder extends WearableListView.ViewHolder {

            private TextView name;
            private TextView size;

            ItemViewHolder(View itemView) {
                super(itemView);

                name = (TextView)itemView.findViewById(R.id.name);
                size = (TextView)itemView.findViewById(R.id.size);
            }
        }
    }
}
