/*
 * Shows one playlist's songs using BaseDetailFragment's setupView and showSongList. newInstance
 * packs the playlist id, name and detail string into the fragment arguments. onViewCreated reads
 * them back to fill the header, set the default playlist image and embed a SongsFragment for that
 * playlist id.
 */
package com.fenrafen.vidoz.player.xuye.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.fenrafen.vidoz.player.xuye.R;

public class PlaylistDetailFragment extends BaseDetailFragment {
    private static final String ARG_PLAYLIST_ID = "playlistId";
    private static final String ARG_PLAYLIST_NAME = "playlistName";
    private static final String ARG_PLAYLIST_DETAIL = "playlistDetail";

    public static PlaylistDetailFragment newInstance(long playlistId, String playlistName, String playlistDetail) {
        PlaylistDetailFragment fragment = new PlaylistDetailFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PLAYLIST_ID, playlistId);
        args.putString(ARG_PLAYLIST_NAME, playlistName);
        args.putString(ARG_PLAYLIST_DETAIL, playlistDetail);
        // Values are kept in the arguments Bundle, which the framework restores when it recreates
        // the fragment.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getArguments() is null unless the fragment was built by newInstance, and these reads
        // would then throw.
        String name = getArguments().getString(ARG_PLAYLIST_NAME);
        long playlistId = getArguments().getLong(ARG_PLAYLIST_ID);
        String detail = getArguments().getString(ARG_PLAYLIST_DETAIL);

        setupView(view, name, detail);

        ImageView thumbnail = view.findViewById(R.id.thumbnail);
        // The default playlist drawable is set after setupView runs.
        thumbnail.setImageResource(R.drawable.ic_playlist_default);

        //Display songs belong to this playlist
        showSongList(SongsFragment.newInstance(3, name, playlistId));
    }
}
