/*
 * Drives the now-playing panel. It shows the current song's album art, or fills an ad container
 * when no art loads, and spins a background view while playback runs. It also handles the volume,
 * equalizer, favorite, add-to-playlist, share and remove-ads buttons. Most actions read the
 * current song from the static PlaybackQueue queue and currentIndex after a bounds check.
 * Favorites live as one comma-terminated id string under "pref_list_favorites" in the preferences
 * loaded in onCreate. Views are bound in onViewCreated, and refreshAlbumArt uses them without null
 * checks, so it must not run earlier; after changes, MainActivity is asked to refresh its
 * favorites or playlists.
 */
package com.fenrafen.vidoz.player.xuye.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.activity.MainActivity;
import com.fenrafen.vidoz.player.xuye.f.DialogHelper;
import com.fenrafen.vidoz.player.xuye.f.Logger;
import com.fenrafen.vidoz.player.xuye.f.MediaLibrary;
import com.fenrafen.vidoz.player.xuye.f.PlaybackQueue;
import com.fenrafen.vidoz.player.xuye.f.PrefsUtils;
import com.fenrafen.vidoz.player.xuye.f.ToastUtils;
import com.fenrafen.vidoz.player.xuye.view.CircleImageView;

/**
 * Acts as the click listener for its own buttons and as the playlist picker's callback, so the
 * picker opened in onClick reports back to onPlaylistSelected or onAddToExistingPlaylist here.
 */
public class PlaybackFragment extends Fragment implements View.OnClickListener, PlaylistPickerDialog.PlaylistPickerListener {
    private CircleImageView songThumb;
    private View musicIcon;
    /**
     * Its visibility decides whether the music placeholder icon may reappear when no album art is
     * found.
     */
    private View removeAdsText;
    /**
     * Emptied whenever album art is shown, and set to null in onDestroyView.
     */
    private FrameLayout nativeAdContainer;
    /**
     * Loaded once in bindViews and started or cleared on songBackground by setSpinning.
     */
    private Animation rotateAnimation;
    private View songBackground;
    private ImageView likeButton;
    /**
     * Holds the favorites id string read and written by toggleFavorite and updateLikeIcon.
     */
    private SharedPreferences prefs;

    public static PlaybackFragment newInstance() {
        return new PlaybackFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are fetched before any view exists, so the favorite logic can use them as
        // soon as the view is bound.
        prefs = PrefsUtils.getPreferences(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playback, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    private void bindViews(View view) {
        nativeAdContainer = view.findViewById(R.id.native_ad_holder);
        removeAdsText = view.findViewById(R.id.text_remove_ads);
        // The text view shares onClick with btn_remove_ads; both ids fall into the same case.
        removeAdsText.setOnClickListener(this);

        songThumb = view.findViewById(R.id.song_thumb);
        rotateAnimation= AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
        songBackground = view.findViewById(R.id.song_background);
        musicIcon = view.findViewById(R.id.ic_music);

        likeButton = view.findViewById(R.id.btn_like);
        likeButton.setOnClickListener(this);
        view.findViewById(R.id.btn_equalizer).setOnClickListener(this);
        view.findViewById(R.id.btn_volume).setOnClickListener(this);
        view.findViewById(R.id.btn_add_to_playlist).setOnClickListener(this);
        view.findViewById(R.id.btn_share).setOnClickListener(this);
        view.findViewById(R.id.btn_remove_ads).setOnClickListener(this);

        // Runs last, because it touches songThumb, musicIcon, removeAdsText and nativeAdContainer,
        // which must all be bound first.
        refreshAlbumArt();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs the spin with the shared playing flag each time the fragment resumes.
        setSpinning(PlaybackQueue.isPlaying);
    }

    /**
     *  Show current song thumbnail, or a native ad when there is none
     */
    public void refreshAlbumArt() {
        // Needs 0 <= currentIndex < size. For an empty queue with index 0, 0 < 0 fails, so nothing
        // changes and the previous art stays.
        if (PlaybackQueue.currentIndex >= 0 && PlaybackQueue.queue.size() > 0
                && PlaybackQueue.currentIndex < PlaybackQueue.queue.size()) {
            long albumId = PlaybackQueue.queue.get(PlaybackQueue.currentIndex).getAlbumId();
            // The old cover is cleared first. loadImageSync then blocks the calling thread until
            // it returns a decoded bitmap or null.
            songThumb.setImageBitmap(null);
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(MediaLibrary.albumArtUri(albumId).toString());
            if (bitmap != null) {
                musicIcon.setVisibility(View.INVISIBLE);
                songThumb.setVisibility(View.VISIBLE);
                songThumb.setImageBitmap(bitmap);

                // When art is shown, any views in the ad container are removed and the remove-ads
                // text is hidden.
                nativeAdContainer.removeAllViews();
                removeAdsText.setVisibility(View.GONE);
            } else {
                // The placeholder icon returns only if the remove-ads text is not showing, because
                // loadNativeAd's no-argument callback hides the icon when it shows that text.
                if (removeAdsText.getVisibility() != View.VISIBLE) {
                    musicIcon.setVisibility(View.VISIBLE);
                }
                songThumb.setVisibility(View.GONE);
                loadNativeAd();
            }
        }
    }

    public void showThumbnail(Bitmap thumbnail, String songTitle) {
        // Same branching as refreshAlbumArt, but for a bitmap supplied by the caller. Any
        // exception is printed and swallowed, so a call before the views are bound changes
        // nothing.
        try {
            songThumb.setImageBitmap(null);
            if (thumbnail != null) {
                musicIcon.setVisibility(View.INVISIBLE);
                songThumb.setVisibility(View.VISIBLE);
                songThumb.setImageBitmap(thumbnail);

                nativeAdContainer.removeAllViews();
                removeAdsText.setVisibility(View.GONE);
            } else {
                if (removeAdsText.getVisibility() != View.VISIBLE) {
                    musicIcon.setVisibility(View.VISIBLE);
                }
                songThumb.setVisibility(View.GONE);
                loadNativeAd();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadNativeAd() {
        // Chains the container, the native layout and the string resource id into one object.
        // requireContext throws IllegalStateException if the fragment is not attached.
        com.bsoft.core.d ad = new com.bsoft.core.d.a(requireContext()).a(nativeAdContainer)
                .a(R.layout.layout_ad_native)
                .a(getString(R.string.native_ad_id))
                .a();
        // The no-argument callback shows the remove-ads text and hides the placeholder icon; the
        // int callback shows the icon again.
        ad.a(new com.bsoft.core.d.b() {
            @Override
            public void a() {
                removeAdsText.setVisibility(View.VISIBLE);
                musicIcon.setVisibility(View.GONE);
            }

            @Override
            public void a(int i) {
                musicIcon.setVisibility(View.VISIBLE);
            }
        });
        ad.a();
    }

    /**
     *  Animation for UI spinning
     *
     * @param isPlaying true starts the rotation, false stops it
     */
    public void setSpinning(boolean isPlaying) {
        // songBackground is null until bindViews runs, so callers may invoke this early without
        // effect. startAnimation restarts the rotation from its beginning.
        if (songBackground != null) {
            if (isPlaying) {
                songBackground.startAnimation(rotateAnimation);
            } else {
                songBackground.clearAnimation();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_volume: {
                showVolumeDialog();
                // The full-screen ad appears only when the current millisecond count is even,
                // which is roughly every other click.
                if (System.currentTimeMillis() % 2 == 0) {
                    ((MainActivity) requireActivity()).showFullAd();
                }
                break;
            }
            case R.id.btn_equalizer: {
                openEqualizer();
                break;
            }
            case R.id.btn_like: {
                toggleFavorite();
                break;
            }
            case R.id.btn_add_to_playlist: {
                if (PlaybackQueue.currentIndex >= 0 && PlaybackQueue.queue.size() > 0
                        && PlaybackQueue.currentIndex < PlaybackQueue.queue.size()) {
                    // The picker gets the song id and this fragment as its listener.
                    long songId = PlaybackQueue.queue.get(PlaybackQueue.currentIndex).getId();
                    PlaylistPickerDialog dialog = PlaylistPickerDialog.newInstance(songId, this);
                    dialog.show(requireActivity().getSupportFragmentManager(), null);
                }
                break;
            }
            case R.id.btn_share: {
                if (PlaybackQueue.currentIndex >= 0 && PlaybackQueue.queue.size() > 0
                        && PlaybackQueue.currentIndex < PlaybackQueue.queue.size()) {
                    String songPath = PlaybackQueue.queue.get(PlaybackQueue.currentIndex).getPath();
                    PrefsUtils.shareFile(getActivity(), songPath);
                }
                break;
            }
            // Both remove-ads views make the same call, passing the activity and a package-name
            // string.
            case R.id.btn_remove_ads:
            case R.id.text_remove_ads: {
                com.bsoft.core.g.b(requireActivity(), "com.fenrafen.vidoz.player.xuye.pro");
                break;
            }
        }
    }

    private void showVolumeDialog() {
        //Get maximum stream volume
        AudioManager audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
        // The seek bar works in stream volume steps: its max is the stream's maximum index and it
        // starts at the current index.
        final int maxValue = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        final View volumeView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_change_volume, null);
        SeekBar seekBarVolume = volumeView.findViewById(R.id.seek_bar_volume);
        seekBarVolume.setMax(maxValue);
        seekBarVolume.setProgress(currentVolume);

        seekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Remembers the last index applied, so each change adjusts the system volume only by
            // the difference.
            int lastProgress = currentVolume;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: lastProgress 5 and progress 8 give three ADJUST_RAISE calls; moving
                // back to 6 gives two ADJUST_LOWER calls. Equal values take the else branch and
                // loop zero times.
                if (progress > lastProgress) { // adjust up
                    for (int i = 0; i < (progress - lastProgress); i++) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                } else { // adjust down
                    for (int i = 0; i < (lastProgress - progress); i++) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                }
                // Updated after adjusting, so the next delta is measured from the level just set.
                lastProgress = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // The buttons only move the seek bar. setProgress fires onProgressChanged, which does the
        // actual volume change.
        volumeView.findViewById(R.id.btn_volume_up).setOnClickListener(v -> stepVolumeUp(seekBarVolume, maxValue, v));
        volumeView.findViewById(R.id.btn_volume_down).setOnClickListener(v -> stepVolumeDown(seekBarVolume, v));

        AlertDialog volumeDialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setView(volumeView)
                .create();

        // getWindow can be null; when it is not, the animation style is set on its attributes
        // before show().
        if (volumeDialog.getWindow() != null) {
            WindowManager.LayoutParams wlp = volumeDialog.getWindow().getAttributes();
            wlp.windowAnimations = R.style.DialogAnimation;
        }
        volumeDialog.show();
    }

    private static void stepVolumeUp(SeekBar seekBar, int maxVolume, View v) {
        int value = seekBar.getProgress();
        // The bar is clamped at the top: with max 15 and progress 15, the click does nothing.
        if (value < maxVolume) {
            seekBar.setProgress(++value);
        }
    }

    private static void stepVolumeDown(SeekBar seekBar, View v) {
        int value = seekBar.getProgress();
        // The bar stops at 0, so the volume is never lowered past the stream minimum.
        if (value > 0) {
            seekBar.setProgress(--value);
        }
    }

    /**
     *  Show default equalizer for songs
     */
    private void openEqualizer() {
        // startActivityForResult throws ActivityNotFoundException when no installed app handles
        // the audio effect panel intent; the catch below handles that case.
        try {
            Intent effects = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            //Pass expected audio session to the effects intent and expect an equalizing result
            effects.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, ((MainActivity) requireActivity()).getAudioSessionId()); 
            startActivityForResult(effects, 666);
        } catch (ActivityNotFoundException e){
            Logger.logError(e.toString());
            // Fallback: if the in-app equalizer flag is set, the MainActivity panel is collapsed
            // (only when the host really is MainActivity); otherwise a toast reports no support.
            if (PlaybackQueue.useInAppEqualizer) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).collapsePanel();
                }
            } else {
                ToastUtils.showToast(getActivity(), R.string.msg_not_support_default_equalizer, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     *  Add/remove current playing song to favorites
     */
    private void toggleFavorite() {
        // Guards currentIndex to [0, size), which also rejects an empty queue.
        if (PlaybackQueue.queue.size() > PlaybackQueue.currentIndex && PlaybackQueue.currentIndex >= 0) {
            // Each id is stored with a trailing comma, so a list looks like "12,34,".
            String currSong = String.valueOf(PlaybackQueue.queue.get(PlaybackQueue.currentIndex).getId()) + ",";
            boolean isAdd = true;
            String currFavorites = prefs.getString("pref_list_favorites", "");
            if (!"".equals(currFavorites)) {
                //A leading comma keeps one id from matching the end of another
                String padded = "," + currFavorites;
                // Example: with favorites "12,34," and song 34, padded is ",12,34,", which
                // contains ",34,". The replace gives ",12,", and substring(1) drops the added
                // comma, leaving "12,". Song 4 against "14," does not match, since ",14," has no
                // ",4,".
                if (padded.contains("," + currSong)) { //existed
                    currFavorites = padded.replace("," + currSong, ",").substring(1);
                    isAdd = false;
                } else {
                    // Appends the id, for example "12," plus song 56 gives "12,56,".
                    currFavorites += currSong;
                }
            } else { //first time
                currFavorites = currSong;
            }
            // The icon shows the new state before the string is saved.
            if (isAdd) {
                likeButton.setImageResource(R.drawable.ic_btn_like_enable);
            } else {
                likeButton.setImageResource(R.drawable.ic_btn_like);
            }
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so MainActivity's refresh below sees the new list.
            prefs.edit().putString("pref_list_favorites", currFavorites).apply();

            ((MainActivity) requireActivity()).refreshFavorites();
        }
    }

    /**
     * Change like/unlike icon
     */
    public void updateLikeIcon() {
        // The upper bound check also covers an empty queue, so no separate size test is needed.
        if (PlaybackQueue.currentIndex >= 0 && PlaybackQueue.currentIndex < PlaybackQueue.queue.size()) {
            long songId = PlaybackQueue.queue.get(PlaybackQueue.currentIndex).getId();
            String songIdInStr = String.valueOf(songId) + ",";
            String currFavorites = prefs.getString("pref_list_favorites", "");
            //Update like button icon
            if (likeButton != null) {
                // Uses the same leading-comma match as toggleFavorite, so an id only matches a
                // whole entry.
                if (("," + currFavorites).contains("," + songIdInStr)) {
                    likeButton.setImageResource(R.drawable.ic_btn_like_enable);
                } else {
                    likeButton.setImageResource(R.drawable.ic_btn_like);
                }
            }
        } else {
            // With no valid current song, the icon falls back to the unliked state.
            if (likeButton != null) {
                likeButton.setImageResource(R.drawable.ic_btn_like);
            }
        }
    }

    ///
    /// Handle creation/overwrite playlist process
    ///
    @Override
    public void onAddToExistingPlaylist(long playListId, String playListName, long songId) {
        String msg = getString(R.string.msg_overwrite);
        String title = getString(R.string.playlist_exist);

        // Overwriting runs only after the user confirms. The lambda captures the playlist id, name
        // and song id for that moment.
        DialogHelper.showConfirmDialog(getActivity(), title, msg, () -> overwritePlaylist(playListId, playListName, songId));
    }

    /**
     *  Overwrite exist playlist by adding new song
     *  @param playListId playlist id
     *  @param playListName playlist name
     *  @param songId  song to be added
     */
    private void overwritePlaylist(final long playListId, String playListName, long songId) {
        //Empty playlist by deleting all songs from it
        MediaLibrary.clearPlaylist(getActivity(), playListId);
        //Then add the song to this playlist
        MediaLibrary.addToPlaylist(getActivity(), playListName, songId);
        //Refresh playlist UI
        ((MainActivity) requireActivity()).refreshPlaylists();
    }

    @Override
    public void onPlaylistSelected(String playListName, long songId) {
        // The ad is considered only when addToPlaylist returns true, and then only on an even
        // millisecond. The playlist refresh below runs either way.
        if (MediaLibrary.addToPlaylist(getActivity(), playListName, songId)) {
            if (System.currentTimeMillis() % 2 == 0) {
                ((MainActivity) requireActivity()).showFullAd();
            }
        }
        //Refresh playlist fragment UI
        ((MainActivity) requireActivity()).refreshPlaylists();
    }

    @Override
    public void onDestroyView() {
        // Drops the reference to a container that belongs to the view being destroyed.
        nativeAdContainer = null;
        super.onDestroyView();
    }
}
