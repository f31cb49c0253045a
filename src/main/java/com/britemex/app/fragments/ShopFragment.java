/*
 * Hosts a WebView that opens the address from the shop_address string resource, then adjusts the
 * host AMActivity's font scale.
 */
package com.britemex.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.britemex.app.R;
import com.britemex.app.superclasses.AMActivity;

public class ShopFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_shop, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        WebView web = view.findViewById(R.id.web);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        web.getSettings().setBuiltInZoomControls(true);
        web.getSettings().setDisplayZoomControls(false);
        web.getSettings().setJavaScriptEnabled(true);
        // A wide viewport with overview mode lays the page out at its own width and zooms out to
        // fit the screen.
        web.getSettings().setLoadWithOverviewMode(true);
        web.getSettings().setUseWideViewPort(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of passing
        // URLs to another app.
        web.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
        web.loadUrl(getResources().getString(R.string.shop_address));

        // Skipped when the fragment has no host activity; a host that is present must be an
        // AMActivity.
        if (getActivity() != null) {
            ((AMActivity) getActivity()).adjustFontScale();
        }
    }
}
