/*
 * Shows a menu of actions for a group of songs, forwards the tapped action to a
 * SongActionListener, then closes. Shuffle, play next and add to queue are always wired. The type
 * read from the arguments decides which of change album art, rename and delete stay visible and
 * clickable. The listener is held only in a field set by the factories.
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

public class SongActionDialog extends DialogFragment
        implements View.OnClickListener {

    /**
     * Values for the type argument; onCreateDialog treats any other value as TYPE_DEFAULT.
     */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_ALBUM = 1;
    public static final int TYPE_PLAYLIST = 2;

    /**
     * Argument key of the type, one of the TYPE_ values.
     */
    private static final String TYPE_KEY = "isPlaylist";

    private SongActionListener listener;

    private int type = TYPE_DEFAULT;

    /**
     * Sets no arguments, so the type stays TYPE_DEFAULT and album art, rename and delete are
     * hidden.
     */
    public static SongActionDialog newInstance(SongActionListener listener) {
        SongActionDialog dialog = new SongActionDialog();
        dialog.listener = listener;
        return dialog;
    }

    public static SongActionDialog newInstance(int type, SongActionListener listener) {
        Bundle args = new Bundle();
        args.putInt(TYPE_KEY, type);

        SongActionDialog dialog = new SongActionDialog();
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are absent when the one-argument factory is used, and the field's initializer
        // then supplies TYPE_DEFAULT.
        if (getArguments() != null)
            type = getArguments().getInt(TYPE_KEY);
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
        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_choose_action_2, null);
        layout.findViewById(R.id.btn_shuffle).setOnClickListener(this);
        layout.findViewById(R.id.btn_play_next).setOnClickListener(this);
        layout.findViewById(R.id.btn_add_to_queue).setOnClickListener(this);

        // Hidden buttons get no click listener. In the album case the change-art button keeps the
        // visibility set in the layout, because it is only given a listener here.
        switch (type) {
            case TYPE_ALBUM:
                layout.findViewById(R.id.btn_change_album_art).setOnClickListener(this);
                layout.findViewById(R.id.btn_rename).setVisibility(View.GONE);
                layout.findViewById(R.id.btn_delete).setVisibility(View.GONE);
                break;
            case TYPE_PLAYLIST:
                layout.findViewById(R.id.btn_change_album_art).setVisibility(View.GONE);
                layout.findViewById(R.id.btn_rename).setOnClickListener(this);
                layout.findViewById(R.id.btn_delete).setOnClickListener(this);
                break;
            default:
                layout.findViewById(R.id.btn_change_album_art).setVisibility(View.GONE);
                layout.findViewById(R.id.btn_rename).setVisibility(View.GONE);
                layout.findViewById(R.id.btn_delete).setVisibility(View.GONE);
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(layout);
        return builder.create();
    }

    @Override
    public void onClick(View view) {
        // With no listener the method returns before dismiss, so the tap leaves the dialog open.
        if (listener == null)
            return;

        // Each id maps to one listener call; an id not listed calls nothing but still dismisses.
        switch (view.getId()) {
            case R.id.btn_change_album_art:
                listener.onChangeAlbumArt();
                break;
            case R.id.btn_play_next:
                listener.onPlayNext();
                break;
            case R.id.btn_add_to_queue:
                listener.onAddToQueue();
                break;
            case R.id.btn_shuffle:
                listener.onShuffle();
                break;
            case R.id.btn_rename:
                listener.onRename();
                break;
            case R.id.btn_delete:
                listener.onDelete();
                break;
        }

        dismiss();
    }

    /**
     * Change album art can fire only for TYPE_ALBUM, and rename and delete only for TYPE_PLAYLIST,
     * since those are the only types whose buttons get a listener.
     */
    public interface SongActionListener {
        void onChangeAlbumArt();

        void onRename();

        void onDelete();

        void onShuffle();

        void onPlayNext();

        void onAddToQueue();
    }
}
