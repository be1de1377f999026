/*
 * Settings screen that shows and edits two stored preferences, the app language under
 * "pref_language" and the song-history count under "pref_num_of_song_history", plus about,
 * feedback and upgrade entries. onCreate loads the SharedPreferences and the count entries before
 * any view exists. onViewCreated then registers this fragment as the click listener for the rows
 * and fills both summaries. Each choice dialog saves the selection with apply() as soon as an item
 * is tapped and updates the summary text, and the count dialog later reads its preselected item
 * back from that text.
 */
package com.fenrafen.vidoz.player.xuye.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.f.DialogHelper;
import com.fenrafen.vidoz.player.xuye.f.PrefsUtils;
import com.fenrafen.vidoz.player.xuye.f.ToastUtils;

import java.util.Locale;

public class SettingsFragment extends Fragment implements View.OnClickListener {
    private static final int REQUEST_CODE_SETTINGS = 1234;

    private SharedPreferences prefs;
    private TextView languageSummary;
    private TextView numOfSongSummary;
    private SwitchCompat lockScreenSwitch;
    /**
     * Entries from R.array.entries_num_of_songs; each must be numeric text, because a selection is
     * stored with Integer.parseInt, and each is compared with the summary text to choose the
     * preselected item.
     */
    private String[] numOfSongEntries;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded in onCreate so prefs and the entries exist before onViewCreated fills the
        // summaries and before any dialog opens.
        prefs = PrefsUtils.getPreferences(getActivity());
        numOfSongEntries = getResources().getStringArray(R.array.entries_num_of_songs);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolbar(view);
        initViews(view);
        // Both summary loaders must run after initViews, which looks up the TextViews they write
        // to.
        loadLanguageSummary();
        loadNumOfSongs();
        onViewReady(view);
    }

    private void initToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.menu_setting);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
    }

    private void onBackClicked(View view) {
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    private void initViews(View view) {
        languageSummary = view.findViewById(R.id.language_summary);
        numOfSongSummary = view.findViewById(R.id.num_of_song);

        view.findViewById(R.id.language).setOnClickListener(this);
        view.findViewById(R.id.num_of_song_history).setOnClickListener(this);
        view.findViewById(R.id.feedback).setOnClickListener(this);
        view.findViewById(R.id.about).setOnClickListener(this);
        view.findViewById(R.id.enable_lock_screen).setOnClickListener(this);
        // Pro package check: hide the upgrade entry, otherwise offer it and show a banner ad
        if (com.bsoft.core.g.a("com.fenrafen.vidoz.player.xuye.pro", requireContext())) {
            view.findViewById(R.id.buy_pro).setVisibility(View.GONE);
            view.findViewById(R.id.divider_buy_pro).setVisibility(View.GONE);
        } else {
            // Only this branch registers the buy_pro listener, so the hidden row never gets one.
            view.findViewById(R.id.buy_pro).setOnClickListener(this);

            FrameLayout banner = view.findViewById(R.id.admob_banner);
            // Loads a standard-size banner into the admob_banner frame, using the ad unit id from
            // string resources.
            com.bsoft.core.BannerAdBuilder.create(requireContext(), banner)
                    .setAdSize(com.google.android.gms.ads.AdSize.BANNER)
                    .setAdUnitId(getString(R.string.banner_ad_id))
                    .load();
        }
    }

    private void loadLanguageSummary() {
        try {
            // With no stored value, the device's default language code is used. getDisplayLanguage
            // names it in the current default locale, so "fr" shows as "French" under an English
            // locale. Any exception only prints a stack trace and leaves the summary as the layout
            // set it.
            String language = prefs.getString("pref_language", null);

            if (language == null) language = Locale.getDefault().getLanguage();

            Locale locale = new Locale(language);
            languageSummary.setText(locale.getDisplayLanguage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadNumOfSongs() {
        // Falls back to 50 when nothing has been stored, so the summary reads "50".
        int num = prefs.getInt("pref_num_of_song_history", 50);

        numOfSongSummary.setText(String.valueOf(num));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.about:
                try {
                    // The about text is msg_about, then ": ", then this package's versionName. If
                    // the package lookup throws NameNotFoundException, no dialog is shown.
                    String version = getString(R.string.msg_about) + ": " + requireActivity().getPackageManager()
                            .getPackageInfo(requireActivity().getPackageName(), 0).versionName;
                    DialogHelper.showConfirmDialog(getActivity(), getString(R.string.menu_about), version, null);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.buy_pro:
                PrefsUtils.openAppPage(requireContext(), "com.fenrafen.vidoz.player.xuye.pro");
                break;

            case R.id.language:
                showLanguageDialog();
                break;

            case R.id.feedback:
                PrefsUtils.sendFeedback(requireActivity(), getString(R.string.app_name), "feedback@mail.example");
                break;

            case R.id.num_of_song_history:
                showNumOfSongDialog();
                break;
        }
    }

    /**
     * Results for REQUEST_CODE_SETTINGS are consumed without action; every other request code is
     * forwarded to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_SETTINGS:
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * The preselected item is the entry equal, ignoring case, to the current summary text; if no
     * entry matches, item 0 is checked.
     */
    private void showNumOfSongDialog() {
        int checkedItem = 0;
        String currentValue = numOfSongSummary.getText().toString();
        for (int i = 0; i < numOfSongEntries.length; i++) {
            if (numOfSongEntries[i].equalsIgnoreCase(currentValue)) {
                checkedItem = i;
                break;
            }
        }
        final AlertDialog dialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setSingleChoiceItems(R.array.entries_num_of_songs, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A tap saves the choice immediately, with no OK step. An entry that is
                        // not a plain integer would make Integer.parseInt throw
                        // NumberFormatException.
                        numOfSongSummary.setText(numOfSongEntries[which]);
                        prefs.edit().putInt("pref_num_of_song_history",
                                Integer.parseInt(numOfSongEntries[which])).apply();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();
        if (dialog.getWindow() != null) {
            // The animation style is set after create() and before show(), while the window
            // already exists but has not been displayed.
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }


    private void showLanguageDialog() {
        try {
            String appLanguage = prefs.getString("pref_language", null);
            if (appLanguage == null) appLanguage = Locale.getDefault().getLanguage();

            // The array holds language codes. Each one is turned into a display name in the
            // current locale, and checkedItem ends at the last code equal to the stored or default
            // language, or stays 0 when none matches.
            final String[] languages = getResources().getStringArray(R.array.entries_list_language);
            final String[] languageNames = new String[languages.length];
            int checkedItem = 0;
            for (int i = 0; i < languages.length; i++) {
                languageNames[i] = new Locale(languages[i]).getDisplayLanguage();
                if (appLanguage.equalsIgnoreCase(languages[i])) checkedItem = i;
            }
            final AlertDialog dialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                    .setSingleChoiceItems(languageNames, checkedItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The language code is stored, not the display name; nothing here
                            // applies the new locale, which is why the toast asks for a restart.
                            prefs.edit().putString("pref_language", languages[which]).apply();
                            languageSummary.setText(languageNames[which]);
                            ToastUtils.showToast(getActivity(), R.string.restart_to_apply_change, Toast.LENGTH_SHORT);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.dialog_btn_cancel, null)
                    .create();
            if (dialog.getWindow() != null) {
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            }
            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void onViewReady(View view) {

    }
}
