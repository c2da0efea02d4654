/*
 * Deletes one file on an AsyncTask's background thread and hands the boolean result to a callback
 * on the main thread.
 */
package com.midatec.aishwanahlabunda;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells its callback, on the main thread, whether it was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

  public interface DeleteCallback {
    void onDeleted(boolean result);
  }

  private final DeleteCallback callback;

  public FileDeleter(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    // Only the first path is used; File.delete gives false when nothing was deleted, for example
    // when the file is missing.
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean result) {
    callback.onDeleted(result);
  }
}
