/*
 * Hosts the main video screen: a toolbar with search, a three-page tab pager for all videos,
 * folders and history, a banner ad and a floating play-last button. The page fragments are looked
 * up in the child fragment manager by their pager tag, which is how search text, folder refreshes
 * and cross-page reloads reach them. The play-last button reads the saved path, title and time and
 * the play_last_video flag from shared preferences. onResume clears that flag when the saved file
 * no longer exists. Page changes swap the search item for the gift item on every tab except the
 * video tab.
 */
package com.fenrafen.vidoz.player.xuye.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.activity.MainActivity;
import com.fenrafen.vidoz.player.xuye.exoplayer.VPlayerActivity;
import com.fenrafen.vidoz.player.xuye.playback.PlaybackCommands;
import com.fenrafen.vidoz.player.xuye.f.PlaybackQueue;
import com.fenrafen.vidoz.player.xuye.f.PrefsUtils;

import java.io.File;

public class VideoTabsFragment extends Fragment {

    /**
     * Page positions used by the pager adapter and by getPageFragment; TAB_EXTRA has no page,
     * because getCount returns 3.
     */
    public static final int TAB_VIDEO = 0;
    public static final int TAB_FOLDERS = 1;
    public static final int TAB_HISTORY = 2;
    public static final int TAB_EXTRA = 3;

    private SearchView searchView;
    private MenuItem searchMenuItem;
    private MenuItem giftMenuItem;
    /**
     * Set only when the host is MainActivity and null otherwise, and every use checks for null.
     */
    private MainActivity activity = null;
    private FloatingActionButton playLastButton;
    private SharedPreferences prefs;

    public static VideoTabsFragment newInstance() {
        return new VideoTabsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Under any other host, the drawer and full-screen ad calls are skipped.
        if (getActivity() instanceof MainActivity) {
            activity = (MainActivity) getActivity();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host's drawer is unlocked each time this screen's view is created.
        if (activity != null) {
            activity.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        // prefs must be set before setupViews and before onResume, since the play-last handlers
        // read it.
        prefs = PrefsUtils.getPreferences(requireContext());
        setupToolbar(view);
        setupViews(view);
    }

    private void setupViews(View view) {
        FrameLayout adContainer = view.findViewById(R.id.admob_banner);
        com.bsoft.core.BannerAdBuilder.create(requireContext(), adContainer)
            .setAdSize(com.google.android.gms.ads.AdSize.BANNER)
            .setAdUnitId(getString(R.string.banner_ad_id))
            .load();

        playLastButton = view.findViewById(R.id.btn_play_last_video);
        playLastButton.setOnClickListener(this::onPlayLastClick);

        VideoPagerAdapter adapter = new VideoPagerAdapter(getChildFragmentManager());
        ViewPager viewPager = view.findViewById(R.id.view_pager);
        // A limit of 2 with three pages keeps every page alive once created, so getPageFragment
        // can reach the video and history pages from any tab.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Each page change resets the menu and tries to show play-last; setPlayLastVisible
                // does nothing while play_last_video is off.
                updateMenuForPage(position);
                setPlayLastVisible(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void onPlayLastClick(View view) {
        // Without a saved path the click does nothing; otherwise background playback is paused and
        // the player opens at the saved time, which defaults to 0 if none was stored.
        String lastPath = prefs.getString("last_video_path", null);
        if (lastPath != null) {
            if (!PlaybackQueue.playbackStopped) {
                PlaybackCommands.pause(getContext());
            }

            Intent intent = new Intent(getActivity(), VPlayerActivity.class);
            intent.putExtra("video_name", prefs.getString("last_video_title", ""));
            intent.putExtra("video_path", lastPath);
            intent.putExtra("last_video_time", prefs.getLong("last_video_time", 0));
            requireActivity().startActivity(intent);
        }
    }

    public void setPlayLastVisible(boolean visible) {
        // Acts only while play_last_video is true, and calls show or hide only when the button's
        // shown state differs.
        boolean isEnabled = prefs.getBoolean("play_last_video", false);
        if (!isEnabled) return;

        if (visible) {
            if (!playLastButton.isShown()) {
                playLastButton.show();
            }
        } else {
            if (playLastButton.isShown()) {
                playLastButton.hide();
            }
        }
    }

    /**
     * Unlike setPlayLastVisible, this hides the button regardless of the play_last_video flag.
     */
    public void hidePlayLast() {
        if (playLastButton.isShown()) {
            playLastButton.hide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean isEnabled = prefs.getBoolean("play_last_video", false);

        if (isEnabled) {
            String path = prefs.getString("last_video_path", null);
            // The saved path is checked on disk on each resume; a missing file hides the button
            // and turns play_last_video off, so later page changes do not show it again.
            if (path != null && new File(path).exists()) {
                playLastButton.show();
            } else {
                playLastButton.hide();
                prefs.edit().putBoolean("play_last_video", false).apply();
            }
        } else {
            playLastButton.hide();
        }

        searchView.clearFocus();
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_video);
        toolbar.setNavigationIcon(R.drawable.ic_nav);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        toolbar.inflateMenu(R.menu.menu_video);
        toolbar.setOnMenuItemClickListener(this::onMenuItemClick);

        MenuItem searchItem = toolbar.getMenu().findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchVideos(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchVideos(newText);
                return true;
            }
        });

        // Gift starts hidden because the pager opens on TAB_VIDEO, where search is shown;
        // updateMenuForPage swaps the two afterwards.
        giftMenuItem = toolbar.getMenu().findItem(R.id.action_gift);
        searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);
        giftMenuItem.setVisible(false);
    }

    private void onNavigationClick(View view) {
        searchView.clearFocus();
        if (activity != null) {
            activity.openDrawer();
        }
    }

    private boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_gift) {
            com.bsoft.core.g.a(requireActivity().getSupportFragmentManager());
            if (activity != null) {
                activity.showFullAd();
            }
        }
        // Returns false for every item, including after the gift item has been handled.
        return false;
    }

    private void searchVideos(String query) {
        // Search text goes only to the video tab's page and is dropped if that page does not exist
        // yet or is not a VideoListFragment.
        Fragment fragment = getPageFragment(TAB_VIDEO);
        if (fragment instanceof VideoListFragment) {
            ((VideoListFragment) fragment).updateList(query);
        }
    }

    private void updateMenuForPage(int position) {
        if (position == TAB_VIDEO) {
            searchMenuItem.setVisible(true);
            giftMenuItem.setVisible(false);
        } else {
            // Leaving the video tab collapses any open search before its menu item is hidden.
            collapseSearch();
            searchMenuItem.setVisible(false);
            giftMenuItem.setVisible(true);
        }
    }

    public Fragment getPageFragment(int position) {
        // FragmentPagerAdapter tags its pages as "android:switcher:<pager id>:<position>"
        return getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
    }

    public void refreshFolders() {
        Fragment fragment = getPageFragment(TAB_FOLDERS);
        // Reloads the folders page when it exists and does nothing otherwise.
        if (fragment instanceof FolderVideoFragment) {
            ((FolderVideoFragment) fragment).loadFolders();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private class VideoPagerAdapter extends FragmentPagerAdapter {

        VideoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 2 build pages; TAB_EXTRA and any other position return null, but
            // FragmentPagerAdapter never asks for them while getCount is 3.
            switch (position) {
                case TAB_VIDEO:
                    return VideoListFragment.newInstance(TAB_VIDEO);
                case TAB_FOLDERS:
                    return new FolderVideoFragment();
                case TAB_HISTORY:
                    return VideoListFragment.newInstance(TAB_HISTORY);
                case TAB_EXTRA:
                default:
                    return null;
            }
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case TAB_VIDEO:
                    return getString(R.string.nav_video);
                case TAB_FOLDERS:
                    return getString(R.string.folders);
                case TAB_HISTORY:
                    return getString(R.string.history);
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    public void clearSearchFocus() {
        if (!searchView.isIconified()) {
            searchView.clearFocus();
        }
    }

    /**
     * Returns true only when an expanded search was collapsed, and false if it was already
     * iconified.
     */
    public boolean collapseSearch() {
        if (searchView.isIconified()) {
            return false;
        }
        searchView.onActionViewCollapsed();
        return true;
    }

    public void refreshOtherPage(int currentPage) {
        Fragment fragment;
        // From the video tab the history page is reloaded; from any other tab the video page is
        // reloaded, and a page that does not exist yet is skipped.
        if (currentPage == TAB_VIDEO) {
            fragment = getPageFragment(TAB_HISTORY);
        } else {
            fragment = getPageFragment(TAB_VIDEO);
        }

        if (fragment instanceof VideoListFragment) {
            ((VideoListFragment) fragment).loadVideos();
        }
    }
}
