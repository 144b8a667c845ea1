package com.ixvano.android.djobsw.databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.databinding.DataBindingComponent;

import com.ixvano.android.djobsw.R;

public class ActivityJobBinding extends LayoutBinding {

    public final WebView webviewJob;
    public final ProgressBar progressApp;

    public ActivityJobBinding(DataBindingComponent component, View root) {
        super(component, root);
        webviewJob = root.findViewById(R.id.webview_job);
        progressApp = root.findViewById(R.id.progress_app);
    }
}
