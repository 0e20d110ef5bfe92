package com.evtetix.jamacasis.funnyvoices;

import static com.evtetix.jamacasis.funnyvoices.AppRun.accent;
import static com.evtetix.jamacasis.funnyvoices.AppRun.engine;
import static com.evtetix.jamacasis.funnyvoices.AppRun.idle;
import static com.evtetix.jamacasis.funnyvoices.AppRun.select;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Locale;

/** Switching engines, asking for more voices, and surviving a rotation. */
@RunWith(RobolectricTestRunner.class)
public class EnginesTest {

    @Test
    public void tappingAnotherEngineRecreatesTheAppOnIt() {
        ActivityController<MainActivity> controller = AppRun.startController();
        ViewGroup engines = controller.get().findViewById(R.id.engineBtnCont);

        engines.getChildAt(1).performClick();
        idle(3000);
        MainActivity activity = controller.get();

        assertEquals("com.svox.pico", ((TextView) activity.findViewById(R.id.engine_name)).getText().toString());
        assertEquals("com.svox.pico", activity.engineToUse);
        assertEquals(7, ((ViewGroup) activity.findViewById(R.id.btn_container)).getChildCount());
    }

    @Test
    public void checkVoicesAsksForVoiceData() {
        MainActivity activity = AppRun.start();

        activity.findViewById(R.id.check_voices).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent install = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, install.getAction());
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
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent choice = new Intent().putExtra("Accent Id", accent(activity, Locale.US).getId()).putExtra("Voice", 1);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, choice);
        ((SeekBar) activity.findViewById(R.id.pitch)).setProgress(6);
        ((SeekBar) activity.findViewById(R.id.speed)).setProgress(20);

        controller.recreate();
        idle(3000);
        activity = controller.get();

        assertEquals(Arrays.asList(Locale.GERMANY, Locale.US), activity.userUsedLocales);
        assertEquals(Arrays.asList(accent(activity, Locale.GERMANY).getId(), accent(activity, Locale.US).getId()),
                activity.selectedLangBtnIds);
        assertEquals("com.svox.pico", activity.engineToUse);
        assertEquals(2.0f, activity.voiceType, 0);
        assertEquals(2.0f, activity.speechSpeed, 0);
        assertEquals(1, activity.userChangedVoice.get(accent(activity, Locale.US).getId()).intValue());
    }
}
