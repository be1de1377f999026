/*
 * Lists the device's playlists in a RecyclerView and handles their item actions, as the hooks of
 * BaseListFragment. fetchData fills the shared playlists list, and showLoading and showResults
 * switch between the loading, list and empty-text views. A tap opens PlaylistDetailFragment. The
 * item action button stores selectedPosition and opens SongActionDialog, which calls back into
 * onRename or onDelete. Those, playAll and loadItems all act on the playlist at selectedPosition.
 */
package com.fenrafen.vidoz.player.xuye.fragment;

import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.adapter.PlaylistAdapter;
import com.fenrafen.vidoz.player.xuye.activity.MainActivity;
import com.fenrafen.vidoz.player.xuye.model.Playlist;
import com.fenrafen.vidoz.player.xuye.f.DialogHelper;
import com.fenrafen.vidoz.player.xuye.f.MediaLibrary;
import com.fenrafen.vidoz.player.xuye.f.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class PlaylistFragment extends BaseListFragment {

    private PlaylistAdapter adapter;
    private List<Playlist> playlists;
    private TextView emptyText;
    private RecyclerView recyclerView;
    private View loadingLayout;
    /**
     * Index of the playlist whose options were last opened; it is 0 until showOptionsDialog runs.
     */
    private int selectedPosition;

    public static PlaylistFragment newInstance() {
        return new PlaylistFragment();
    }

    @Override
    protected void initViews(View rootView) {
        playlists = new ArrayList<>();
        // The adapter keeps this same list object, so fetchData and deletePlaylist must change it
        // in place rather than replace it.
        adapter = new PlaylistAdapter(getActivity(), playlists, PlaylistAdapter.TYPE_FULL, this::openPlaylist);
        adapter.setItemActionListener(this::showOptionsDialog);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        emptyText = rootView.findViewById(R.id.text_no_item);
        loadingLayout = rootView.findViewById(R.id.loading_layout);
    }

    private void showOptionsDialog(int position) {
        selectedPosition = position;
        SongActionDialog.newInstance(SongActionDialog.TYPE_PLAYLIST, this)
                .show(requireActivity().getSupportFragmentManager(), null);
    }

    @Override
    protected void playAll() {
        // Plays the songs loaded into the inherited items list, passing the selected playlist's id
        // and the constant 3 on to MediaLibrary.
        MediaLibrary.playShuffled(getActivity(), items, playlists.get(selectedPosition).getId(), 3);
    }

    @Override
    protected void loadItems() {
        // Replaces the inherited items with the songs of the playlist at selectedPosition.
        items.clear();
        items.addAll(MediaLibrary.loadPlaylistSongs(getActivity(), playlists.get(selectedPosition).getId()));
    }

    @Override
    protected void showLoading() {
        emptyText.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        // The empty text is hidden here, so showResults need not hide it on the non-empty branch.
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    protected void fetchData() {
        // Refills the list created empty in initViews, so a reload does not list a playlist twice.
        playlists.clear();
        playlists.addAll(MediaLibrary.loadPlaylists(getContext()));
    }

    @Override
    protected void showResults() {
        loadingLayout.setVisibility(View.GONE);
        if (playlists.isEmpty()) {
            emptyText.setText(R.string.no_have_playlist);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    private void openPlaylist(int position) {
        Playlist playlist = playlists.get(position);
        long playlistId = playlist.getId();
        String playlistName = playlist.getName();
        // A playlist with 12 songs gives "12 " followed by the num_of_songs string.
        String songCountText = playlist.getSongCount() + " " + getString(R.string.num_of_songs);
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_layout, PlaylistDetailFragment.newInstance(playlistId, playlistName, songCountText));
        // Added to the back stack so Back returns to this list.
        transaction.addToBackStack(null);
        transaction.commit();
        // Shows the full ad when the millisecond count is even, about half the time.
        if(System.currentTimeMillis()%2==0)
        {
            ((MainActivity) requireActivity()).showFullAd();
        }
    }

    @Override
    public void onChangeAlbumArt() {
    }

    @Override
    public void onRename() {
        // Prefills the dialog with the current name; the empty-title message is passed for the
        // dialog to show.
        DialogHelper.showEditDialogWithText(getContext(),
                getString(R.string.rename),
                playlists.get(selectedPosition).getName(),
                getString(R.string.msg_song_title_empty),
                this::renamePlaylist);
    }

    private void renamePlaylist(String newName) {
        // The in-memory name is changed only when MediaLibrary reports more than zero rows
        // changed, so the list matches storage.
        if (MediaLibrary.renamePlaylist(getContext(), playlists.get(selectedPosition).getId(), newName) > 0) {
            playlists.get(selectedPosition).setName(newName);
            adapter.notifyDataSetChanged();
            ToastUtils.showToast(getContext(), getString(R.string.msg_rename_playlist_success), Toast.LENGTH_SHORT);
        } else {
            ToastUtils.showToast(getContext(), getString(R.string.msg_rename_playlist_failed), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onDelete() {
        DialogHelper.showConfirmDialog(getActivity(),
                getString(R.string.delete),
                getString(R.string.msg_confirm_delete_playlist),
                this::deletePlaylist);
    }

    private void deletePlaylist() {
        // The entry is removed only after storage reports a deletion; if none remain, the list is
        // swapped for the empty message.
        if (MediaLibrary.deletePlaylist(getActivity(), playlists.get(selectedPosition).getId()) > 0) {
            playlists.remove(selectedPosition);
            adapter.notifyDataSetChanged();
            ToastUtils.showToast(getActivity(), getString(R.string.msg_delete_playlist_success), Toast.LENGTH_SHORT);
            if (playlists.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                emptyText.setText(R.string.no_have_playlist);
                emptyText.setVisibility(View.VISIBLE);
            }
        } else {
            ToastUtils.showToast(getActivity(), getString(R.string.msg_delete_playlist_failed), Toast.LENGTH_SHORT);
        }
    }
}
