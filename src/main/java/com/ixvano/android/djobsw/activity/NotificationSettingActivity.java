/*
 * Android screen whose checkbox turns push notification registration on or off through an
 * FCMActionHandler, behind network checks and a blocking progress dialog. onCreate binds the
 * layout and action bar, then checkConnectionError either shows a close/retry dialog or runs
 * initComponents, which wires the checkbox, opens the progress dialog and creates the handler with
 * this activity as its callback. A checkbox tap goes to requestToFCM, which opens the progress
 * dialog again and passes the checked state to the handler. The handler answers through the
 * callback methods here, which close mDialog and then set or revert the checkbox or show error
 * dialogs.
 */
package com.ixvano.android.djobsw.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.ixvano.android.djobsw.DebugLog;
import com.ixvano.android.djobsw.R;
import com.ixvano.android.djobsw.databinding.ActivityNotificationSettingBinding;
import com.ixvano.android.djobsw.dialog.CommonDialog;
import com.ixvano.android.djobsw.push.FCMActionHandler;
import com.ixvano.android.djobsw.util.Util;

import java.util.Calendar;

/**
 * 通知設定画面
 */
public class NotificationSettingActivity extends AppCompatActivity
        implements FCMActionHandler.HandleDialogCallback {
    /**
     * Time in milliseconds of the last accepted checkbox tap; starting at 0 means the first tap
     * always passes the 500 ms check.
     */
    long lastTapTime = 0; // Tap time[m sec]
    private ActivityNotificationSettingBinding mActivityNotificationSettingBinding;
    private CheckBox mCbNotificationSetting;
    private FCMActionHandler mFCMActionHandler;
    private AlertDialog.Builder dialogBuilder;
    /**
     * Progress dialog currently tracked: set by showPushNotificationDialog and closed by the
     * dismiss callbacks and onDestroy.
     */
    private AlertDialog mDialog;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding must exist before initView reads cbNotificationSetting from it.
        mActivityNotificationSettingBinding = DataBindingUtil.setContentView(this, R.layout.activity_notification_setting);


        // getSupportActionBar returns null when the theme has no action bar, hence the guard.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.title_notify_setting);
            // setElevation on the action bar is only called from Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getSupportActionBar().setElevation(0);
            }
        }

        // Check connection
        checkConnectionError();
    }

    @Override
    protected void onDestroy() {
        // Closing the dialog before the activity is destroyed keeps its window from outliving the
        // activity.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
            DebugLog.d("mDialog dismiss");
        }
        super.onDestroy();
    }

    /**
     * Initialise Component.
     */
    private void initComponents() {
        // Initialise View
        initView();

        // Show dialog
        showPushNotificationDialog();

        // The progress dialog is already showing when the handler is created with this activity as
        // both context and callback.
        mFCMActionHandler = new FCMActionHandler(this, this, true);

    }

    /**
     * Check connection error
     */
    private void checkConnectionError() {
        // Retry calls this method again, so each retry re-checks the network and only a connected
        // check reaches initComponents; OK closes the screen.
        DebugLog.d("checkConnectionError");
        // Check connection
        if (!Util.checkConnection(this)) {
            View.OnClickListener finishListener = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    NotificationSettingActivity.this.finish();
                }
            };

            View.OnClickListener retryListener = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Check connection error
                    checkConnectionError();
                }
            };

            DebugLog.d(" show error connection dialog");
            // Show server connection error dialog
            CommonDialog.show(this, R.string.dialog_title_not_connection, R.string.dialog_server_connection, null,
                    R.string.btn_dialog_ok, finishListener, R.string.btn_retry, retryListener);
        } else {
            // Only reached when connected, so the checkbox listener and mFCMActionHandler are set
            // up only after a successful check.
            initComponents();
        }
    }


    /**
     * Initialise View.
     */
    private void initView() {
        DebugLog.d("initView");

        mCbNotificationSetting = mActivityNotificationSettingBinding.cbNotificationSetting;

        // Set click listener
        mCbNotificationSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTime = Calendar.getInstance().getTimeInMillis();

                // Debounce: the CheckBox has already toggled itself when onClick runs, so a
                // rejected tap flips it back. Example: lastTapTime 10000, tap at 10300 gives 300,
                // not over 500, so it is reverted; tap at 10600 gives 600, accepted, and
                // lastTapTime becomes 10600. Rejected taps leave lastTapTime unchanged.
                if (currentTime - lastTapTime > 500) {
                    // isChecked already holds the state the user just chose, so it is the
                    // requested registration state.
                    boolean registerFlag = ((CheckBox) v).isChecked();
                    requestToFCM(registerFlag);
                    // Set tap time
                    lastTapTime = currentTime;
                } else {
                    DebugLog.d("tap disable");
                    // Set previous status
                    mCbNotificationSetting.setChecked(!mCbNotificationSetting.isChecked());
                }
            }
        });
    }


    /**
     * Request to FCM according check box status.
     *
     * @param registerFlag Whether to register for push notifications (check box status).
     */
    private void requestToFCM(final boolean registerFlag) {
        // Check connection
        if (Util.checkConnection(this)) {
            // Display progress dialog
            showPushNotificationDialog();

            // Setting Push Notification
            mFCMActionHandler.handleActionToFCM(registerFlag);
        } else {
            // Offline: OK undoes the user's click on the checkbox; retry calls requestToFCM with
            // the same flag, which checks the network again.
            View.OnClickListener toggleListener = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Toggle checkbox status
                    mCbNotificationSetting.setChecked(!mCbNotificationSetting.isChecked());
                }
            };


            View.OnClickListener retryListener = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    requestToFCM(registerFlag);
                }
            };

            DebugLog.d("show error dialog");

            // Show connection error dialog
            CommonDialog.show(this, R.string.dialog_title_not_connection, R.string.dialog_server_connection, null,
                    R.string.btn_dialog_ok, toggleListener, R.string.btn_retry, retryListener);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // The action bar up/home button simply closes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showPushNotificationDialog() {

        DebugLog.d("showPushNotificationDialog(): Show push notification dialog");

        // Build new dialog
        dialogBuilder = new AlertDialog.Builder(this);
        // The progress dialog uses the dialog_progress_o layout.
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        // Get and set layout view
        View view = inflater.inflate(R.layout.dialog_progress_o, null);
        dialogBuilder.setView(view);
        // Returning true for the back key consumes it so the dialog stays open; other keys are not
        // consumed. With setCancelable(false) the dialog can only be closed from code.
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                // Disable hardware back button
                return (keyCode == KeyEvent.KEYCODE_BACK);
            }
        });
        // False: Cancel is not possible
        dialogBuilder.setCancelable(false);

        // Show dialog
        mDialog = dialogBuilder.create();
        // Display on screen
        mDialog.show();
    }

    /**
     * Every result first closes the progress dialog, then decides the checkbox state and any
     * message from the result.
     */
    @Override
    public void dismissPushNotificationDialog(final RegisterMode result, final boolean registerFlag) {

        DebugLog.d("showPushNotificationDialog(): Dismiss push notification dialog");

        if (mDialog != null && mDialog.isShowing()) {

            mDialog.dismiss();
            mDialog = null;
            DebugLog.d("mDialog.dismiss");
        }

        switch (result) {
            // Success: the checkbox is set to the requested flag rather than left as tapped, and a
            // completion message is shown.
            case SUCCESS:
            {
                DebugLog.d("dismissPushNotificationDialog(): Communicate with FCM completed");

                if (registerFlag) {
                    DebugLog.d("dismissPushNotificationDialog(): Communicate with FCM completed: Registered");
                    mCbNotificationSetting.setChecked(true);

                } else {
                    DebugLog.d("dismissPushNotificationDialog(): Communicate with FCM completed: Unregistered");
                    mCbNotificationSetting.setChecked(false);
                }

                CommonDialog.show(this, R.string.dialog_push_setting_complete);
            }

            break;

            // Same checkbox update as SUCCESS but without a message;
            // dismissInquiryPermissionDialog comes through here.
            case NONE:
            {
                if (registerFlag) {
                    DebugLog.d("dismissPushNotificationDialog(): Communicate with FCM completed: Registered");
                    mCbNotificationSetting.setChecked(true);

                } else {
                    DebugLog.d("dismissPushNotificationDialog(): Communicate with FCM completed: Unregistered");
                    mCbNotificationSetting.setChecked(false);
                }
            }
            break;

            // Failure: the checkbox still shows the requested state, so reload retries with it,
            // while OK flips it back to the previous state.
            case UNSUCCESS:
            {
                DebugLog.d("dismissPushNotificationDialog(): Communicate with FCM uncompleted");

                View.OnClickListener retryListener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        DebugLog.d("Retry to communicate with FCM");
                        requestToFCM(mCbNotificationSetting.isChecked());
                    }
                };

                View.OnClickListener toggleListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DebugLog.d("Retry to communicate with FCM");
                        // Change to previous status
                        mCbNotificationSetting.setChecked(!mCbNotificationSetting.isChecked());
                    }
                };

                // Display push registration error dialog
                CommonDialog.show(this, R.string.dialog_title_error,
                        R.string.dialog_push_setting_error, null, R.string.dialog_button_text_ok, toggleListener,
                        R.string.btn_dialog_reload, retryListener);
            }
            break;

            // Each RegisterMode constant has its own case, so this branch runs for none of them;
            // it would revert the checkbox.
            default:
            {
                // Change to previous status
                mCbNotificationSetting.setChecked(!mCbNotificationSetting.isChecked());
            }
            break;
        }
    }


    @Override
    public void dismissInquiryPermissionDialog(final boolean registerFlag) {
        // Ends the permission inquiry through the NONE path: progress dialog closed, checkbox set
        // to registerFlag, no message.
        dismissPushNotificationDialog(RegisterMode.NONE, registerFlag);
    }

    @Override
    public void dismissInquiryPermissionDialogByError() {
        // Error during the permission inquiry: after closing the progress dialog, OK reverts the
        // checkbox and closes the screen.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
            DebugLog.d("mDialog dismiss");
        }

        View.OnClickListener finishListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Toggle checkbox status
                mCbNotificationSetting.setChecked(!mCbNotificationSetting.isChecked());
                NotificationSettingActivity.this.finish();
            }
        };
        DebugLog.d("dismissInquiryPermissionDialogByError");
        // Show push setting error dialog
        CommonDialog.show(this, R.string.dialog_title_error,
                R.string.dialog_push_setting_error, null, R.string.dialog_button_text_ok, finishListener);
    }

    @Override
    public void dismissProgressDialogByConnectionError(final boolean isInquiry, boolean registerFlag) {
        // Unlike the other dismiss paths, this one checks only for null and leaves mDialog set
        // after dismissing it.
        if (mDialog != null) {
            mDialog.dismiss();
            DebugLog.d("mDialog dismiss");
        }

        View.OnClickListener finishListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Toggle checkbox status
                mCbNotificationSetting.setChecked(!mCbNotificationSetting.isChecked());
                // OK always reverts the checkbox; the screen closes only when the failure came
                // from the permission inquiry.
                if (isInquiry) {
                    NotificationSettingActivity.this.finish();
                }
            }
        };
        DebugLog.d("dismissProgressDialogByConnectionError");
        // Show push setting error dialog
        CommonDialog.show(this, R.string.dialog_title_error,
                R.string.dialog_push_setting_error, null, R.string.dialog_button_text_ok, finishListener);
    }


    /**
     * RegisterMode Process result.
     */
    public enum RegisterMode {
        /**
         * Do not process
         */
        NONE,
        /**
         * SUCCESS
         */
        SUCCESS,
        /**
         * UNSUCCESS
         */
        UNSUCCESS
    }
}
