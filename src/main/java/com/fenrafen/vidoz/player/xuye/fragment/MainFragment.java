/*
 * Hosts the main music screen: a toolbar, a six-page tab pager of song, album, artist, playlist,
 * favorites and history lists, and a banner ad. onViewCreated wires the toolbar, tabs and banner,
 * and the pager field it sets is read by the current-page lookups, so those methods work only
 * after the view exists. Each public refresh method finds a page by the tag FragmentPagerAdapter
 * gives it in the child fragment manager. It forwards the call only if the page has the expected
 * type and otherwise does nothing. The host activity, when it is a MainActivity, unlocks its
 * drawer while this fragment is started and locks it closed when it stops.
 */
package com.fenrafen.vidoz.player.xuye.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.activity.MainActivity;
import com.fenrafen.vidoz.player.xuye.model.Song;

public class MainFragment extends Fragment {
    /**
     * Stays null when the host activity is not a MainActivity; every use checks for that, so the
     * drawer calls then do nothing.
     */
    private MainActivity activity = null;
    /**
     * Assigned only in setupTabs, so methods that read the current item must not run before
     * onViewCreated.
     */
    private ViewPager pager;

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() instanceof MainActivity) {
            this.activity = (MainActivity) getActivity();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupToolbar(view);
        setupTabs(view);
        setupBannerAd(view);
    }

    private void setupBannerAd(View rootView) {
        FrameLayout flBannerAd = rootView.findViewById(R.id.fl_banner_ad);
        // Loads a standard-size banner into the fl_banner_ad frame, with the ad unit id taken from
        // string resources.
        com.bsoft.core.BannerAdBuilder.create(requireContext(), flBannerAd)
                .setAdSize(com.google.android.gms.ads.AdSize.BANNER)
                .setAdUnitId(getString(R.string.banner_ad_id))
                .load();
    }

    private void setupToolbar(View rootView) {
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_music);
        toolbar.setNavigationIcon(R.drawable.ic_nav);
        // The navigation icon opens the drawer through the host activity.
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(this::onMenuItemClick);
    }

    private void onNavigationClick(View view) {
        if (activity != null) {
            activity.openDrawer();
        }
    }

    /**
     * The search item is consumed here. Any other id, such as sorting or clearing the history, is
     * passed on to the current page when it is a song list.
     */
    private boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            showFragment(SearchFragment.newInstance());
            return true;
        }
        // FragmentPagerAdapter tags each page it creates as android:switcher:<pager id>:<item id>,
        // and the item id defaults to the position, so this finds the page on screen; on album,
        // artist or playlist pages the type check fails and false leaves the item unhandled.
        Fragment page = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + pager.getCurrentItem());
        return page instanceof SongsFragment && ((SongsFragment) page).onMenuItemClick(item);
    }

    private void showFragment(Fragment fragment) {
        // Uses the activity's fragment manager, not the child one, so the new fragment replaces
        // this whole screen in content_layout; the back-stack entry lets Back return to the main
        // screen.
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_layout, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void setupTabs(View rootView) {
        final TabLayout tabs = rootView.findViewById(R.id.tab_layout);
        pager = rootView.findViewById(R.id.view_pager);
        // The child fragment manager is used because the pages are nested in this fragment, and
        // every tag lookup below searches that same manager.
        MainPagerAdapter pagerAdapter = new MainPagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);

        // Tab labels come from the adapter's getPageTitle.
        tabs.setupWithViewPager(pager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        if (activity != null) {
            // The drawer can be opened only while this screen is started; replacing it, as
            // showFragment does, stops it and onStop locks the drawer shut.
            activity.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    @Override
    public void onStop() {
        if (activity != null) {
            activity.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void removeSongInCurrentPage(Song song) {
        FragmentManager fm = getChildFragmentManager();
        // Does nothing unless the visible page is a song list.
        Fragment fragment = fm.findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + pager.getCurrentItem());
        if (fragment instanceof SongsFragment) {
            ((SongsFragment) fragment).removeSong(song);
        }
    }

    public void notifyCurrentPageSongChanged() {
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + pager.getCurrentItem());
        if (fragment instanceof SongsFragment) {
            ((SongsFragment) fragment).refreshPlayingSong();
        }
    }

    public void refreshCurrentPage() {
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + pager.getCurrentItem());
        if (fragment instanceof SongsFragment) {
            ((SongsFragment) fragment).highlightPlayingSong();
        }
    }

    public void updateSongInCurrentPage(Song song, boolean removed) {
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + pager.getCurrentItem());
        if (fragment instanceof SongsFragment) {
            // The removed flag chooses between dropping the song from the list and updating its
            // entry in place.
            if (removed) {
                ((SongsFragment) fragment).removeSong(song);
            } else {
                ((SongsFragment) fragment).updateSong(song);
            }
        }
    }

    public void refreshFavorites() {
        FragmentManager fm = getChildFragmentManager();
        // Looks up the favorites page by its fixed position, whatever page is shown; if the
        // adapter has not created that page yet, the lookup returns null and nothing reloads.
        Fragment fragment = fm.findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + MainPagerAdapter.TAB_FAVORITES);
        if (fragment instanceof SongsFragment) {
            ((SongsFragment) fragment).loadSongs();
        }
    }

    public void refreshPlaylists() {
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + MainPagerAdapter.TAB_PLAYLISTS);
        if (fragment instanceof PlaylistFragment) {
            ((PlaylistFragment) fragment).reload();
        }
    }

    /**
     * Maps each of the six positions to a new page fragment and its title; the TAB_ constants are
     * the positions, and the refresh methods build their tags from them.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {
        static final int TAB_ALL_MUSICS = 0;
        static final int TAB_ALBUMS = 1;
        static final int TAB_ARTISTS = 2;
        static final int TAB_PLAYLISTS = 3;
        static final int TAB_FAVORITES = 4;
        static final int TAB_HISTORY = 5;

        static final int TAB_COUNT = 6;

        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case TAB_ALL_MUSICS:
                    return SongsFragment.newInstance(7, getString(R.string.title_all_musics), -1);
                case TAB_ALBUMS:
                    return AlbumListFragment.newInstance();
                case TAB_ARTISTS:
                    return ArtistListFragment.newInstance();
                case TAB_PLAYLISTS:
                    return PlaylistFragment.newInstance();
                // The favorites and playlists positions must yield SongsFragment and
                // PlaylistFragment. refreshFavorites and refreshPlaylists check for exactly those
                // types.
                case TAB_FAVORITES:
                    return SongsFragment.newInstance(1,
                            getString(R.string.title_all_favorites), -3);
                case TAB_HISTORY:
                    return SongsFragment.newInstance(2,
                            getString(R.string.title_all_history), -2);
                default:
                    // Not reached through the pager, since getCount limits positions to 0 through
                    // 5.
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case TAB_ALL_MUSICS:
                    return getString(R.string.title_all_musics);
                // Case order does not matter here; each title follows its constant, so albums
                // still show at position 1 and artists at 2.
                case TAB_ARTISTS:
                    return getString(R.string.artists);
                case TAB_ALBUMS:
                    return getString(R.string.albums);
                case TAB_PLAYLISTS:
                    return getString(R.string.playlists);
                case TAB_FAVORITES:
                    return getString(R.string.title_all_favorites);
                case TAB_HISTORY:
                    return getString(R.string.history);
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }
    }
}
