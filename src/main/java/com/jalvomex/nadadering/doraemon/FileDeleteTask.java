package com.jalvomex.nadadering.doraemon;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and tells the callback on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface TaskCallback {
        void onTaskDone(boolean deleted);
    }

    private final TaskCallback callback;

    public FileDeleteTask(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onTaskDone(deleted);
    }
}
