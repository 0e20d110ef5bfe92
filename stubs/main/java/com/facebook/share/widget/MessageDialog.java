/* Stand-in for the Facebook SDK's MessageDialog (stubs/, see README): shares through Messenger. */
package com.facebook.share.widget;

import android.app.Activity;

public class MessageDialog extends FacebookAppDialog {
    private static final int REQUEST_CODE = 4102;

    public MessageDialog(Activity activity) {
        super(activity, "com.facebook.orca", REQUEST_CODE);
    }
}
