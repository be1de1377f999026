/*
 * Shows the per-song action menu, passes the tapped action to a SongMenuListener, then closes. The
 * factories store the title and two flags in the arguments and onCreate reads them back.
 * onCreateDialog hides buttons according to those flags and then wires every button to onClick.
 * The listener lives only in a field, so a dialog recreated by the framework still closes on a tap
 * but reports nothing.
 */
package com.fenrafen.vidoz.player.xuye.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.fenrafen.vidoz.player.xuye.R;

public class SongMenuDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Keys for the two flags; when a key is missing, Bundle.getBoolean returns false.
     */
    private static final String IS_IN_QUEUE_KEY = "song_in_queue";
    private static final String IS_IN_ACTIVITY_KEY = "song_in_activity";

    private SongMenuListener listener;
    private String title;
    private boolean inQueue;
    private boolean inActivity;

    /**
     * Leaves inActivity unset, so it reads back as false and rename and delete stay visible.
     */
    public static SongMenuDialog newInstance(String title, boolean inQueue,
                                             SongMenuListener listener) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean(IS_IN_QUEUE_KEY, inQueue);

        SongMenuDialog dialog = new SongMenuDialog();
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    public static SongMenuDialog newInstance(String title, boolean inQueue,
                                             boolean inActivity, SongMenuListener listener) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean(IS_IN_QUEUE_KEY, inQueue);
        args.putBoolean(IS_IN_ACTIVITY_KEY, inActivity);

        SongMenuDialog dialog = new SongMenuDialog();
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments is expected to be non-null here, so the dialog must be made through one of
        // the factories.
        title = getArguments().getString("title");
        inQueue = getArguments().getBoolean(IS_IN_QUEUE_KEY);
        inActivity = getArguments().getBoolean(IS_IN_ACTIVITY_KEY);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getDialog().getWindow() != null) {
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_choose_action, null);
        // When inQueue is true the two queue actions are hidden. For example, newInstance(title,
        // true, false, l) shows every button except play next and add to queue.
        if (inQueue) {
            layout.findViewById(R.id.btn_play_next).setVisibility(View.GONE);
            layout.findViewById(R.id.btn_add_to_queue).setVisibility(View.GONE);
        }
        // inActivity hides rename and delete. With both flags true, five of the nine buttons
        // remain.
        if (inActivity) {
            layout.findViewById(R.id.btn_rename).setVisibility(View.GONE);
            layout.findViewById(R.id.btn_delete).setVisibility(View.GONE);
        }
        // All nine buttons get the listener, hidden ones included. A gone view cannot be tapped,
        // so hiding it is enough to disable it.
        layout.findViewById(R.id.btn_play_next).setOnClickListener(this);
        layout.findViewById(R.id.btn_add_to_queue).setOnClickListener(this);
        layout.findViewById(R.id.btn_add_to_playlist).setOnClickListener(this);
        layout.findViewById(R.id.btn_set_as_ringtone).setOnClickListener(this);
        layout.findViewById(R.id.btn_send).setOnClickListener(this);
        layout.findViewById(R.id.btn_details).setOnClickListener(this);
        layout.findViewById(R.id.btn_rename).setOnClickListener(this);
        layout.findViewById(R.id.btn_delete).setOnClickListener(this);
        layout.findViewById(R.id.btn_cut).setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(layout);
        return builder.create();
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            switch (view.getId()) {
                case R.id.btn_play_next:
                    listener.onPlayNext();
                    break;
                case R.id.btn_add_to_queue:
                    listener.onAddToQueue();
                    break;
                case R.id.btn_add_to_playlist:
                    listener.onAddToPlaylist();
                    break;
                case R.id.btn_set_as_ringtone:
                    listener.onSetAsRingtone();
                    break;
                case R.id.btn_send:
                    listener.onSend();
                    break;
                case R.id.btn_details:
                    listener.onDetails();
                    break;
                case R.id.btn_rename:
                    listener.onRename();
                    break;
                case R.id.btn_delete:
                    listener.onDelete();
                    break;
                case R.id.btn_cut:
                    listener.onCut();
                    break;
            }
        }

        // Dismisses after any tap, whether or not a listener was set.
        dismiss();
    }

    /**
     * Each method matches one button. onCut fires from btn_cut, which neither flag hides.
     */
    public interface SongMenuListener {
        void onPlayNext();

        void onAddToQueue();

        void onAddToPlaylist();

        void onSetAsRingtone();

        void onSend();

        void onDetails();

        void onRename();

        void onDelete();

        void onCut();
    }
}
