package com.ixvano.android.djobsw.databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.databinding.DataBindingComponent;

import com.ixvano.android.djobsw.R;

public class ActivityWithoutLogoBinding extends LayoutBinding {

    public final Button clear;
    public final ProgressBar progressApp;
    public final WebView webviewWithoutLogo;

    public ActivityWithoutLogoBinding(DataBindingComponent component, View root) {
        super(component, root);
        clear = root.findViewById(R.id.clear);
        progressApp = root.findViewById(R.id.progress_app);
        webviewWithoutLogo = root.findViewById(R.id.webview_without_logo);
    }
}
