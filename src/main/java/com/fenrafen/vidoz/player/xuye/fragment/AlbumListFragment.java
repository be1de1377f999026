/*
 * Lists albums in a RecyclerView and, for the album picked from its menu, plays its songs, opens a
 * detail screen or replaces its cover art. BaseListFragment drives the loading cycle through the
 * overrides here, and its code is not shown. fetchData fills albums, and showLoading and
 * showResults switch between the loading layout, the list and the empty text. selectedPosition is
 * set by showAlbumMenu and is the shared state that playAll, loadItems and onActivityResult use to
 * find their album.
 */
package com.fenrafen.vidoz.player.xuye.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.activity.MainActivity;
import com.fenrafen.vidoz.player.xuye.adapter.AlbumListAdapter;
import com.fenrafen.vidoz.player.xuye.model.Album;
import com.fenrafen.vidoz.player.xuye.f.AlbumArtWriter;
import com.fenrafen.vidoz.player.xuye.f.BitmapDecoder;
import com.fenrafen.vidoz.player.xuye.f.MediaLibrary;
import com.fenrafen.vidoz.player.xuye.f.PathUtils;
import com.fenrafen.vidoz.player.xuye.f.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class AlbumListFragment extends BaseListFragment {

    public static AlbumListFragment newInstance() {
        return new AlbumListFragment();
    }

    @Override
    protected void initViews(View rootView) {
        // The adapter holds this same list object, so fetchData's additions become visible after
        // notifyDataSetChanged.
        albums        = new ArrayList<>();
        adapter       = new AlbumListAdapter(getActivity(), albums, this::openAlbum);

        adapter.setOnItemMenuListener(this::showAlbumMenu);

        recyclerView  = rootView.findViewById(R.id.recycler_view);
        emptyText     = rootView.findViewById(R.id.text_no_item);
        loadingLayout = rootView.findViewById(R.id.loading_layout);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Play all songs in selected album
     */
    @Override
    protected void playAll() {
        // Plays the songs loadItems collected for the album at selectedPosition. The same 5 is
        // given to SongsFragment in AlbumDetailFragment.
        MediaLibrary.playShuffled(getActivity(), items, albums.get(selectedPosition).getId(),
                5);
    }

    @Override
    protected void loadItems() {
        // Replaces items with the album's songs each time. The selection is a plain SQL condition,
        // for example "album_id = 42" for id 42.
        items.clear();
        items.addAll(MediaLibrary.loadSongs(getActivity(),
                MediaStore.Audio.Media.ALBUM_ID + " = " + albums.get(selectedPosition).getId()));
    }

    @Override
    public void onRename() {
        // Albums cannot be renamed
    }

    @Override
    public void onDelete() {
        // Albums cannot be deleted
    }

    @Override
    protected void showLoading() {
        emptyText.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    protected void fetchData() {
        // Adds to albums without clearing the list first.
        albums.addAll(MediaLibrary.loadAlbums(getContext()));
    }

    @Override
    protected void showResults() {
        loadingLayout.setVisibility(View.GONE);
        // An empty result shows the no-album message and leaves the list hidden.
        if (albums.isEmpty()) {
            emptyText.setText(R.string.no_have_album);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the same "Artist . N songs" detail line AlbumDetailFragment expects and replaces
     * content_layout with it. Back returns to this list because of the back-stack entry.
     */
    private void openAlbum(int position) {
        Album album      = albums.get(position);
        long albumId     = album.getId();
        String albumName = album.getName();
        String detail    = album.getArtist()
                + " . " + album.getSongCount() + " " +
                getString(R.string.num_of_songs);
        FragmentTransaction fragmentTransaction = requireActivity()
                .getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_layout,
                AlbumDetailFragment.newInstance(albumId, albumName, detail, album.getArtist()));
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        // Shows the full-screen ad only when the current millisecond count is even, so roughly
        // every other album opening.
        if (System.currentTimeMillis() % 2 == 0L) {
            ((MainActivity)requireActivity()).showFullAd();
        }
    }

    private void showAlbumMenu(int position) {
        // Stores the position before the dialog opens, because the dialog's callbacks (play,
        // change art) act on selectedPosition.
        selectedPosition = position;
        SongActionDialog.newInstance(SongActionDialog.TYPE_ALBUM, this)
                .show(requireActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void onChangeAlbumArt() {
        // Change album art
        Intent pickImageIntent = new Intent();
        pickImageIntent.setType("image/*");
        pickImageIntent.setAction(Intent.ACTION_GET_CONTENT);
        // 258 is the request code that onActivityResult checks for.
        startActivityForResult(pickImageIntent, 258);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes are ignored.
        if (requestCode == 258 && resultCode == Activity.RESULT_OK) {
            Uri albumArtUri = data.getData();
            String path = PathUtils.getPath(getContext(), albumArtUri);

            DisplayMetrics metrics = new DisplayMetrics();
            requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Decodes the picked file with the screen width passed in, for example 1080 on a
            // 1080-pixel-wide display.
            Bitmap bitmap = new BitmapDecoder(getContext()).decode(path, metrics.widthPixels);

            // On success, only the selected row is refreshed and MainActivity refreshes the song
            // info it shows.
            if (AlbumArtWriter.write(getContext(), bitmap, albums.get(selectedPosition).getId())) {
                adapter.notifyItemChanged(selectedPosition);
                ((MainActivity) requireActivity()).updateSongInfo();
            } else {
                ToastUtils.showToast(getContext(), getString(R.string.msg_change_album_art_fail),
                        Toast.LENGTH_SHORT);
            }
        }
    }

    private RecyclerView     recyclerView;
    private AlbumListAdapter adapter;
    private List<Album>      albums;
    private TextView         emptyText;
    private View             loadingLayout;

    /**
     * Index into albums of the album whose menu was last opened; it stays valid only while the
     * list is not reloaded.
     */
    private int selectedPosition;
}
