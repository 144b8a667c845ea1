package com.ixvano.android.djobsw.databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.databinding.DataBindingComponent;

import com.ixvano.android.djobsw.R;

public class ActivityTermsOfUseBinding extends LayoutBinding {

    public final WebView webviewTermofuse;
    public final CheckBox checkbox;
    public final Button btnAccepterm;
    public final ProgressBar progressApp;
    public final LinearLayout footerLayout;
    public final Button termOfUseDetailButton;

    public ActivityTermsOfUseBinding(DataBindingComponent component, View root) {
        super(component, root);
        webviewTermofuse = root.findViewById(R.id.webview_termofuse);
        checkbox = root.findViewById(R.id.checkbox);
        btnAccepterm = root.findViewById(R.id.btn_accepterm);
        progressApp = root.findViewById(R.id.progress_app);
        footerLayout = root.findViewById(R.id.footer_layout);
        termOfUseDetailButton = root.findViewById(R.id.term_of_use_detail_button);
    }
}
