package com.ixvano.android.djobsw.databinding;

import android.view.View;
import android.widget.Button;

import androidx.databinding.DataBindingComponent;

import com.ixvano.android.djobsw.R;

public class ActivityLoginBinding extends LayoutBinding {

    public final Button loginButton;
    public final Button loginSkipButton;

    public ActivityLoginBinding(DataBindingComponent component, View root) {
        super(component, root);
        loginButton = root.findViewById(R.id.login_button);
        loginSkipButton = root.findViewById(R.id.login_skip_button);
    }
}
