/*
 * Robolectric tests for MainActivity's engine handling. Tapping the second engine button rebuilds
 * the activity on that engine, and the check-voices button starts a chooser around the TTS
 * install-data intent. An engine shadow that reports one language and stops answering after eight
 * constructions limits what start-up finds. A recreation keeps the chosen accents, voice, engine
 * and slider values. Each test reads the activity again from the controller after a switch or
 * recreation, because the old instance is gone.
 */
package com.evtetix.jamacasis.funnyvoices;

import static com.evtetix.jamacasis.funnyvoices.AppRun.accent;
import static com.evtetix.jamacasis.funnyvoices.AppRun.engine;
import static com.evtetix.jamacasis.funnyvoices.AppRun.idle;
import static com.evtetix.jamacasis.funnyvoices.AppRun.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evtetix.jamacasis.funnyvoices.stubs.TextToSpeechEngineShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

/** Switching engines, asking for more voices, and surviving a rotation. */
@RunWith(RobolectricTestRunner.class)
public class EnginesTest {

    @Test
    public void tappingAnotherEngineRecreatesTheAppOnIt() {
        ActivityController<MainActivity> controller = AppRun.startController();
        ViewGroup engines = controller.get().findViewById(R.id.engineBtnCont);

        // Child 1 of the engine bar is the second engine; the 3000 ms idle covers the rebuilt
        // activity's engine start.
        engines.getChildAt(1).performClick();
        idle(3000);
        MainActivity activity = controller.get();

        assertEquals("com.svox.pico", ((TextView) activity.findViewById(R.id.engine_name)).getText().toString());
        assertEquals("com.svox.pico", activity.engineToUse);
        // The pico engine is expected to yield seven accent buttons.
        assertEquals(7, ((ViewGroup) activity.findViewById(R.id.btn_container)).getChildCount());
    }

    @Test
    public void checkVoicesAsksForVoiceData() {
        MainActivity activity = AppRun.start();

        activity.findViewById(R.id.check_voices).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The install intent travels inside the chooser as EXTRA_INTENT.
        Intent install = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, install.getAction());
    }

    /** An engine that reports one language. After eight engines, a new one never answers. */
    @Implements(TextToSpeech.class)
    public static class OneLanguageEngine extends TextToSpeechEngineShadow {
        /**
         * Counts constructions across the run; it is static, so each test using this shadow resets
         * it first.
         */
        static int made;

        @Implementation
        @Override
        protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine,
                                       String packageName, boolean useFallback) {
            // Constructions 1 to 8 pass the listener through; from the ninth on it is null, so
            // that engine's init callback never comes.
            super.__constructor__(context, ++made <= 8 ? listener : null, engine, packageName, useFallback);
        }

        @Implementation
        @Override
        protected Set<Locale> getAvailableLanguages() {
            return Collections.singleton(Locale.UK);
        }
    }

    @Test
    @Config(shadows = OneLanguageEngine.class)
    public void anEngineWithOneLanguageStopsMakingEnginesAndShowsItsAccent() {
        OneLanguageEngine.made = 0;
        MainActivity activity = AppRun.start();

        assertTrue(activity.initAllTtsEnd);
        // Start-up is expected to finish with two engines, one accent reported by toast and one
        // accent button.
        assertEquals(2, activity.ttsArray.size());
        assertEquals("Accents found: 1", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.btn_container)).getChildCount());
    }

    @Test
    public void rotationKeepsAccentsVoicesEngineAndSliders() {
        ActivityController<MainActivity> controller = AppRun.startController();
        MainActivity activity = controller.get();
        ((ViewGroup) activity.findViewById(R.id.engineBtnCont)).getChildAt(1).performClick();
        idle(3000);
        activity = controller.get();
        select(activity, Locale.GERMANY, Locale.US);
        accent(activity, Locale.US).performLongClick();
        // The long press asked for a result; answering it with Voice 1 for the US button picks
        // that accent's second voice.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent choice = new Intent().putExtra("Accent Id", accent(activity, Locale.US).getId()).putExtra("Voice", 1);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, choice);
        ((SeekBar) activity.findViewById(R.id.pitch)).setProgress(6);
        ((SeekBar) activity.findViewById(R.id.speed)).setProgress(20);

        // Recreation replaces the activity. Pitch progress 6 and speed progress 20 are expected
        // back as 2.0, along with the accents in tap order and their button ids.
        controller.recreate();
        idle(3000);
        activity = controller.get();

        assertEquals(Arrays.asList(Locale.GERMANY, Locale.US), activity.userUsedLocales);
        assertEquals(Arrays.asList(accent(activity, Locale.GERMANY).getId(), accent(activity, Locale.US).getId()),
                activity.selectedLangBtnIds);
        assertEquals("com.svox.pico", activity.engineToUse);
        assertEquals(2.0f, activity.voicePitch, 0);
        assertEquals(2.0f, activity.speechSpeed, 0);
        // userChangedVoice is keyed by the accent button's id.
        assertEquals(1, activity.userChangedVoice.get(accent(activity, Locale.US).getId()).intValue());
    }
}
