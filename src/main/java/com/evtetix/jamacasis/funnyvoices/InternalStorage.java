package com.evtetix.jamacasis.funnyvoices;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps a serializable object in the app's private file named by key.
 */
public final class InternalStorage {

    private InternalStorage() {
    }

    public static void writeObject(Context context, String key, Object object) throws IOException {
        // MODE_PRIVATE replaces whatever was stored under key before.
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(key, Context.MODE_PRIVATE));
        try {
            out.writeObject(object);
        } finally {
            out.close();
        }
    }

    /**
     * Throws FileNotFoundException (an IOException) while nothing was written under key.
     */
    public static Object readObject(Context context, String key) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(key));
        try {
            // Callers cast the result. ClassNotFoundException is thrown if the stored class can no
            // longer be loaded.
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
