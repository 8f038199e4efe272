package dev.bravevex.sixninemusic;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports the result back on the main thread. */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used. The result is false when the file is absent or not deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // Runs on the main thread.
        callback.onResult(result);
    }
}
