package com.dravotra.djtiktoketham.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the UI thread, then tells its listener whether it did.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onResult(boolean result);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        listener.onResult(result);
    }
}
