/* Stand-in for the Facebook SDK's ShareDialog (stubs/, see README): shares through the Facebook app. */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareContent;

public class ShareDialog extends FacebookAppDialog {
    private static final int REQUEST_CODE = 4101;

    /** Where the real dialog shows itself; the stand-in has no web dialog, so every mode goes to the app. */
    public enum Mode {
        /**
         * The SDK also has AUTOMATIC, NATIVE and FEED.
         */
        WEB
    }

    public ShareDialog(Activity activity) {
        super(activity, "com.facebook.katana", REQUEST_CODE);
    }

    public void show(ShareContent content, Mode mode) {
        show(content);
    }
}
