/*
 * Lets the user pick a playlist for one song or type a new playlist name, and reports the choice
 * through PlaylistPickerListener. Playlists are read from MediaLibrary on the main thread when the
 * dialog is built and kept in a field, which both the row clicks and the name check use. The song
 * id travels in the fragment arguments. The listener is set only by newInstance and is not
 * restored if the framework recreates the dialog, and in that case choices are not reported.
 */
package com.fenrafen.vidoz.player.xuye.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.adapter.PlaylistAdapter;
import com.fenrafen.vidoz.player.xuye.model.Playlist;
import com.fenrafen.vidoz.player.xuye.f.DialogHelper;
import com.fenrafen.vidoz.player.xuye.f.MediaLibrary;
import com.fenrafen.vidoz.player.xuye.f.PrefsUtils;

import java.util.List;

public class PlaylistPickerDialog extends DialogFragment {

    private PlaylistPickerListener listener;
    private long songId;

    private List<Playlist> playlists;

    public static PlaylistPickerDialog newInstance(long songId, PlaylistPickerListener listener) {
        PlaylistPickerDialog dialog = new PlaylistPickerDialog();
        Bundle args = new Bundle();
        args.putLong("song_id", songId);
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog must be created through newInstance, because this reads the song id from
        // arguments that only the factory sets.
        songId = getArguments().getLong("song_id");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getDialog().getWindow() != null) {
            // The window exists only after onCreateDialog has built the dialog, so the enter and
            // exit animation is set in this later callback.
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_choose_playlist, null);

        RecyclerView rvPlaylists = layout.findViewById(R.id.rv_playlist);

        rvPlaylists.setLayoutManager(new LinearLayoutManager(getActivity()));
        playlists = MediaLibrary.loadPlaylists(getActivity());
        // Rows show titles only. A tapped row's position goes to selectPlaylist, which indexes the
        // same playlists list handed to the adapter.
        PlaylistAdapter adapter = new PlaylistAdapter(
                getActivity(),
                playlists,
                PlaylistAdapter.TYPE_TITLE_ONLY,
                i -> selectPlaylist(i)
        );
        rvPlaylists.setAdapter(adapter);

        layout.findViewById(R.id.create_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrefsUtils.hideKeyboard(requireActivity());
                DialogHelper.showEditDialogWithText(
                        getActivity(),
                        getString(R.string.create_new),
                        null,
                        getString(R.string.msg_playlist_name_empty),
                        s -> {
                            createPlaylistFrom(s);
                        }
                );
                // This dialog closes right away. The name arrives later through the edit dialog's
                // callback, which still reaches submitPlaylistName and the playlists loaded here.
                dismiss();
            }

            private void createPlaylistFrom(String s) {
                submitPlaylistName(s);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(layout);
        return builder.create();
    }

    private void selectPlaylist(int selectedPosition) {
        if (listener != null)
            listener.onPlaylistSelected(playlists.get(selectedPosition).getName(), songId);

        dismiss();
    }

    private void submitPlaylistName(String name) {
        // Names match case-insensitively and the first match wins. With an existing "Road Trip"
        // and typed "road trip", onAddToExistingPlaylist gets that playlist's id with the typed
        // spelling. A name with no match goes to onPlaylistSelected as a new name.
        for (Playlist playlist : playlists) {
            if (name.equalsIgnoreCase(playlist.getName())) {
                if (listener != null)
                    listener.onAddToExistingPlaylist(playlist.getId(), name, songId);
                return;
            }
        }

        if (listener != null)
            listener.onPlaylistSelected(name, songId);
    }

    /**
     * onPlaylistSelected carries only a name, both for a tapped row and for a new name.
     * onAddToExistingPlaylist also carries the id of a playlist matched by its typed name.
     */
    public interface PlaylistPickerListener {
        void onAddToExistingPlaylist(long playlistId, String playlistName, long songId);

        void onPlaylistSelected(String playlistName, long songId);
    }
}
