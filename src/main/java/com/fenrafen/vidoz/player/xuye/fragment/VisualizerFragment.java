/*
 * Shows a full-screen audio visualizer and a banner ad. Drawing needs RECORD_AUDIO: when it is
 * granted the visualizer attaches at once, otherwise a prompt layout replaces the view until the
 * user grants the permission through its button. On grant, PlaybackService gets an
 * enable-visualizer action before the view is attached to the shared VisualizerManager and
 * started. The banner ad loads in either case.
 */
package com.fenrafen.vidoz.player.xuye.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;
import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.service.PlaybackService;
import com.fenrafen.vidoz.player.xuye.visualizer.VisualizerManager;
import com.fenrafen.vidoz.player.xuye.visualizer.VisualizerView;

public class VisualizerFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_visuslizer, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept in a field so attachVisualizer can reach it from the permission callback.
        visualizerView = view.findViewById(R.id.visualizer_full_view);
        if (hasPermissions(requireContext(), Manifest.permission.RECORD_AUDIO)) {
            view.findViewById(R.id.layout_enable_visualizer).setVisibility(View.GONE);
            attachVisualizer();
        } else {
            view.findViewById(R.id.layout_enable_visualizer).setVisibility(View.VISIBLE);
            view.findViewById(R.id.visualizer_full_view).setVisibility(View.GONE);
            view.findViewById(R.id.btn_enable_visualizer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks only when the button is pressed; the prompt stays on screen until a
                    // grant arrives.
                    Dexter.withActivity(requireActivity())
                            .withPermission(Manifest.permission.RECORD_AUDIO)
                            .withListener(new BasePermissionListener() {
                                @Override
                                public void onPermissionGranted(PermissionGrantedResponse response) {
                                    super.onPermissionGranted(response);
                                    // Swaps the prompt for the visualizer, the reverse of the
                                    // visibility set up before the request.
                                    view.findViewById(R.id.visualizer_full_view).setVisibility(View.VISIBLE);
                                    view.findViewById(R.id.layout_enable_visualizer).setVisibility(View.GONE);
                                    Intent intent = new Intent(requireContext(), PlaybackService.class);
                                    intent.setAction("action_enable_visualizer");
                                    requireContext().startService(intent);
                                    attachVisualizer();
                                }

                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse response) {
                                    // On denial only the base listener runs, and the prompt stays
                                    // visible for another attempt.
                                    super.onPermissionDenied(response);
                                }
                            }).check();
                }
            });
        }

        setupAdView(view);
    }

    /**
     * Attaches whatever is in visualizerView to the VisualizerManager, even null; start is called
     * only when the view exists.
     */
    public void attachVisualizer() {
        VisualizerManager.getInstance().attach(visualizerView);
        if (visualizerView != null) {
            visualizerView.start();
        }
    }

    private void setupAdView(View view) {
        AdView adView = view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Before Android 6.0 permissions are granted at install, so this returns true there. Otherwise
     * it returns false at the first permission that is not granted, so every one listed must be
     * granted.
     */
    public boolean hasPermissions(@NonNull Context context, @NonNull @Size(min = 1) String... perms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private VisualizerView visualizerView;
}
