package com.ixvano.android.djobsw.databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingComponent;

import com.ixvano.android.djobsw.R;

public class ActivityTutorialBinding extends LayoutBinding {

    public final WebView tutorialWebview;
    public final RelativeLayout tutorialBottomButton;

    public ActivityTutorialBinding(DataBindingComponent component, View root) {
        super(component, root);
        tutorialWebview = root.findViewById(R.id.tutorial_webview);
        tutorialBottomButton = root.findViewById(R.id.tutorial_bottom_button);
    }
}
