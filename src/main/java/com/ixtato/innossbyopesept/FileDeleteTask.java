/*
 * Deletes the file named by the first execute argument on a background thread, then hands the
 * result of File.delete to the callback on the main thread.
 */
package com.ixtato.innossbyopesept;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then reports on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... pathnames) {
        // Only the first path is used; the result is false when the file is missing or can't be
        // deleted.
        return new File(pathnames[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteFinished(success);
    }
}
