// Local replacement of Firebase Firestore: reads JSON documents from a folder (see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** One document file, written by merging fields into what it holds. */
public class DocumentReference {
    private final File file;

    DocumentReference(File file) {
        this.file = file;
    }

    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        try {
            Map<String, Object> merged = file.exists() ? Query.readDocument(file) : new LinkedHashMap<String, Object>();
            merged.putAll(data);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new JSONObject(merged).toString().getBytes(StandardCharsets.UTF_8));
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}
