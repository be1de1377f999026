/*
 * Dialog for a sleep timer that sets a countdown of 0 to 180 minutes on a seek bar and turns it on
 * or off with a switch. The timer state lives in shared preferences as an enabled flag, a minute
 * count and a start time in milliseconds; the dialog reads them to show the remaining time and
 * writes them when the switch changes. The host activity must implement OnTimerChangedListener,
 * and it is notified after each write. The plus and minus buttons move the seek bar by one minute,
 * and the seek bar listener keeps the label and the switch's enabled state in step.
 */
package com.fenrafen.vidoz.player.xuye.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.f.PrefsUtils;
import com.fenrafen.vidoz.player.xuye.view.MySwitch;

public class TimerDialogFragment extends DialogFragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host does not implement the listener, rather than later when
        // the switch is toggled.
        if (context instanceof OnTimerChangedListener) {
            listener = (OnTimerChangedListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement TimerDialogFragment.OnTimerChangedListener");
        }
    }

    @SuppressLint("SetTextI18n")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SharedPreferences pref  = PrefsUtils.getPreferences(getContext());
        boolean enableTimer     = pref.getBoolean("pref_enable_video_timer", false);
        int countdown           = pref.getInt("pref_video_time_countdown", 0);

        View contentView              = getActivity().getLayoutInflater().inflate(R.layout.dialog_video_timer, null);
        AppCompatSeekBar timer        = contentView.findViewById(R.id.seek_bar_timer);
        // Range is 0 to 180 minutes; 5 is the default shown when no timer is running.
        timer.setMax(180);
        timer.setProgress(5);
        TextView timerText       = contentView.findViewById(R.id.text_timer);
        MySwitch enableTimerBtn  = contentView.findViewById(R.id.btn_enable_timer);

        // While a timer runs, the seek bar is locked and shows the minutes left.
        if (enableTimer) {
            // If enable video timer then show the remain time
            enableTimerBtn.setChecked(true);
            timer.setEnabled(false);
            long startTime = pref.getLong("pref_video_start_timer", 0L);
            if (startTime > 0) {
                long elapsedTime = System.currentTimeMillis() - startTime;
                // Whole elapsed minutes are subtracted, for example 30 stored minutes started 12.5
                // minutes ago gives 30 - 12 = 18.
                countdown = countdown - (int) (elapsedTime / DateUtils.MINUTE_IN_MILLIS);
            }
            if (countdown > 0) { // Not end timer
                timer.setProgress(countdown);
                timerText.setText(getString(R.string.text_time_minute) + " " + countdown + " " +
                        getString(R.string.minutes));
            } else { // End timer
                timerText.setText(getString(R.string.text_time_minute) + " 5 " + getString(R.string.minutes));
                timer.setEnabled(true);
            }
        } else {
            // Show default timer
            timerText.setText(getString(R.string.text_time_minute) + " 5 " + getString(R.string.minutes));
            timer.setEnabled(true);
        }
        // A zero countdown cannot be switched on, so the switch starts disabled at 0.
        if (timer.getProgress() > 0) {
            // Enable timer button if timer progress > 0
            enableTimerBtn.setEnabled(true);
        } else {
            enableTimerBtn.setEnabled(false);
        }
        // The listener is attached only after setChecked above, so restoring the switch state does
        // not rewrite the preferences or notify the host.
        enableTimerBtn.setOnCheckedChangeListener((buttonView, isChecked) -> onTimerToggled(timer, pref,
                buttonView, isChecked));
        timer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for every setProgress call as well, including the plus and minus buttons,
                // so the label and the switch stay in step with any change.
                if (progress > 0) {
                    enableTimerBtn.setEnabled(true);
                    timerText.setText(getString(R.string.text_time_minute) + " " + progress + " " +
                            getString(R.string.minutes));
                } else {
                    enableTimerBtn.setEnabled(false);
                    timerText.setText(R.string.msg_set_timer);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        contentView.findViewById(R.id.btn_add_one).setOnClickListener(v ->
                addOneMinute(timer, enableTimerBtn, v));
        contentView.findViewById(R.id.btn_remove_one).setOnClickListener(v ->
                removeOneMinute(timer, enableTimerBtn, v));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(contentView);

        final AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    /**
     * Turning on stores the current minutes together with the current time, which onCreateDialog
     * later subtracts from. Turning off resets all three values. The seek bar is locked exactly
     * while the switch is on.
     */
    private void onTimerToggled(AppCompatSeekBar timer, SharedPreferences pref,
                                CompoundButton buttonView, boolean isChecked) {
        timer.setEnabled(!isChecked);
        int time = timer.getProgress();

        SharedPreferences.Editor editor = pref.edit();

        if (isChecked) {
            editor.putBoolean("pref_enable_video_timer", true);
            editor.putInt("pref_video_time_countdown", time);
            editor.putLong("pref_video_start_timer", System.currentTimeMillis());
            editor.apply();
        } else {
            editor.putBoolean("pref_enable_video_timer", false);
            editor.putLong("pref_video_start_timer", 0L);
            editor.putInt("pref_video_time_countdown", 0);
            editor.apply();
        }

        if (listener != null) {
            listener.onTimerChanged();
        }
    }

    /**
     * Does nothing while the timer is on or already at 180; otherwise the new progress goes
     * through onProgressChanged.
     */
    private static void addOneMinute(AppCompatSeekBar timer, MySwitch toggle, View view) {
        int time = timer.getProgress();
        if (toggle.isChecked()) return;
        if (time < 180) {
            time = time + 1;
            timer.setProgress(time);
        }
    }

    /**
     * Does nothing while the timer is on or already at 0; reaching 0 disables the switch through
     * onProgressChanged.
     */
    private static void removeOneMinute(AppCompatSeekBar timer, MySwitch toggle, View view) {
        int time = timer.getProgress();
        if (toggle.isChecked()) return;
        if (time > 0) {
            time = time - 1;
            timer.setProgress(time);
        }
    }

    public interface OnTimerChangedListener {
        void onTimerChanged();
    }

    /**
     * Set in onAttach to the host activity.
     */
    private OnTimerChangedListener listener;
}
