/*
 * Lists the server's files and folders and runs the file actions chosen from a dialog. setFiles
 * stores the top-level list and showFiles flattens it depth-first into text rows, filling mRows in
 * the same order so that a tapped position finds its file. Tapping a row offers actions by file
 * type; most requests go through send, which runs them with CommandExecutor and then asks
 * PullService to read the lists again. Uploads copy the picked document into the cache before
 * handing it to ApiSend, and the status line reports their progress.
 */
package fr.braratec.octodroid.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.PullService;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.Api;
import fr.braratec.octodroid.api.ApiDownload;
import fr.braratec.octodroid.api.ApiSend;
import fr.braratec.octodroid.api.ApiSend$OnCommandListener;
import fr.braratec.octodroid.api.ApiSend$OnFileUploadStatus;
import fr.braratec.octodroid.api.Memory$User;
import fr.braratec.octodroid.api.file.FileDetails;
import fr.braratec.octodroid.api.file.FileObject;
import fr.braratec.octodroid.api.file.FolderDetails;
import fr.braratec.octodroid.api.http.ClientConnection;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.ui.adapter.TextSpinnerAdapter;
import fr.braratec.octodroid.ui.dialog.Toast;
import fr.braratec.octodroid.ui.dialog.Toast$Type;
import fr.braratec.printoid.wear.api.CommandExecutor;
import fr.braratec.printoid.wear.ui.ThemeManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Dashboard quarter listing the server's files: each folder, then its files, with their paths (and
 * sizes). A tap on a machine-code file offers to select, print, move, delete or download it; on a
 * model file, to slice or delete it; on a folder, to delete it. The upload button puts the files
 * in full screen and opens the picker: the file picked is copied to the cache and uploaded to the
 * server's local storage, and the status line follows the upload. Another button creates a folder.
 * After each change the polling service reads the list again from the server.
 */
public class FragmentFiles extends OctoFragmentImpl implements AdapterView.OnItemClickListener, View.OnClickListener
{
    /**
     * A request of the API: true when the server took it.
     */
    interface Request
    {
        /**
         * Called from the Runnable given to CommandExecutor; false makes send show an error toast.
         */
        boolean send();
    }

    /**
     * A name the user typed.
     */
    private interface OnNameListener
    {
        /**
         * Only called with a non-empty name.
         */
        void onName(String name);
    }

    private ListView mLvFiles;
    private TextView mTvEmpty;
    private TextView mTvStatus;

    /**
     * Top-level entries as given to setFiles; folder children stay inside their folders.
     */
    private final List<FileObject> mFiles = new ArrayList<>();

    /**
     * The files and folders of the rows, in the same order.
     */
    private final List<FileObject> mRows = new ArrayList<>();

    /**
     * The two buttons are the only views using this click listener, so onClick tells them apart by
     * id alone.
     */
    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.fragment_files, container, false);

        mLvFiles = (ListView) v.findViewById(R.id.lv_files);
        mTvEmpty = (TextView) v.findViewById(R.id.tv_files_empty);
        mTvStatus = (TextView) v.findViewById(R.id.tv_files_status);
        v.findViewById(R.id.bt_files_upload).setOnClickListener(this);
        v.findViewById(R.id.bt_files_new_folder).setOnClickListener(this);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        ThemeManager.applyTheme(getContext(), view, AppConfig.getThemeIndex());
        // The empty view is shown by the list itself whenever its adapter has no rows.
        mLvFiles.setEmptyView(mTvEmpty);
        mLvFiles.setOnItemClickListener(this);
        showFiles();
    }

    // ----------------------------------------------------------------------------------------------------
    // PUBLIC
    // ----------------------------------------------------------------------------------------------------

    public void setFiles(@Nullable List<FileObject> files)
    {
        // A null list is treated as empty.
        mFiles.clear();
        if(files != null)
        {
            mFiles.addAll(files);
        }
        showFiles();
    }

    public void clearInformations()
    {
        mFiles.clear();
        showFiles();
        if(mTvStatus != null)
        {
            // Unlike setFiles, this also clears a pending upload message.
            mTvStatus.setText("");
        }
    }

    /**
     * Copies the picked document into the cache under its own name, then uploads it to the local
     * storage of the server.
     */
    public void onFileSelected(@NonNull final Activity activity, @NonNull Uri uri)
    {
        final File file;
        try
        {
            // A failed copy is reported with code 0, as no request was made.
            file = copyToCache(activity, uri);
        }
        catch(IOException e)
        {
            showStatus(activity.getString(R.string.screens_files_upload_error, 0));
            return;
        }

        // The client carries the API key (and basic auth) of the current user.
        final AsyncHttpClient client = ClientConnection.getAsyncHttpClient(ClientConnection.HTTP_FILE_UPLOAD_TIMEOUT, ClientConnection.HTTP_FILE_UPLOAD_TIMEOUT);
        ApiSend.upload3DFile(activity, client, Memory$User.getIp(), file, null, FileObject.ORIGIN_LOCAL, new ApiSend$OnFileUploadStatus()
        {
            @Override
            public void onFileUploadStart()
            {
                showStatus(activity.getString(R.string.screens_files_upload_progress, 0));
            }

            @Override
            public void onProgress(int progress)
            {
                showStatus(activity.getString(R.string.screens_files_upload_progress, progress));
            }

            @Override
            public void onFileUploaded()
            {
                showStatus(activity.getString(R.string.screens_files_uploaded, file.getName()));
                // Only a finished upload triggers a list refresh; errors and progress just update
                // the status line.
                PullService.refreshLists();
            }

            @Override
            public void onFileUploadError(int statusCode)
            {
                showStatus(activity.getString(R.string.screens_files_upload_error, statusCode));
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        final MainActivity activity = (MainActivity) getActivity();
        // Any click other than upload comes from the new-folder button.
        if(v.getId() == R.id.bt_files_upload)
        {
            activity.getFragments().switchFilesFullScreen(true, true);
            return;
        }

        askName(R.string.files_new_folder, new OnNameListener()
        {
            @Override
            public void onName(String name)
            {
                // An empty name never gets here, as askName filters it out.
                ApiSend.createFolder(activity, Memory$User.getIp(), name, null, new ApiSend$OnCommandListener()
                {
                    @Override
                    public void onCommandSent()
                    {
                        showStatus("");
                        // The status line is cleared before the list is read again.
                        PullService.refreshLists();
                    }

                    @Override
                    public void onCommandError(int status)
                    {
                        showStatus(activity.getString(R.string.files_folder_error, status));
                    }
                });
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // mRows is in the same order as the adapter rows, so the position indexes it directly.
        final FileObject file = mRows.get(position);
        final int[] actions;
        if(file instanceof FolderDetails)
        {
            // Any object that is not a folder is cast to FileDetails below.
            actions = new int[] {R.string.files_action_delete};
        }
        else if(((FileDetails) file).isMachineCodeFile())
        {
            actions = new int[] {R.string.files_action_select, R.string.files_action_print, R.string.files_action_move,
                                 R.string.files_action_delete, R.string.files_action_download};
        }
        else
        {
            actions = new int[] {R.string.files_action_slice, R.string.files_action_delete};
        }

        final String[] labels = new String[actions.length];
        for(int i = 0; i < actions.length; i++)
        {
            // labels and actions keep the same order, so the dialog's which index finds the
            // action.
            labels[i] = getString(actions[i]);
        }
        new AlertDialog.Builder(getActivity(), ThemeManager.getAlertDialogTheme(getActivity(), AppConfig.getThemeIndex()))
                .setTitle(file.getPath())
                .setItems(labels, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        onAction((MainActivity) getActivity(), file, actions[which]);
                    }
                })
                .show();
    }

    /**
     * Sends the request on a worker thread. The server's refusal is told to the user; when the
     * server took it, done (if any) is told and the polling service reads the lists again.
     */
    static void send(@NonNull final Activity activity, @NonNull final Request request, @Nullable final String done)
    {
        CommandExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // request.send() runs inside the Runnable, so the request itself is made through
                // CommandExecutor.
                if(!request.send())
                {
                    new Toast(activity).pop(R.string.files_request_failed, Toast$Type.ERROR, 1);
                    return;
                }
                // The lists are only read again when the server took the request.
                PullService.refreshLists();
                // Every call shown here passes null, so only failures give a toast.
                if(done != null)
                {
                    new Toast(activity).pop(done, 1);
                }
            }
        });
    }

    // ----------------------------------------------------------------------------------------------------
    // PRIVATE
    // ----------------------------------------------------------------------------------------------------

    private void onAction(@NonNull final MainActivity activity, @NonNull final FileObject file, @StringRes final int action)
    {
        // The string ids double as action keys, so a label and its action cannot disagree.
        switch(action)
        {
            case R.string.files_action_move:
                askName(R.string.files_action_move, new OnNameListener()
                {
                    @Override
                    public void onName(final String destination)
                    {
                        send(activity, new Request()
                        {
                            @Override
                            public boolean send()
                            {
                                // The destination is used exactly as typed.
                                return ApiSend.moveFile(activity, file.getPath(), destination);
                            }
                        }, null);
                    }
                });
                break;
            case R.string.files_action_download:
                // Downloads go straight to ApiDownload without send, so no refresh follows.
                ApiDownload.downloadFileAndroidApi(activity, Memory$User.getIp(), file.getName(), file.getPath(), file.getOrigin());
                break;
            case R.string.files_action_slice:
                // After the screen shows: its re-added view restores the form it had.
                activity.getActions().startSlicer();
                activity.getFragments().getSlicer().setFile(file);
                break;
            default:
                send(activity, new Request()
                {
                    @Override
                    public boolean send()
                    {
                        // Select, print and delete share this branch; any other action ends in
                        // delete.
                        switch(action)
                        {
                            case R.string.files_action_select:
                                return ApiSend.loadFile(activity, file.getPath(), file.getOrigin());
                            case R.string.files_action_print:
                                return ApiSend.printFile(activity, file.getPath(), file.getOrigin());
                            default:
                                // The last argument tells the server whether a folder is being
                                // deleted.
                                return ApiSend.deleteFile(activity, file.getPath(), file.getOrigin(), file instanceof FolderDetails);
                        }
                    }
                }, null);
                break;
        }
    }

    /**
     * Asks for a name; an empty one is refused with a message.
     */
    private void askName(@StringRes int title, @NonNull final OnNameListener listener)
    {
        final EditText input = new EditText(getActivity());
        ThemeManager.applyTheme(getActivity(), input, AppConfig.getThemeIndex());
        new AlertDialog.Builder(getActivity(), ThemeManager.getAlertDialogTheme(getActivity(), AppConfig.getThemeIndex()))
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        final String name = input.getText().toString();
                        // Only an empty text is refused; a name of spaces alone is passed on as
                        // typed.
                        if(TextUtils.isEmpty(name))
                        {
                            showStatus(getString(R.string.files_name_empty));
                        }
                        else
                        {
                            listener.onName(name);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static File copyToCache(@NonNull Activity activity, @NonNull Uri uri) throws IOException
    {
        String name = uri.getLastPathSegment();
        // The display name is preferred; the last path segment stays when the provider gives none.
        final Cursor cursor = activity.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
        if(cursor != null)
        {
            if(cursor.moveToFirst() && cursor.getString(0) != null)
            {
                name = cursor.getString(0);
            }
            cursor.close();
        }

        // new File(name).getName() keeps only the last part, so "a/b.gcode" is saved as "b.gcode"
        // directly in the cache; with no name at all "upload" is used, and a file of the same name
        // is overwritten.
        final File file = new File(activity.getCacheDir(), new File(name == null ? "upload" : name).getName());
        final InputStream in = activity.getContentResolver().openInputStream(uri);
        try
        {
            final OutputStream out = new FileOutputStream(file);
            try
            {
                final byte[] buffer = new byte[8192];
                int read;
                // read returns -1 at the end of the stream, which ends the loop.
                while((read = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, read);
                }
            }
            finally
            {
                // The output is closed before the input, and each in its own finally, so a failed
                // copy closes both streams.
                out.close();
            }
        }
        finally
        {
            in.close();
        }
        return file;
    }

    private void showStatus(String text)
    {
        // Upload callbacks may still arrive after the view is gone.
        if(mTvStatus != null)
        {
            mTvStatus.setText(text);
        }
    }

    private void showFiles()
    {
        // Nothing is drawn until the list view exists and isAvailable is true; onViewCreated calls
        // this again once it does.
        if(mLvFiles == null || !isAvailable())
        {
            return;
        }

        final List<String> rows = new ArrayList<>();
        // mRows is rebuilt along with the rows so positions keep matching.
        mRows.clear();
        addRows(rows, mRows, mFiles);
        mLvFiles.setAdapter(new TextSpinnerAdapter<>(getContext(), android.R.layout.simple_list_item_1, rows));
    }

    /**
     * Depth-first: a folder row, then its children, then the next sibling; a folder "a" holding
     * "a/b.gcode" gives "a/" then "a/b.gcode" with its size text from Api.toMBGB.
     */
    private static void addRows(List<String> rows, List<FileObject> objects, List<FileObject> files)
    {
        for(FileObject f : files)
        {
            objects.add(f);
            if(f instanceof FolderDetails)
            {
                rows.add(f.getPath() + "/");
                addRows(rows, objects, ((FolderDetails) f).getChildren());
            }
            else
            {
                rows.add(f.getPath() + "  (" + Api.toMBGB(f.getSize()) + ")");
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // INTERFACE
    // ----------------------------------------------------------------------------------------------------

    @Override
    public void setPrinterState(String state)
    {
        // The list comes with its own calls.
    }
}
