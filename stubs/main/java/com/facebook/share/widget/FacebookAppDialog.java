/*
 * Stand-in for what the Facebook SDK's share dialogs have in common (stubs/, see README). The real
 * dialogs need the Facebook apps, an app id and Facebook's servers; this one stands for an
 * installed app: it hands the content to that app as an ACTION_SEND intent for the dialog's own
 * request code, and the registered callback hears how it ended.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareVideoContent;

abstract class FacebookAppDialog {
    private final Activity activity;
    private final String appPackage;
    private final int requestCode;
    private FacebookCallback<Sharer.Result> callback;

    FacebookAppDialog(Activity activity, String appPackage, int requestCode) {
        this.activity = activity;
        this.appPackage = appPackage;
        this.requestCode = requestCode;
    }

    /** The stand-in stands for an installed Facebook app, which can share every kind of content. */
    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void show(ShareContent content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(appPackage);
        String text = "";
        if (content instanceof ShareVideoContent) {
            ShareVideoContent videoContent = (ShareVideoContent) content;
            intent.setType("video/*");
            intent.putExtra(Intent.EXTRA_STREAM, videoContent.getVideo().getLocalUrl());
            intent.putExtra(Intent.EXTRA_SUBJECT, videoContent.getContentTitle());
            text = videoContent.getContentDescription();
        } else if (content instanceof ShareLinkContent) {
            ShareLinkContent linkContent = (ShareLinkContent) content;
            intent.setType("text/plain");
            text = linkContent.getQuote() + "\n" + linkContent.getContentUrl();
        }
        if (content.getShareHashtag() != null) {
            text = text + " " + content.getShareHashtag().getHashtag();
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);

        try {
            // A missing app gives onError here; the SDK's ShareDialog would fall back to its web
            // dialog.
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // Reported later, as the app would, so that a callback registered after show() hears it.
            final FacebookException error = new FacebookException(appPackage + " is not installed");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onError(error);
                    }
                }
            });
        }
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
        callbackManager.register(requestCode, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // Any result but RESULT_OK counts as a cancel; the SDK also reads the returned
                // data and can report an error.
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new Sharer.Result());
                } else {
                    callback.onCancel();
                }
            }
        });
    }
}
