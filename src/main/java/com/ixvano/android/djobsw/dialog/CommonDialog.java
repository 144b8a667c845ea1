/*
 * Builds and shows AlertDialogs from string resource IDs: a message with an OK button, the same
 * with a title, and titled dialogs with one or two caller-labelled buttons plus a back-key
 * handler. Each overload stores its new dialog in the shared static alertDialog before showing it,
 * so dismiss() can reach only the most recently created one. The button and back-key handlers
 * close their dialog and then set that field to null. Every dialog is made non-cancelable, so it
 * closes only through its buttons, a back-key handler or dismiss().
 */
package com.ixvano.android.djobsw.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.ixvano.android.djobsw.DebugLog;
import com.ixvano.android.djobsw.R;

/**
 * 共通ダイアログ表示メソッドを提供するクラス
 */
public class CommonDialog {

    /**
     * Holds the dialog from the latest show() call of any overload. A later show() replaces it
     * without closing the earlier dialog. It stays set after dismiss() and after a show() that
     * threw.
     */
    private static AlertDialog alertDialog;

    /**
     * メッセージコードを元に共通ダイアログを表示する
     *
     * @param context     共通ダイアログを呼び出したアクティビティのContext
     * @param resMsgCode  表示するメッセージコード
     */
    public static void show(Context context,
                            int resMsgCode) {
        AlertDialog.Builder dialogBuilder;
        // On API 23 (M) and later the dialog uses the platform Material alert theme overlay. Older
        // versions use the theme the builder resolves from the context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dialogBuilder = new AlertDialog.Builder(context,android.R.style.ThemeOverlay_Material_Dialog_Alert);
        } else {
            dialogBuilder = new AlertDialog.Builder(context);
        }

        // The message comes from a resource ID and the OK label from R.string.btn_dialog_ok; this
        // overload sets no title.
        dialogBuilder.setMessage(resMsgCode).setPositiveButton(R.string.btn_dialog_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ダイアログを閉じる。
                dialog.dismiss();
                // Sets the shared field to null whichever dialog it holds at that moment. After
                // this click, dismiss() does nothing, even if a newer dialog was shown in between.
                alertDialog = null;
            }
        });
        alertDialog = dialogBuilder.create();
        // With cancelable false, neither the back key nor a touch outside closes this dialog. Only
        // the OK button or dismiss() does.
        alertDialog.setCancelable(false);

        // An exception from show() is logged and not rethrown, so the caller gets no sign that
        // nothing appeared. alertDialog still refers to the dialog that was not shown.
        try {
            alertDialog.show();
        } catch (Exception e) {
            DebugLog.e(e.getMessage(), e);
        }
    }

    /**
     * メッセージコードを元に共通ダイアログを表示する
     *
     * @param context       共通ダイアログを呼び出したアクティビティのContext
     * @param resTitleCode  表示するタイトルコード
     * @param resMsgCode    表示するメッセージコード
     * @param backKeyEvent  戻るキーを押下したときの処理
     * @param resPosString  はい（実行）ボタンの文言
     * @param positiveEvent はい（実行）ボタンを押下したときの処理
     * @param resNegString  いいえ（実行）ボタンの文言
     * @param negativeEvent いいえ（実行）ボタンを押下したときの処理
     */
    public static void show(Context context,
                            int resTitleCode,
                            int resMsgCode,
                            final View.OnClickListener backKeyEvent,
                            int resPosString,
                            final View.OnClickListener positiveEvent,
                            int resNegString,
                            final View.OnClickListener negativeEvent) {
        AlertDialog.Builder dialogBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dialogBuilder = new AlertDialog.Builder(context,android.R.style.ThemeOverlay_Material_Dialog_Alert);
        } else {
            dialogBuilder = new AlertDialog.Builder(context);
        }
        // Both the builder and, after create(), the dialog itself are made non-cancelable. The key
        // listener below is then the only way the back key can close this dialog.
        dialogBuilder.setCancelable(false).
                setTitle(resTitleCode).
                setMessage(resMsgCode).
                setOnKeyListener(new DialogInterface.OnKeyListener() {
                    // Only the back key is consumed; other keys (volume, navigation) work as
                    // usual. With a null backKeyEvent, the back key does nothing and the dialog
                    // stays open.
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if(backKeyEvent!=null) {
                                // ダイアログ閉じる
                                dialog.dismiss();
                                // Like the buttons, the back-key path clears alertDialog.
                                alertDialog = null;
                                // The listener receives null as its View and must not rely on the
                                // argument.
                                backKeyEvent.onClick(null);
                            }
                        }
                        return keyCode == KeyEvent.KEYCODE_BACK;
                    }
                }).
                setPositiveButton(resPosString, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ダイアログを閉じる。
                        dialog.dismiss();
                        // The dialog is closed and the field cleared before positiveEvent runs. A
                        // handler that shows another CommonDialog therefore keeps that new dialog
                        // in alertDialog instead of having it wiped afterwards.
                        alertDialog = null;
                        if (positiveEvent != null) {
                            positiveEvent.onClick(null);
                        }
                    }
                }).
                setNegativeButton(resNegString, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ダイアログを閉じる。
                        dialog.dismiss();
                        alertDialog = null;
                        // With a null negativeEvent, this button only closes the dialog; the same
                        // holds for the positive button.
                        if (negativeEvent != null) {
                            negativeEvent.onClick(null);
                        }
                    }
                });
        alertDialog = dialogBuilder.create();
        alertDialog.setCancelable(false);

        try {
            alertDialog.show();
        } catch (Exception e) {
            DebugLog.e(e.getMessage(), e);
        }
    }

    /**
     * メッセージコードを元に共通ダイアログを表示する
     *
     * @param context       共通ダイアログを呼び出したアクティビティのContext
     * @param resTitleCode  表示するタイトルコード
     * @param resMsgCode    表示するメッセージコード
     * @param backKeyEvent  戻るキーを押下したときの処理
     * @param resPosString  はい（実行）ボタンの文言
     * @param positiveEvent はい（実行）ボタンを押下したときの処理
     */
    public static void show(Context context,
                            int resTitleCode,
                            int resMsgCode,
                            final View.OnClickListener backKeyEvent,
                            int resPosString,
                            final View.OnClickListener positiveEvent) {
        AlertDialog.Builder dialogBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dialogBuilder = new AlertDialog.Builder(context,android.R.style.ThemeOverlay_Material_Dialog_Alert);
        } else {
            dialogBuilder = new AlertDialog.Builder(context);
        }
        // Unlike the two-button overload, the builder is not marked non-cancelable. The
        // setCancelable(false) on the created dialog below still blocks cancelling by the back key
        // or an outside touch.
        dialogBuilder.
                setTitle(resTitleCode).
                setMessage(resMsgCode).
                setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Same back-key rule as the two-button overload: with a handler, the
                        // dialog closes, the field is cleared and the handler runs. Without one,
                        // the back key is consumed and the dialog stays.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if(backKeyEvent!=null) {
                                dialog.dismiss();
                                alertDialog = null;
                                backKeyEvent.onClick(null);
                            }
                        }
                        return keyCode == KeyEvent.KEYCODE_BACK;
                    }
                }).
                setPositiveButton(resPosString, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ダイアログを閉じる。
                        dialog.dismiss();
                        alertDialog = null;
                        if (positiveEvent != null) {
                            positiveEvent.onClick(null);
                        }
                    }
                });
        alertDialog = dialogBuilder.create();
        alertDialog.setCancelable(false);

        try {
            alertDialog.show();
        } catch (Exception e) {
            DebugLog.e(e.getMessage(), e);
        }
    }

    /**
     * 共通ダイアログを閉じる
     */
    public static void dismiss() {
        // Closes the dialog last stored by show(), unless a button or back-key handler has already
        // cleared the field. The field is left unchanged, so a repeated call targets the same
        // dialog again.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    /**
     * メッセージコードを元に共通ダイアログを表示する
     *
     * @param context       共通ダイアログを呼び出したアクティビティのContext
     * @param resTitleCode  表示するタイトルコード
     * @param resMsgCode    表示するメッセージコード
     */
    public static void show(Context context,
                            int resTitleCode,
                            int resMsgCode) {
        AlertDialog.Builder dialogBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dialogBuilder = new AlertDialog.Builder(context,android.R.style.ThemeOverlay_Material_Dialog_Alert);
        } else {
            dialogBuilder = new AlertDialog.Builder(context);
        }

        // Same as the message-only overload plus a title from resTitleCode. With no key listener
        // and cancelable false, the back key does nothing while this dialog is up.
        dialogBuilder.setTitle(resTitleCode).setMessage(resMsgCode)
                .setPositiveButton(R.string.btn_dialog_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ダイアログを閉じる。
                dialog.dismiss();
                alertDialog = null;
            }
        });
        alertDialog = dialogBuilder.create();
        alertDialog.setCancelable(false);

        try {
            alertDialog.show();
        } catch (Exception e) {
            DebugLog.e(e.getMessage(), e);
        }
    }
}
