/*
 * Test helpers for Robolectric runs of MainActivity. They advance the main looper's clock, find
 * accent buttons and engines through the activity's package-visible fields, and read state that
 * Robolectric shadows keep, such as a background's resource or an engine's pitch and rate.
 */
package com.evtetix.jamacasis.funnyvoices;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Locale;
import java.util.function.Consumer;

/** Runs MainActivity as the app runs it: started, its looper idled past the engines' start. */
final class AppRun {

    private AppRun() {
    }

    static void idle(long millis) {
        // Runs every task posted to the main looper that falls due within millis, moving the
        // shadow clock forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static ActivityController<MainActivity> startController() {
        // setup drives the activity through create, start and resume before the idle.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(3000);
        return controller;
    }

    static MainActivity start() {
        return startController().get();
    }

    static Button accent(MainActivity activity, Locale locale) {
        // btnIdOfLocale maps an accent to its button's view id.
        return activity.findViewById(activity.btnIdOfLocale.get(locale));
    }

    static String label(MainActivity activity, Locale locale) {
        return accent(activity, locale).getText().toString();
    }

    static void type(MainActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.entered_text)).setText(text);
    }

    static void select(MainActivity activity, Locale... locales) {
        for (Locale locale : locales) {
            accent(activity, locale).performClick();
        }
        // One idle after all the clicks lets the work they posted run.
        idle(500);
    }

    static TextToSpeech engine(MainActivity activity, Locale locale) {
        // ttsArray runs parallel to locales, so an accent's engine sits at the accent's index.
        return activity.ttsArray.get(activity.locales.indexOf(locale));
    }

    /** The resource that a view's background was loaded from. */
    static int background(View view) {
        // Tests compare this with a drawable id to see whether an accent button shows as pressed.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** Hands each text that the view is given to seen, as it is set. */
    static void watch(TextView view, final Consumer<Editable> seen) {
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                seen.accept(s);
            }
        });
    }

    /** What setPitch and setSpeechRate gave an engine, in hundredths. */
    static int param(TextToSpeech engine, String key) {
        // Reads TextToSpeech's private mParams bundle; a rate of 1.5 is stored as 150.
        Bundle params = ReflectionHelpers.getField(engine, "mParams");
        return params.getInt(key);
    }
}
