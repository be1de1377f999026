/*
 * Shows one folder's songs under a toolbar with back, search and shuffle actions, plus a banner ad
 * below. newInstance packs the id, title and path into the arguments, and onViewCreated reads them
 * back, wires the toolbar and the shuffle button, and commits a SongsFragment of folder type into
 * the child container. The shuffle button later finds that same child by its container id and asks
 * it to play its list shuffled. Search and back act on the activity's fragment manager, not on the
 * child one.
 */
package com.fenrafen.vidoz.player.xuye.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.fenrafen.vidoz.player.xuye.R;

/**
 * Folder song list. Its fields come from the arguments, so they survive recreation by the
 * framework.
 */
public class FolderSongsFragment extends Fragment {
    /**
     * Filled from the arguments in onViewCreated and passed to the child list, so the keys read
     * there must match those written in newInstance.
     */
    private long songListId;
    private String path;
    private String title;

    /**
     * Title and path are stored exactly as given, null included, and read back unchanged in
     * onViewCreated.
     */
    public static FolderSongsFragment newInstance(long songListId, String title, String path){
        FolderSongsFragment fragment = new FolderSongsFragment();
        Bundle args = new Bundle();
        args.putLong("song_id", songListId);
        args.putString("path", path);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail, container, false);
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments() is non-null whenever the fragment was built through newInstance, since
        // that is where setArguments is called.
        songListId = getArguments().getLong("song_id");
        path = getArguments().getString("path");
        title = getArguments().getString("title");
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> onBackClicked(v));
        toolbar.inflateMenu(R.menu.menu_detail);
        toolbar.setOnMenuItemClickListener(item -> onMenuItemSelected(item));
        view.findViewById(R.id.btn_shuffle).setOnClickListener(v -> onShuffleClicked(v));
        // The child goes into this fragment's child manager, as in BaseDetailFragment, so it lives
        // and is restored with this view. onShuffleClicked looks it up in the same manager.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // 8 is the folder list type.
        transaction.replace(R.id.layout_list_song, SongsFragment.newInstanceWithFolder(8, title, songListId, path));
        transaction.commit();
        loadBannerAd(view);
    }
    private void onBackClicked(View view) {
        // Expects this fragment to have been added with addToBackStack.
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    private boolean onMenuItemSelected(MenuItem item) {
        // Search opens in the activity's content container and is pushed to the back stack, so
        // back returns to this screen.
        if (item.getItemId() == R.id.action_search) {
            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_layout, SearchFragment.newInstance());
            transaction.addToBackStack(null);
            transaction.commit();
            return true;
        }
        // Returning false leaves any other menu item unhandled by this listener.
        return false;
    }

    private void onShuffleClicked(View view) {
        // The lookup must use the same manager that onViewCreated committed the list into.
        FragmentManager fragmentManager = getChildFragmentManager();
        final Fragment fragment = fragmentManager.findFragmentById(R.id.layout_list_song);
        // instanceof is also false for a null result, such as when the list is not yet committed,
        // so the click then does nothing.
        if (fragment instanceof SongsFragment) {
            ((SongsFragment) fragment).playAllShuffled();
        }
    }

    private void loadBannerAd(View view) {
        AdView adView = view.findViewById(R.id.adView);
        // hide the banner when loading fails, show it once loaded
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
        // The ad view starts with the visibility set in the layout, and the listener changes it
        // only once the request ends.
        adView.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
    }
}
