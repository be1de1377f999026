/*
 * Builds a detail screen with a toolbar, a summary text, a shuffle button and a banner ad, and
 * hosts the song list as a child fragment. Subclasses inflate fragment_detail through
 * onCreateView, call setupView to wire the views, then call showSongList to install the list.
 * Outside callers reach the list only through the public helpers, which forward to it. Until
 * showSongList's transaction has run, the lookup finds nothing and those calls do nothing.
 */
package com.fenrafen.vidoz.player.xuye.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.model.Song;

/**
 * Shared shell for detail screens. The song list is a SongsFragment child in layout_list_song,
 * held by the child fragment manager, and every helper below looks it up there.
 */
public class BaseDetailFragment extends Fragment {

    /**
     * Assigned only in setupView, so setSongCount needs setupView to have run first or it
     * dereferences null.
     */
    protected TextView detailText;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail, container, false);
    }

    protected void setupView(View view, String title, String detail){
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // Back pops the activity's back stack rather than the child manager's, so it leaves the
        // whole detail screen.
        toolbar.setNavigationOnClickListener(v -> onBackClicked(v));
        toolbar.inflateMenu(R.menu.menu_detail);
        toolbar.setOnMenuItemClickListener(item -> onMenuItemSelected(item));

        detailText = view.findViewById(R.id.text_detail);
        detailText.setText(detail);
        view.findViewById(R.id.btn_shuffle).setOnClickListener(v -> onShuffleClicked(v));
        loadBannerAd(view);
    }

    private void onBackClicked(View view) {
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    private boolean onMenuItemSelected(MenuItem item) {
        // Only the search item is handled; returning false for any other id tells the toolbar the
        // click was not consumed.
        if (item.getItemId() == R.id.action_search) {
            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_layout, SearchFragment.newInstance());
            // Adding to the back stack lets onBackClicked's popBackStack return from search to
            // this screen.
            transaction.addToBackStack(null);
            transaction.commit();
            return true;
        }
        return false;
    }

    private void onShuffleClicked(View view) {
        // Does nothing if the list child is not installed yet or is some other fragment.
        final Fragment fragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        if (fragment instanceof SongsFragment) {
            ((SongsFragment) fragment).playAllShuffled();
        }
    }

    private void loadBannerAd(View view) {
        FrameLayout adContainer = view.findViewById(R.id.admob_banner);
        com.bsoft.core.BannerAdBuilder.create(requireContext(), adContainer)
                .setAdSize(com.google.android.gms.ads.AdSize.BANNER)
                .setAdUnitId(getString(R.string.banner_ad_id))
                .load();
    }
    protected void showSongList(SongsFragment fragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // The replace is not added to the back stack, so back leaves the detail screen instead of
        // removing the list. commit runs later rather than at once, so a lookup straight after may
        // not find the new fragment yet.
        transaction.replace(R.id.layout_list_song, fragment);
        transaction.commit();
    }
    public void reloadSongs() {
        final Fragment fragment = getChildFragmentManager()
                .findFragmentById(R.id.layout_list_song);
        if (fragment instanceof SongsFragment) {
            ((SongsFragment) fragment).loadSongs();
        }
    }

    public void handleSongMessage(Message msg) {
        final Fragment fragment = getChildFragmentManager()
                .findFragmentById(R.id.layout_list_song);
        if (fragment instanceof SongsFragment) {
            // obj must be a Song or null. A Song is removed from the list, null means only the
            // playing marker needs refreshing, and any other type fails the cast.
            if (msg.obj != null) {
                ((SongsFragment) fragment).removeSong((Song) msg.obj);
            } else {
                ((SongsFragment) fragment).refreshPlayingSong();
            }
        }
    }

    public void updateSong(Song song, boolean remove) {
        final Fragment fragment = getChildFragmentManager()
                .findFragmentById(R.id.layout_list_song);
        if (fragment instanceof SongsFragment) {
            // remove chooses between dropping the song from the list and updating its row in
            // place.
            if (remove) {
                ((SongsFragment) fragment).removeSong(song);
            } else {
                ((SongsFragment) fragment).updateSong(song);
            }
        }
    }

    public void refreshSongList() {
        final Fragment fragment = getChildFragmentManager()
                .findFragmentById(R.id.layout_list_song);
        if (fragment instanceof SongsFragment) {
            ((SongsFragment) fragment).highlightPlayingSong();
        }
    }
    @SuppressLint("SetTextI18n")
    public void setSongCount(int count){
        // For a count of 12 this shows "12 " followed by the num_of_songs string; the lint
        // suppression covers building the text by concatenation.
        detailText.setText(count + " "+getString(R.string.num_of_songs));
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
