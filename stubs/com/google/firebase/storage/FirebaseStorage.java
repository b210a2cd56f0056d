// Stand-in for Firebase Storage: references to files by URL.
package com.google.firebase.storage;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReferenceFromUrl(String url) {
        // Accepts any http or https URL, while Firebase takes only its own storage hosts.
        if (url == null || !(url.startsWith("gs://") || url.startsWith("http://") || url.startsWith("https://"))) {
            throw new IllegalArgumentException("Not a storage URL: " + url);
        }
        return new StorageReference(url);
    }
}
