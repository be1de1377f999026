/*
 * Builds and shows the app's themed AlertDialogs: a sleep-timer dialog, two text-input dialogs and
 * two confirmation dialogs, each returning at once when the context is null. The timer dialog
 * reads the enable flag, countdown minutes and start time from shared preferences, then lets the
 * user pick 0 to 180 minutes with a seek bar or the plus and minus buttons. Flipping the switch
 * saves or clears those three values and calls PlaybackCommands.startTimeCountdown. The other
 * dialogs hand their result back through ConfirmCallback or TextInputCallback.
 */
package com.fenrafen.vidoz.player.xuye.f;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.playback.PlaybackCommands;
import com.fenrafen.vidoz.player.xuye.view.MySwitch;

public class DialogHelper {

    @SuppressLint("SetTextI18n")
    public static void showTimerDialog(final Context context) {
        if (context == null) return;

        final SharedPreferences preferences = PrefsUtils.getPreferences(context);
        boolean enableTimer = preferences.getBoolean(PrefKeys.PREF_ENABLE_TIMER, false);
        // Minutes chosen when the timer was switched on, not the minutes left; the time left is
        // worked out below from the start time.
        int timeCountDown = preferences.getInt(PrefKeys.PREF_TIME_COUNTDOWN, 0);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_timer_content, null);

        final AppCompatSeekBar seekBarTimer = view.findViewById(R.id.seek_bar_timer);
        // The seek bar counts whole minutes from 0 to 180. It starts at 5, which is the value
        // shown whenever no timer is running.
        seekBarTimer.setMax(180);
        seekBarTimer.setProgress(5);
        final TextView textTimer = view.findViewById(R.id.text_timer);
        final MySwitch btnEnableTimer = view.findViewById(R.id.btn_enable_timer);

        if (enableTimer) {
            btnEnableTimer.setChecked(true);
            // The length is locked while the timer runs, so the shown countdown cannot be edited
            // mid-run.
            seekBarTimer.setEnabled(false);
            long startTime = preferences.getLong(PrefKeys.PREF_START_TIME, 0);
            // A start time of 0 means none was recorded, so the stored minutes are shown
            // unchanged.
            if (startTime > 0) {
                // subtract the minutes already elapsed since the timer was started
                timeCountDown = timeCountDown - (int) ((System.currentTimeMillis() - startTime) / DateUtils.MINUTE_IN_MILLIS);
            }
            // Example: 30 minutes set 12 minutes ago leaves 18. If 30 or more minutes have passed,
            // the else branch shows the default 5 and unlocks the seek bar.
            if (timeCountDown > 0) {
                // The seek bar listener is not attached yet, so this call does not update the
                // label; the text is set by hand next.
                seekBarTimer.setProgress(timeCountDown);
                textTimer.setText(context.getString(R.string.text_time_minute) + " "
                        + timeCountDown + " " + context.getString(R.string.minutes) );
            } else {
                textTimer.setText(context.getString(R.string.text_time_minute) + " 5 "
                        + context.getString(R.string.minutes) );
                seekBarTimer.setEnabled(true);
            }
        } else {
            textTimer.setText(context.getString(R.string.text_time_minute) + " 5 "
                    + context.getString(R.string.minutes) );
            seekBarTimer.setEnabled(true);
        }

        // The switch can only be turned on while a positive length is selected.
        if (seekBarTimer.getProgress() > 0) {
            btnEnableTimer.setEnabled(true);
        } else {
            btnEnableTimer.setEnabled(false);
        }
        // The listener is attached after setChecked(true) above, so restoring a running timer does
        // not save preferences again or show a toast.
        btnEnableTimer.setOnCheckedChangeListener((buttonView, isChecked) ->
                onTimerToggled(seekBarTimer, preferences, context, buttonView, isChecked));

        seekBarTimer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also runs when the buttons call setProgress, not only when the user drags; at 0
                // the switch is disabled and a prompt replaces the length.
                if (progress > 0) {
                    btnEnableTimer.setEnabled(true);
                    textTimer.setText(context.getString(R.string.text_time_minute) + " "
                        + progress + " " + context.getString(R.string.minutes) );
                } else {
                    btnEnableTimer.setEnabled(false);
                    textTimer.setText(R.string.msg_set_timer);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        view.findViewById(R.id.btn_add_one)
            .setOnClickListener(v -> onAddMinute(seekBarTimer, btnEnableTimer, textTimer, context, v));

        view.findViewById(R.id.btn_remove_one)
            .setOnClickListener(v -> onRemoveMinute(seekBarTimer, btnEnableTimer, textTimer, context, v));

        // A null listener on the back button makes it only dismiss the dialog.
        Dialog dialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setView(view)
                .setNegativeButton(context.getString(R.string.dialog_btn_back), null)
                .create();

        // The window can be null, so the animation is set only when it exists and before show().
        if (dialog.getWindow() != null)
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
    }

    /**
     * Turning on saves the seek bar minutes with the current time as the start. Turning off sets
     * the flag to false and zeroes the minutes and start time.
     */
    private static void onTimerToggled(AppCompatSeekBar seekBarTimer, SharedPreferences preferences,
                                       Context context, CompoundButton buttonView, boolean isChecked) {
        // The seek bar is locked while the switch is on and unlocked when it is turned off.
        seekBarTimer.setEnabled(!isChecked);

        int progress = seekBarTimer.getProgress();
        SharedPreferences.Editor editor = preferences.edit();
        if (isChecked) {
            editor.putBoolean(PrefKeys.PREF_ENABLE_TIMER, true);
            editor.putInt(PrefKeys.PREF_TIME_COUNTDOWN, progress);
            editor.putLong(PrefKeys.PREF_START_TIME, System.currentTimeMillis());
            editor.apply();

            ToastUtils.showToast(context, context.getString(R.string.msg_set_timer_success) + " "
                    + progress + " " + context.getString(R.string.minutes), Toast.LENGTH_SHORT);
        } else {
            editor.putBoolean(PrefKeys.PREF_ENABLE_TIMER, false);
            editor.putLong(PrefKeys.PREF_START_TIME, 0);
            editor.putInt(PrefKeys.PREF_TIME_COUNTDOWN, 0);
            editor.apply();

            ToastUtils.showToast(context, R.string.msg_cancel_timer, Toast.LENGTH_SHORT);
        }

        // Runs in both branches, after apply() has put the new values into the in-memory
        // preferences.
        PlaybackCommands.startTimeCountdown(context);
    }

    /**
     * Adds one minute, but only while the switch is off and the value is below the 180 maximum; at
     * 180 a press does nothing.
     */
    private static void onAddMinute(AppCompatSeekBar seekBarTimer, MySwitch btnEnableTimer, TextView textTimer,
                                    Context context, View view) {
        int progress = seekBarTimer.getProgress();
        if (!btnEnableTimer.isChecked() && progress < 180) {
            seekBarTimer.setProgress(++progress);
            textTimer.setText(context.getString(R.string.text_time_minute) + " "
                + (progress) + " " + context.getString(R.string.minutes) );
        }
    }

    private static void onRemoveMinute(AppCompatSeekBar seekBarTimer, MySwitch btnEnableTimer, TextView textTimer,
                                       Context context, View view) {
        int progress = seekBarTimer.getProgress();
        // Works only while the switch is off, and never goes below 0.
        if (!btnEnableTimer.isChecked() && progress > 0) {
            seekBarTimer.setProgress(--progress);
            // At 0 the seek bar listener has already shown the prompt instead of a duration.
            if (progress > 0)
                textTimer.setText(context.getString(R.string.text_time_minute) + " "
                        + (progress) + " " + context.getString(R.string.minutes) );
        }
    }

    /**
     * Opens with the soft keyboard shown. OK trims the text; empty or whitespace-only input shows
     * msgEmpty and skips the callback. The dialog closes either way, and the keyboard is hidden
     * afterwards.
     */
    public static void showEditDialog(final Context context, final String title, final String msgEmpty,
                                      final TextInputCallback callback) {
        if (context == null) return;

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_edit_content, null);
        final AppCompatEditText editText = view.findViewById(R.id.edit_text);

        Dialog dialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = editText.getText().toString().trim();
                        if ("".equals(text)) {
                            ToastUtils.showToast(context, msgEmpty, Toast.LENGTH_SHORT);
                        } else {
                            if (callback != null) callback.onOkClick(text);
                        }
                        PrefsUtils.hideKeyboard(context);
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }

    /**
     * Works like showEditDialog, but prefills the text and selects it all, so typing replaces it.
     * Because the dialog is not cancelable, only OK or Cancel closes it.
     */
    public static void showEditDialogWithText(final Context context, final String title, String text,
                                               final String msgEmpty, final TextInputCallback callback) {
        if (context == null) return;

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_edit_content, null);
        final AppCompatEditText editText = view.findViewById(R.id.edit_text);
        editText.setText(text);
        editText.selectAll();

        Dialog dialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = editText.getText().toString().trim();
                        if ("".equals(text)) {
                            ToastUtils.showToast(context, msgEmpty, Toast.LENGTH_SHORT);
                        } else {
                            if (callback != null) callback.onOkClick(text);
                        }
                        PrefsUtils.hideKeyboard(context);
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }

    /**
     * Has only an OK button; closing the dialog with back or an outside touch calls nothing.
     */
    public static void showConfirmDialog(final Context context, String title, String msg,
                                         final ConfirmCallback callback) {
        if (context == null) return;

        Dialog dialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)  {
                        if (callback != null) callback.onOkClick();
                    }
                }).create();
        if (dialog.getWindow() != null)
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
    }

    /**
     * Adds a Cancel button that only dismisses; the callback runs on OK alone.
     */
    public static void showConfirmCancelDialog(final Context context, String title, String msg,
                                               final ConfirmCallback callback) {
        if (context == null) return;

        Dialog dialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)  {
                        if (callback != null) callback.onOkClick();
                    }
                }).setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();
        if (dialog.getWindow() != null)
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
    }

    /**
     * Receives a press of OK in the confirm dialogs.
     */
    public interface ConfirmCallback {
        void onOkClick();
    }

    /**
     * Receives the trimmed, non-empty text from the edit dialogs.
     */
    public interface TextInputCallback {
        void onOkClick(String text);
    }
}
