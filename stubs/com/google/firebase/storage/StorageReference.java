// Stand-in for Firebase Storage: a path in the app's folder that stands for the bucket.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {

    private final Context context;
    private final File archivo;

    StorageReference(Context context, File archivo) {
        this.context = context;
        this.archivo = archivo;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(context, new File(archivo, pathString));
    }

    /** Copies the bytes behind the uri (file: or content:); the task gives the stored copy. */
    public Task<Uri> putFile(Uri uri) {
        try (InputStream entrada = context.getContentResolver().openInputStream(uri)) {
            if (entrada == null) throw new FileNotFoundException(uri.toString());
            archivo.getParentFile().mkdirs();
            try (OutputStream salida = new FileOutputStream(archivo)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = entrada.read(buffer)) > 0; ) salida.write(buffer, 0, n);
            }
            // Gives a Task of the stored file's uri, where Firebase returns an UploadTask of a
            // TaskSnapshot.
            return Tasks.forResult(Uri.fromFile(archivo));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public Task<Uri> getDownloadUrl() {
        // Gives a file: uri, not an https url.
        return archivo.isFile() ? Tasks.forResult(Uri.fromFile(archivo))
                : Tasks.forException(new FileNotFoundException("Object does not exist at location: " + archivo));
    }
}
