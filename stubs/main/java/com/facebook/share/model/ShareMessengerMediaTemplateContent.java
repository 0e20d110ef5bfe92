/*
 * Stand-in for the Facebook SDK's ShareMessengerMediaTemplateContent (stubs/, see README): the app
 * only names the type, to ask whether Messenger can share.
 */
package com.facebook.share.model;

/**
 * No builder here, unlike the SDK's class, which has one.
 */
public final class ShareMessengerMediaTemplateContent {
    private ShareMessengerMediaTemplateContent() {
    }
}
