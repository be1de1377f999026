/*
 * Shows one artist's detail screen. newInstance packs the artist id, name and detail text into the
 * fragment arguments, and onViewCreated reads them back and hands the name and detail to setupView
 * from BaseDetailFragment. It then fills the header images from the album that
 * MediaLibrary.albumIdByArtist maps to the artist name. If there is no mapping, or the load fails,
 * the thumbnail falls back to the default artist drawable. The song list below is a SongsFragment
 * built from the same name and id.
 */
package com.fenrafen.vidoz.player.xuye.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.f.MediaLibrary;

public class ArtistDetailFragment extends BaseDetailFragment {

    private static final String ARG_ARTIST_DETAIL = "artistDetail";
    private static final String ARG_ARTIST_NAME = "artistName";
    private static final String ARG_ARTIST_ID = "artistId";

    /**
     * The three values reach onViewCreated only through the argument Bundle, so they are still
     * there when the system recreates the fragment.
     */
    public static ArtistDetailFragment newInstance(long artistId, String artistName, String detail) {
        ArtistDetailFragment detailFragment = new ArtistDetailFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_ARTIST_ID, artistId);
        args.putString(ARG_ARTIST_NAME, artistName);
        args.putString(ARG_ARTIST_DETAIL, detail);
        detailFragment.setArguments(args);
        return detailFragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String artistName = getArguments().getString(ARG_ARTIST_NAME);
        long artistId = getArguments().getLong(ARG_ARTIST_ID);
        setupView(view, artistName, getArguments().getString(ARG_ARTIST_DETAIL));

        ImageView background = view.findViewById(R.id.thumbnail_background);
        ImageView thumbnail = view.findViewById(R.id.thumbnail);
        View mask = view.findViewById(R.id.mask);

        // The lookup is keyed by the artist name, not the id, so artists with the same name get
        // the same album art.
        Long albumId = MediaLibrary.albumIdByArtist.get(artistName);
        if (albumId != null) {
            // The image is loaded as a bitmap rather than straight into a view, so one result can
            // fill both the thumbnail and the background.
            ImageLoader.getInstance().loadImage(MediaLibrary.albumArtUri(albumId).toString(), new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    thumbnail.setImageBitmap(bitmap);
                    background.setImageBitmap(bitmap);
                    // The mask is shown only once a bitmap has arrived, so it never covers an
                    // empty background.
                    mask.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                    // On failure only the thumbnail gets the fallback; the background and mask
                    // stay as the layout defines them.
                    thumbnail.setImageResource(R.drawable.ic_artist_default);
                }
            });
        } else {
            thumbnail.setImageResource(R.drawable.ic_artist_default);
        }

        // Type 4 lists the songs of an artist
        showSongList(SongsFragment.newInstance(4, artistName, artistId));
    }

}
