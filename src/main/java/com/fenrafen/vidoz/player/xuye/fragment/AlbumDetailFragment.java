/*
 * Shows one album's header art and details and embeds its song list. newInstance puts the album
 * id, name, detail line and artist into the arguments, and onViewCreated reads them back. The
 * artist is kept in a field so that setSongCount can rebuild the detail line with the live count.
 * Album art loads asynchronously; on success it fills both image views and shows the mask, and on
 * failure only the thumbnail falls back to a default image.
 */
package com.fenrafen.vidoz.player.xuye.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.f.MediaLibrary;

public class AlbumDetailFragment extends BaseDetailFragment {

    private static final String albumIdKey      = "albumId";
    private static final String albumNameKey    = "albumName";
    private static final String albumDetailKey  = "albumDetail";
    private static final String albumArtistKey  = "albumArtist";

    /**
     * Read from the arguments in onViewCreated; setSongCount depends on it being set there first.
     */
    private String albumArtist;

    /**
     * All values travel in the argument Bundle, so they come back when the fragment is recreated;
     * onViewCreated assumes every key is present.
     */
    public static AlbumDetailFragment newInstance(long id, String name, String detail, String artist) {
        AlbumDetailFragment fragment = new AlbumDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(albumIdKey, id);
        bundle.putString(albumNameKey, name);
        bundle.putString(albumDetailKey, detail);
        bundle.putString(albumArtistKey, artist);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String albumName = getArguments().getString(albumNameKey);
        long   albumId   = getArguments().getLong(albumIdKey);
        String detail    = getArguments().getString(albumDetailKey);
        albumArtist      = getArguments().getString(albumArtistKey);

        // Uses the detail line built by the caller until setSongCount replaces it.
        setupView(view, albumName, detail);

        ImageView background = view.findViewById(R.id.thumbnail_background);
        ImageView thumbnail  = view.findViewById(R.id.thumbnail);
        View mask            = view.findViewById(R.id.mask);

        // The art URI is derived from the album id alone; whether an image exists there is only
        // known when the loader calls back.
        String albumArtUri = MediaLibrary.albumArtUri(albumId).toString();
        ImageLoader.getInstance().loadImage(albumArtUri, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                thumbnail.setImageBitmap(loadedImage);
                background.setImageBitmap(loadedImage);
                mask.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                // Only the thumbnail changes; the background and the mask keep whatever state the
                // layout gave them.
                thumbnail.setImageResource(R.drawable.ic_album_default);
            }
        });

        // Embeds the album's song list, filtered by albumName and albumId.
        showSongList(SongsFragment.newInstance(5, albumName, albumId));
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void setSongCount(int count) {
        // Gives for example "Artist . 12 songs", in the format AlbumListFragment.openAlbum builds,
        // but with the live count.
        detailText.setText(albumArtist + " . " + count + " " + getString(R.string.num_of_songs));
    }
}
