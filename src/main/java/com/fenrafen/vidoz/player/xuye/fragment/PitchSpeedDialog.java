/*
 * Shows a dialog with a seek bar for choosing a playback pitch from 0.1 to 3.0 in steps of 0.1,
 * starting from the value PlaybackSpeedUtils has stored. Dragging only updates the label. The new
 * value is stored and sent to the host's OnPitchSpeedChangedListener when the touch ends, or as
 * 1.0 when the reset button is pressed. onAttach requires the host context to implement the
 * listener, so the dialog can only be shown from one that does.
 */
package com.fenrafen.vidoz.player.xuye.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.f.PlaybackSpeedUtils;

public class PitchSpeedDialog extends DialogFragment {
    private OnPitchSpeedChangedListener listener;

    public static PitchSpeedDialog newInstance() {
        return new PitchSpeedDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time with ClassCastException, before any value can be picked.
        if (!(context instanceof OnPitchSpeedChangedListener)) {
            throw new ClassCastException(context.toString()
                    + " must implement PitchSpeedDialog.OnPitchSpeedChangedListener");
        }
        this.listener = (OnPitchSpeedChangedListener) context;
    }

    @NonNull
    @SuppressLint({"InflateParams", "SetTextI18n", "DefaultLocale"})
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_pitch_speed, null);

        final TextView speedText = dialogView.findViewById(R.id.text_speed);
        float pitchSpeed = PlaybackSpeedUtils.getPitch(getContext());
        speedText.setText(String.format("Pitch %s", pitchSpeed));

        SeekBar seekBar = dialogView.findViewById(R.id.seek_bar_speed);
        seekBar.setMax(30);
        // The bar holds tenths of the pitch: 1.5 becomes 15, and the cast truncates, so 1.25 gives
        // 12.
        seekBar.setProgress((int) (pitchSpeed * 10));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progress 0 is treated as 1
                float speed = (progress == 0 ? 1 : progress) / 10.0f;

                // Only the label changes while dragging: progress 25 shows Pitch 2.5, and progress
                // 0 shows Pitch 0.1.
                speedText.setText(String.format("Pitch %s", speed));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Stored and sent once per drag, when the finger lifts, using the same mapping as
                // the label.
                int progress = seekBar.getProgress();
                float speed = (progress == 0 ? 1 : progress) / 10.0f;

                PlaybackSpeedUtils.setPitch(getContext(), speed);
                notifySpeedChanged(speed);
            }
        });

        // Reset bar
        dialogView.findViewById(R.id.btn_reset).setOnClickListener(view -> resetSpeed(seekBar, view));

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        final AlertDialog dialog = dialogBuilder.create();

        if (dialog.getWindow() != null) {
            // A transparent window background means only the inflated layout's own background is
            // drawn.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return dialog;
    }

    private void resetSpeed(SeekBar bar, View view) {
        // setProgress also fires onProgressChanged when the value changes, which sets the label
        // back to Pitch 1.0.
        bar.setProgress(10); // 1.0
        PlaybackSpeedUtils.setPitch(getContext(), 1.0f);
        notifySpeedChanged(1.0f);
    }

    private void notifySpeedChanged(float speed) {
        // The listener is set in onAttach, so this skips only when called before attach.
        if (listener != null) {
            listener.onPitchSpeedChanged(speed);
        }
    }

    /**
     * Receives the pitch value chosen in this dialog.
     */
    public interface OnPitchSpeedChangedListener {

        /**
         * Receives values from 0.1 to 3.0, or exactly 1.0 on reset.
         */
        void onPitchSpeedChanged(float speed);
    }
}
