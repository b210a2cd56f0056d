// Stand-in for Firebase Storage: a file reference; only http(s) URLs can be downloaded, as there
// is no storage bucket behind gs:// URLs.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileNotFoundException;

public class StorageReference {
    private final String url;

    StorageReference(String url) {
        this.url = url;
    }

    public Task<Uri> getDownloadUrl() {
        if (url.startsWith("gs://")) {
            return Tasks.forException(new FileNotFoundException("No storage bucket: " + url));
        }
        return Tasks.forResult(Uri.parse(url));
    }
}
