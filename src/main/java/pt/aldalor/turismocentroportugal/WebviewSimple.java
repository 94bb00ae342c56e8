package pt.aldalor.turismocentroportugal;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pt.aldalor.turismocentroportugal.zcustoms.Utils;

/**
 * Shows the "URL" argument in a web view under the "INFO_THEME" title.
 */
public class WebviewSimple extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.webview_simple, container, false);
        Utils.navigationBar(v, getArguments().getString("INFO_THEME"), getActivity());

        WebView webView = v.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getArguments().getString("URL"));
        return v;
    }
}
