/*
 * Wraps one file deletion in an AsyncTask: execute takes the path as its first argument and the
 * result goes to the Listener.
 */
package qq.abc4apps.esvaudio;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then tells the listener on the main
 * thread whether the file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Listener {
        void onFileDeleted(boolean success);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // Also true when delete fails because nothing was there; false only when the file still
        // exists afterwards.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onFileDeleted(success);
    }
}
