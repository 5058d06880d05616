/*
 * Keeps one pending request in mUrl and mRequested and loads it through load. load runs from both
 * start calls and from onViewCreated, and does nothing while the WebView or the context is
 * missing. onDestroyView drops the WebView, so a start call made while no view exists is loaded
 * with the next view.
 */
package fr.braratec.octodroid.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.Api;
import fr.braratec.octodroid.api.Memory$User;
import fr.braratec.octodroid.config.PrinterProfile;

/**
 * In-app browser for the server's web interface and for the app's web site. Either start call may
 * come before the fragment is attached: the address is kept and loaded once the view exists.
 */
public class FragmentWebBrowser extends Fragment
{
    private WebView mWebView;

    /** Address to load, or null for the web site (read from the resources once attached). */
    private String mUrl;
    /**
     * Separates "nothing asked yet" from mUrl == null, which means the web site.
     */
    private boolean mRequested;

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.fragment_web_browser, container, false);

        mWebView = (WebView) v.findViewById(R.id.wv_web_browser);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
            {
                // The server may sit behind the profile's basic authentication.
                if(Memory$User.shouldUseBasicAuth())
                {
                    // Answers the server's authentication challenge with the stored login and
                    // password; without basic auth the default WebViewClient handling applies.
                    handler.proceed(Memory$User.getBasicAuthLogin(), Memory$User.getBasicAuthPwd());
                }
                else
                {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        load();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // From here on, start calls only record the request; onViewCreated loads it with the next
        // view.
        mWebView = null;
    }

    /**
     * Opens the app's web site.
     */
    public void startPrintoidWebSite()
    {
        mUrl = null;
        mRequested = true;
        load();
    }

    /**
     * Opens the web interface of the server of the current profile.
     */
    public void startOctoPrintWebInterface()
    {
        // The address is built at call time from the current profile's IP and SSL flag, and a
        // later view reuses it unchanged.
        mUrl = Api.formatIp(Memory$User.getIp(), PrinterProfile.isEnableSSL());
        mRequested = true;
        load();
    }

    /**
     * @return the address shown or about to be shown, null before any start call.
     */
    private @Nullable String getUrl()
    {
        if(!mRequested)
        {
            return null;
        }
        // The web site address needs getString, hence the context check. load checks the context
        // and mRequested first, so its call always gets an address.
        return mUrl != null ? mUrl : (getContext() != null ? getString(R.string.screens_web_site_url) : null);
    }

    private void load()
    {
        if(mWebView != null && mRequested && getContext() != null)
        {
            mWebView.loadUrl(getUrl());
        }
    }
}
