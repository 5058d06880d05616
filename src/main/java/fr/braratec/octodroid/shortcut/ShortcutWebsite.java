/*
 * Hosts the web browser fragment in the root container of an empty layout and asks it to open the
 * site from onCreate.
 */
package fr.braratec.octodroid.shortcut;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.fragment.FragmentWebBrowser;

/**
 * Empty activity used for home screen shortcuts, to open the Printoid web site.
 */
public class ShortcutWebsite extends FragmentActivity
{
    // Methods
    // ========

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_empty);

        // Tools
        final FragmentWebBrowser netBrowser = new FragmentWebBrowser();
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The container belongs to the layout set just above, so setContentView must run before
        // this transaction.
        transaction.add(R.id.empty_start_root, netBrowser);
        transaction.commit();

        netBrowser.startPrintoidWebSite();
    }

}
