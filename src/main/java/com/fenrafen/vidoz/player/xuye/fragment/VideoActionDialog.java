/*
 * Offers cut, rename, delete, share and detail actions for a video in a dialog, and closes after
 * any tap. Four of the actions go to a VideoActionListener. Cut is handled here by passing a fixed
 * package name to PrefsUtils.openAppPage and has no listener method.
 */
package com.fenrafen.vidoz.player.xuye.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.f.PrefsUtils;

public class VideoActionDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Not kept in the arguments, so it does not survive recreation by the framework; clicks then
     * only dismiss.
     */
    private VideoActionListener listener;

    public static VideoActionDialog newInstance(VideoActionListener listener) {
        VideoActionDialog dialog = new VideoActionDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set here because the dialog's window exists only after onCreateDialog has run.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_choose_video_action, null);
        layout.findViewById(R.id.action_cut).setOnClickListener(this);
        layout.findViewById(R.id.action_rename).setOnClickListener(this);
        layout.findViewById(R.id.action_delete).setOnClickListener(this);
        layout.findViewById(R.id.action_share).setOnClickListener(this);
        layout.findViewById(R.id.action_detail).setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle);

        // Unlike the song dialogs, no cancel button is added, so the dialog closes through an
        // action or through the usual back-press and outside-tap cancelling.
        builder.setView(layout);
        return builder.create();
    }

    @Override
    public void onClick(View view) {
        // A null listener means the framework recreated the dialog without the list that opened
        // it. The click is dropped.
        if (listener == null) {
            dismiss();
            return;
        }
        // Cut is handled inside this switch, after the null check, so it too is skipped when no
        // listener is set.
        switch (view.getId()) {
            case R.id.action_rename:
                listener.onRename();
                break;
            case R.id.action_delete:
                listener.onDelete();
                break;
            case R.id.action_share:
                listener.onShare();
                break;
            case R.id.action_cut:
                PrefsUtils.openAppPage(
                        requireContext(),
                        "com.editor.mp3.cutter.ringtone.video.maker.trimmer"
                );
                break;
            case R.id.action_detail:
                listener.onDetail();
                break;
        }

        dismiss();
    }

    /**
     * Has no cut callback, because the dialog handles cut itself.
     */
    public interface VideoActionListener {
        void onRename();

        void onDelete();

        void onShare();

        void onDetail();
    }
}
