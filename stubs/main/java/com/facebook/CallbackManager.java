/*
 * Stand-in for the Facebook SDK's CallbackManager (stubs/, see README): the real SDK needs the
 * Facebook app, an app id and Facebook's servers. It hands an activity result that carries a
 * share dialog's request code to the handler that dialog registered.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * A class here; in the SDK, CallbackManager is an interface.
 */
public class CallbackManager {

    /** What a dialog registers to receive the results of its own request code. */
    public interface ResultHandler {
        void onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, ResultHandler> handlers = new HashMap<>();

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void register(int requestCode, ResultHandler handler) {
        handlers.put(requestCode, handler);
    }

    /** Returns whether the result belonged to a registered dialog. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultHandler handler = handlers.get(requestCode);
        if (handler == null) {
            return false;
        }
        handler.onActivityResult(resultCode, data);
        return true;
    }
}
