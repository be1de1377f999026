/*
 * Base for list screens that load their content in the background and run play actions on a song
 * list. onViewCreated calls initViews, creates items and starts LoadTask, which calls showLoading
 * on the main thread, fetchData on a pool thread, and showResults back on the main thread. The
 * SongActionDialog callbacks start ActionTask instead. It shows a waiting dialog, fills items
 * through loadItems off the main thread, and then runs the chosen action on them. Both tasks hold
 * the fragment weakly and skip each step once it is gone.
 */
package com.fenrafen.vidoz.player.xuye.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.model.Song;
import com.fenrafen.vidoz.player.xuye.f.MediaLibrary;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseListFragment extends Fragment implements SongActionDialog.SongActionListener {

    /**
     * Songs the chosen action works on; subclasses fill it in loadItems, and it is created only in
     * onViewCreated.
     */
    protected List<Song> items;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_base, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews runs before the task starts, so the views that showLoading touches already
        // exist.
        initViews(view);
        items = new ArrayList<>();
        new LoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Runs on the main thread after loadItems has filled items. The codes are the ones the three
     * callbacks below pass to ActionTask, and any other code does nothing.
     */
    private void runAction(int actionId) {
        switch (actionId) {
            case 4105: // shuffle
                playAll();
                break;
            case 4097: // play next
                MediaLibrary.playNext(getActivity(), items);
                break;
            case 4098: // add to queue
                MediaLibrary.addToQueue(getActivity(), items);
                break;
        }
    }

    @Override
    public void onShuffle() {
        new ActionTask(this, 4105).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPlayNext() {
        new ActionTask(this, 4097).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onAddToQueue() {
        new ActionTask(this, 4098).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts a fresh LoadTask, so the subclass goes through showLoading, fetchData and showResults
     * again.
     */
    public void reload() {
        new LoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected abstract void initViews(View view);

    protected abstract void playAll();

    protected abstract void loadItems();

    protected abstract void showLoading();

    protected abstract void fetchData();

    protected abstract void showResults();

    /**
     * The class is static and holds the fragment through a weak reference, so a running task does
     * not keep a destroyed fragment alive.
     */
    private static class LoadTask extends AsyncTask<Void, Void, Void> {

        WeakReference<BaseListFragment> target;

        LoadTask(BaseListFragment fragment) {
            target = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            if (target.get() != null) {
                target.get().showLoading();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (target.get() != null) {
                target.get().fetchData();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (target.get() != null) {
                target.get().showResults();
            }
        }
    }

    private static class ActionTask extends AsyncTask<Void, Void, Void> {

        WeakReference<BaseListFragment> target;
        /**
         * Created in onPreExecute and dismissed in onPostExecute, both on the main thread.
         */
        ProgressDialog progressDialog;

        int action;

        ActionTask(BaseListFragment fragment, int action) {
            this.action = action;
            this.target = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (target.get() != null) {
                // The fragment's activity is the dialog's context, so the dialog belongs to that
                // window.
                progressDialog = new ProgressDialog(target.get().getActivity());
                progressDialog.setMessage(target.get().getString(R.string.dialog_waiting));
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (target.get() != null) {
                target.get().loadItems();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is closed first, whether or not the fragment still exists for the action.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (target.get() != null) {
                target.get().runAction(action);
            }
        }
    }
}
