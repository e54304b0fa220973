// Stands in for Firebase Storage (not served on Maven Central here): an object path under a base on this machine.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The base is the system property {@code firebase.storage.base}: a folder, or an http URL of a server on this
 * machine; without it, the folder {@code firebase-storage} in the temporary directory. A path resolves to the
 * file under the folder (which must exist) or to the URL under the server (which must answer HEAD with 2xx).
 */
public class StorageReference {
    public static final String BASE_PROPERTY = "firebase.storage.base";

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(path.isEmpty() ? child : path + "/" + child);
    }

    /**
     * Gives a file URI or a local server URL, not the tokened https URL Firebase returns.
     */
    public Task<Uri> getDownloadUrl() {
        final TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri uri = null;
                Exception error = null;
                try {
                    String base = System.getProperty(BASE_PROPERTY,
                            new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath());
                    if (base.startsWith("http://") || base.startsWith("https://")) {
                        URL url = new URL(base.replaceAll("/+$", "") + "/" + path);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("HEAD");
                        int code = connection.getResponseCode();
                        connection.disconnect();
                        if (code / 100 == 2)
                            uri = Uri.parse(url.toString());
                    } else {
                        File file = new File(base, path);
                        if (file.isFile())
                            uri = Uri.fromFile(file);
                    }
                    if (uri == null)
                        error = new FileNotFoundException("Object does not exist at location: " + path);
                } catch (Exception e) {
                    error = e;
                }
                final Uri result = uri;
                final Exception failure = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null)
                            source.setException(failure);
                        else
                            source.setResult(result);
                    }
                });
            }
        }).start();
        return source.getTask();
    }
}
