package com.ixvano.android.djobsw.databinding;

import android.view.View;
import android.widget.CheckBox;

import androidx.databinding.DataBindingComponent;

import com.ixvano.android.djobsw.R;

public class ActivityNotificationSettingBinding extends LayoutBinding {

    public final CheckBox cbNotificationSetting;

    public ActivityNotificationSettingBinding(DataBindingComponent component, View root) {
        super(component, root);
        cbNotificationSetting = root.findViewById(R.id.cb_notification_setting);
    }
}
