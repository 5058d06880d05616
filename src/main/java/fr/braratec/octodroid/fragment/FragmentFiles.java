package fr.braratec.octodroid.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.Api;
import fr.braratec.octodroid.api.ApiSend;
import fr.braratec.octodroid.api.ApiSend$OnFileUploadStatus;
import fr.braratec.octodroid.api.Memory$User;
import fr.braratec.octodroid.api.file.FileObject;
import fr.braratec.octodroid.api.file.FolderDetails;
import fr.braratec.octodroid.api.http.ClientConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Dashboard quarter listing the server's files (folders are walked, each file shown with its path
 * and size). A file picked by the user is copied to the cache and uploaded to the server's local
 * storage; the status line follows the upload.
 */
public class FragmentFiles extends OctoFragmentImpl
{
    private ListView mLvFiles;
    private TextView mTvEmpty;
    private TextView mTvStatus;

    private final List<FileObject> mFiles = new ArrayList<>();

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.fragment_files, container, false);

        mLvFiles = (ListView) v.findViewById(R.id.lv_files);
        mTvEmpty = (TextView) v.findViewById(R.id.tv_files_empty);
        mTvStatus = (TextView) v.findViewById(R.id.tv_files_status);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        mLvFiles.setEmptyView(mTvEmpty);
        showFiles();
    }

    // ----------------------------------------------------------------------------------------------------
    // PUBLIC
    // ----------------------------------------------------------------------------------------------------

    public void setFiles(@Nullable List<FileObject> files)
    {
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
            }

            @Override
            public void onFileUploadError(int statusCode)
            {
                showStatus(activity.getString(R.string.screens_files_upload_error, statusCode));
            }
        });
    }

    // ----------------------------------------------------------------------------------------------------
    // PRIVATE
    // ----------------------------------------------------------------------------------------------------

    private static File copyToCache(@NonNull Activity activity, @NonNull Uri uri) throws IOException
    {
        String name = uri.getLastPathSegment();
        final Cursor cursor = activity.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
        if(cursor != null)
        {
            if(cursor.moveToFirst() && cursor.getString(0) != null)
            {
                name = cursor.getString(0);
            }
            cursor.close();
        }

        final File file = new File(activity.getCacheDir(), new File(name == null ? "upload" : name).getName());
        final InputStream in = activity.getContentResolver().openInputStream(uri);
        try
        {
            final OutputStream out = new FileOutputStream(file);
            try
            {
                final byte[] buffer = new byte[8192];
                int read;
                while((read = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, read);
                }
            }
            finally
            {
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
        if(mTvStatus != null)
        {
            mTvStatus.setText(text);
        }
    }

    private void showFiles()
    {
        if(mLvFiles == null || !isAvailable())
        {
            return;
        }

        final List<String> rows = new ArrayList<>();
        addRows(rows, mFiles);
        mLvFiles.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, rows));
    }

    private static void addRows(List<String> rows, List<FileObject> files)
    {
        for(FileObject f : files)
        {
            if(f instanceof FolderDetails)
            {
                addRows(rows, ((FolderDetails) f).getChildren());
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
