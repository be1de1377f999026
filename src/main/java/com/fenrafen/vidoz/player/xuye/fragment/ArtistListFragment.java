/*
 * Lists every artist and opens a detail screen for the one tapped. BaseListFragment drives the
 * loading: initViews builds the adapter over the artists list, fetchData fills that list off the
 * main thread, and showResults switches between the list and the empty text. The options button
 * records selectedPosition and opens SongActionDialog. The dialog's shuffle, play-next and
 * add-to-queue choices then call loadItems to fetch that artist's songs, followed by playAll or
 * the queue calls. Rename, album-art change and delete do nothing on this screen.
 */
package com.fenrafen.vidoz.player.xuye.fragment;

import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.activity.MainActivity;
import com.fenrafen.vidoz.player.xuye.adapter.ArtistAdapter;
import com.fenrafen.vidoz.player.xuye.model.Artist;
import com.fenrafen.vidoz.player.xuye.f.MediaLibrary;

import java.util.ArrayList;
import java.util.List;

public class ArtistListFragment extends BaseListFragment {

    private List<Artist> artists;
    private ArtistAdapter artistAdapter;
    private RecyclerView artistList;
    private TextView emptyText;
    private View loadingLayout;
    /**
     * Index into artists of the row whose options were last opened; loadItems and playAll read it
     * after the dialog answers.
     */
    private int selectedPosition;

    public static ArtistListFragment newInstance() {
        return new ArtistListFragment();
    }

    public ArtistListFragment() {
        artists = new ArrayList<>();
    }

    @Override
    protected void initViews(View view) {
        // Replaces the list made in the constructor, so the adapter and fetchData share this one
        // instance.
        artists = new ArrayList<>();
        artistAdapter = new ArtistAdapter(getActivity(), artists, this::openArtist);
        artistAdapter.setOptionsListener(this::showOptions);
        artistList = view.findViewById(R.id.recycler_view);
        artistList.setLayoutManager(new LinearLayoutManager(getActivity()));
        artistList.setAdapter(artistAdapter);
        emptyText = view.findViewById(R.id.text_no_item);
        loadingLayout = view.findViewById(R.id.loading_layout);
    }

    private void showOptions(int position) {
        selectedPosition = position;
        SongActionDialog.newInstance(this).show(requireActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void onRename() {
        // Do nothing
    }

    @Override
    public void onChangeAlbumArt() {
        // Do nothing
    }

    @Override
    public void onDelete() {
        // Do nothing
    }

    @Override
    protected void playAll() {
        // Passes the same type 4 that ArtistDetailFragment uses for an artist's songs, together
        // with the selected artist's id.
        MediaLibrary.playShuffled(getActivity(), items, artists.get(selectedPosition).getId(), 4);
    }

    @Override
    protected void loadItems() {
        items.clear();
        // Runs on ActionTask's background thread and narrows the query with a raw condition; for
        // example, artist id 7 gives "artist_id = 7".
        items.addAll(MediaLibrary.loadSongs(getActivity(), "artist_id = " + artists.get(selectedPosition).getId()));
    }

    @Override
    protected void showLoading() {
        emptyText.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        artistList.setVisibility(View.GONE);
    }

    @Override
    protected void fetchData() {
        // Called off the main thread by LoadTask and only appends, so the rows appear only after
        // showResults notifies the adapter.
        artists.addAll(MediaLibrary.loadArtists(getContext()));
    }

    @Override
    protected void showResults() {
        loadingLayout.setVisibility(View.GONE);
        if (artists.isEmpty()) {
            emptyText.setText(R.string.no_have_artist);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            artistList.setVisibility(View.VISIBLE);
            artistAdapter.notifyDataSetChanged();
        }
    }

    private void openArtist(int itemPosition) {
        Artist artist = artists.get(itemPosition);
        long id = artist.getId();
        String name = artist.getName();
        // Builds the subtitle as the count plus a label; for example, 12 songs gives "12 "
        // followed by the num_of_songs string.
        String detail = artist.getSongCount() + " " + getString(R.string.num_of_songs);
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager()
                .beginTransaction();
        transaction.replace(R.id.content_layout, ArtistDetailFragment.newInstance(id, name, detail));
        // Adding the transaction to the back stack lets Back return to this list.
        transaction.addToBackStack(null);
        transaction.commit();

        // The parity of the current millisecond decides, so showFullAd runs on about half of the
        // artist openings.
        if (System.currentTimeMillis() % 2 == 0) {
            ((MainActivity) requireActivity()).showFullAd();
        }
    }
}
