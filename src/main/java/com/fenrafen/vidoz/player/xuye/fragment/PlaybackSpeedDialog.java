/*
 * Shows a dialog for picking a playback speed between 0.25x and 4.00x, using a seek bar and
 * increase, reduce and reset buttons. The seek bar stores speed×100 minus 25, so progress 0..375
 * maps to 0.25..4.00. Dragging only updates the label until the touch ends. Each button moves the
 * bar, saves the speed through PlaybackSpeedUtils and reports it to the host right away. The host
 * context must implement OnSpeedChangedListener, and onAttach throws if it does not.
 */
package com.fenrafen.vidoz.player.xuye.fragment;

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

public class PlaybackSpeedDialog extends DialogFragment {
    /**
     * The host context, cast and stored in onAttach.
     */
    private OnSpeedChangedListener speedListener;

    public static PlaybackSpeedDialog newInstance(){
        return new PlaybackSpeedDialog();
    }

    /**
     * Interface that enclosing activity must implement
     */
    public interface OnSpeedChangedListener {
        void onSpeedChanged(float speed);
    }

    /**
     * When the fragment is first associated with an activity
     *
     * @param context Parent context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        //Verify that the host activity implements the callback interface
        if (context instanceof OnSpeedChangedListener) {
            //Instantiate the listener so we can send events to the host
            speedListener = (OnSpeedChangedListener) context;
        } else {
            //The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement PlaybackSpeedDialog.OnSpeedChangedListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_playback_speed, null);

        final TextView speedText = rootView.findViewById(R.id.text_speed);
        final float currentSpeed = PlaybackSpeedUtils.getSpeed(getContext());
        speedText.setText(String.format("%sx", currentSpeed));
        final SeekBar seekBarSpeed = rootView.findViewById(R.id.seek_bar_speed);
        seekBarSpeed.setMax(375); //max speed is 4.0, with step of 0.01 -> maxValue = 400 - 25
        // Example: a saved speed of 1.5 gives progress 150 - 25 = 125.
        seekBarSpeed.setProgress((int) (100 * currentSpeed) - 25); //exist speed is reduced by 25
        seekBarSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also fires when the buttons call setProgress, so the label stays in step with
                // them.
                speedText.setText(String.format("%sx", (progress + 25) / 100f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Dragging saves and reports the speed only when the touch is released.
                float newSpeed = (seekBar.getProgress() + 25) / 100f;
                PlaybackSpeedUtils.setSpeed(getContext(), newSpeed);
                notifySpeedChanged(newSpeed);
            }
        });

        rootView.findViewById(R.id.btn_increase_speed).setOnClickListener(v -> increaseSpeed(seekBarSpeed, v));
        rootView.findViewById(R.id.btn_reduce_speed).setOnClickListener(v -> decreaseSpeed(seekBarSpeed, v));
        rootView.findViewById(R.id.btn_reset).setOnClickListener(v -> resetSpeed(seekBarSpeed, v));

        //Build dialog and option style
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(rootView);

        Dialog speedDialog = builder.create();
        if (speedDialog.getWindow() != null) {
            // A transparent window background leaves only the inflated layout's own drawing
            // visible.
            speedDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return speedDialog;
    }

    /**
     * Increase speed step by 0.05
     */
    private void increaseSpeed(SeekBar seekBarSpeed, View v) {
        // Works in hundredths: progress + 25 equals speed×100. At 400 (4.00x) the click does
        // nothing.
        int progress = seekBarSpeed.getProgress() + 25;
        if (progress < 400) {
            // Snaps up to the next multiple of 5: 137 (1.37x) drops to 135 and becomes 140
            // (1.40x); 140 becomes 145. From 398, 395 + 5 gives 400, and the cap holds it there.
            int mod = progress % 5;
            if (mod != 0) {
                progress -= mod;
            }
            progress += 5;
            if (progress > 400) {
                progress = 400;
            }
            //Max is 4f, 400/100
            seekBarSpeed.setProgress(progress - 25);

            float value = progress / 100f;
            PlaybackSpeedUtils.setSpeed(getContext(), value);
            notifySpeedChanged(value);
        }
    }

    /**
     * Reduce speed step by 0.05
     */
    private void decreaseSpeed(SeekBar seekBarSpeed, View v) {
        // Below 26 (0.25x) the click does nothing.
        int progress = seekBarSpeed.getProgress() + 25;
        if (progress > 25) {
            // Snaps down to a multiple of 5: 137 becomes 135, and a value already on a step, such
            // as 140, drops by 5 to 135. The result is floored at 25 (0.25x).
            int mod = progress % 5;
            if (mod != 0) {
                progress -= mod;
            } else {
                progress -= 5;
            }
            if (progress < 25) {
                progress = 25;
            }
            seekBarSpeed.setProgress(progress - 25);

            float value = progress / 100f;
            PlaybackSpeedUtils.setSpeed(getContext(), value);
            notifySpeedChanged(value);
        }
    }

    /**
     * Reset speed to original value
     */
    private void resetSpeed(SeekBar seekBarSpeed, View v) {
        // 75 + 25 = 100, which is 1.00x.
        seekBarSpeed.setProgress(75);
        PlaybackSpeedUtils.setSpeed(getContext(), 1.0f);
        notifySpeedChanged(1.0f);
    }

    private void notifySpeedChanged(float newSpeed) {
        // speedListener is null only until onAttach sets it.
        if (speedListener != null) {
            speedListener.onSpeedChanged(newSpeed);
        }
    }
}
