/*
 * Tests the voice chooser. A long press on an accent starts dialogActivity for a result; its list
 * highlights the current voice and moves the highlight on a tap. OK returns the accent's button id
 * and the chosen row as "Accent Id" and "Voice", and MainActivity applies them to that accent's
 * engine. A separate test renders VoicesAdapter rows directly to check the labels built from each
 * Voice's fields.
 */
package com.evtetix.jamacasis.funnyvoices;

import static com.evtetix.jamacasis.funnyvoices.AppRun.accent;
import static com.evtetix.jamacasis.funnyvoices.AppRun.engine;
import static com.evtetix.jamacasis.funnyvoices.AppRun.idle;
import static com.evtetix.jamacasis.funnyvoices.AppRun.label;
import static com.evtetix.jamacasis.funnyvoices.AppRun.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/** Choosing an accent's voice in dialogActivity, and the voice list's labels. */
@RunWith(RobolectricTestRunner.class)
public class VoiceChoiceTest {

    /**
     * A row counts as highlighted when its background view holds a ColorDrawable; any other
     * drawable, or none, counts as not highlighted.
     */
    private static boolean highlighted(ListView list, int row) {
        View background = list.getChildAt(row).findViewById(R.id.background);
        return background.getBackground() instanceof ColorDrawable;
    }

    @Test
    public void longPressChoosesAnotherVoiceForTheAccent() {
        MainActivity activity = AppRun.start();
        select(activity, Locale.US);

        accent(activity, Locale.US).performLongClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser is started for a result so its answer returns to MainActivity; US English
        // lists two voices, and the first is the current one.
        assertEquals(dialogActivity.class.getName(), request.intent.getComponent().getClassName());

        dialogActivity dialog = Robolectric.buildActivity(dialogActivity.class, request.intent).setup().get();
        ListView voices = dialog.findViewById(R.id.voice_listview);
        assertEquals(2, voices.getChildCount());
        assertTrue(highlighted(voices, 0));
        // Clicking row 1 moves the highlight, leaving only that row highlighted.
        shadowOf(voices).performItemClick(1);
        idle(100);
        assertTrue(highlighted(voices, 1) && !highlighted(voices, 0));

        dialog.positive(null);
        // OK returns RESULT_OK, the accent's button id and the chosen position.
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        Intent result = shadowOf(dialog).getResultIntent();
        assertEquals(accent(activity, Locale.US).getId(), result.getIntExtra("Accent Id", -1));
        assertEquals(1, result.getIntExtra("Voice", -1));

        // Feeding the result back switches the US engine to the second voice, and the label's
        // gender line follows it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle(500);
        assertEquals("en-us-x-male", engine(activity, Locale.US).getVoice().getName());
        assertTrue(label(activity, Locale.US).endsWith("\nmale"));
    }

    @Test
    public void cancelReturnsNothingAndAOneVoiceAccentOpensNoChooser() {
        MainActivity activity = AppRun.start();
        // US is not selected here, yet its long press still opens the chooser; cancelling returns
        // RESULT_CANCELED.
        accent(activity, Locale.US).performLongClick();
        Intent request = shadowOf(activity).getNextStartedActivity();

        dialogActivity dialog = Robolectric.buildActivity(dialogActivity.class, request).setup().get();
        dialog.negative(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());

        // UK English has a single voice, so its long press starts nothing.
        accent(activity, Locale.UK).performLongClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void voiceRowsNameGenderQualityNetworkAndLatency() {
        ArrayList<Voice> voices = new ArrayList<>();
        // The Voice arguments are name, locale, quality, latency, network required and features;
        // quality and latency use the platform's Voice constants, from 100 (very low) to 500 (very
        // high).
        Collections.addAll(voices,
                new Voice("x-female", Locale.US, 100, 100, true, null),
                new Voice("x-male", Locale.US, 300, 200, false, null),
                new Voice("plain", Locale.US, 400, 300, false, null),
                new Voice("other", Locale.US, 500, 500, false, null));
        VoicesAdapter adapter = new VoicesAdapter(RuntimeEnvironment.getApplication(), R.layout.list_voices_xml, voices, "");
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        // Quality 100, 300, 400 and 500 read Low, Normal, High and Very high; latency 100, 200,
        // 300 and 500 read Very fast, Fast, Normal speed and Slow. "x-female" is female even
        // though it contains "male", and the names are numbered from 1.
        String[][] expected = {
                {"1. x-female", "Female voice", "Low quality", "Needs internet", "Very fast"},
                {"2. x-male", "Male voice", "Normal quality", "Works offline", "Fast"},
                {"3. plain", "Gender unknown", "High quality", "Works offline", "Normal speed"},
                {"4. other", "Gender unknown", "Very high quality", "Works offline", "Slow"}};
        int[] ids = {R.id.voice_name, R.id.gender, R.id.voice_quality, R.id.internet_required, R.id.latency};
        for (int row = 0; row < expected.length; row++) {
            View view = adapter.getView(row, null, parent);
            for (int i = 0; i < ids.length; i++) {
                assertEquals(expected[row][i], ((TextView) view.findViewById(ids[i])).getText().toString());
            }
        }
    }
}
