/*
 * Moves the pitch and speed SeekBars of a started MainActivity, then checks the activity's float
 * fields, the values each engine in ttsArray was given, and the speed label.
 */
package com.evtetix.jamacasis.funnyvoices;

import static com.evtetix.jamacasis.funnyvoices.AppRun.param;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.speech.tts.TextToSpeech;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The speed and pitch sliders of the settings panel. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void slidersSetPitchAndSpeedOnEveryEngine() {
        MainActivity activity = AppRun.start();
        SeekBar pitch = activity.findViewById(R.id.pitch);
        SeekBar speed = activity.findViewById(R.id.speed);
        // Start positions are pitch 2, which the step table below maps to 0.8, and speed 10, which
        // the tenths rule reads as 1.0.
        assertEquals(2, pitch.getProgress());
        assertEquals(10, speed.getProgress());

        pitch.setProgress(5);
        speed.setProgress(15);
        // Speed position 15 reads as 1.5 and pitch position 5 as 1.6; every engine is expected to
        // hold these times 100, so 150 and 160.
        for (TextToSpeech engine : activity.ttsArray) {
            assertEquals(160, param(engine, "pitch"));
            assertEquals(150, param(engine, "rate"));
        }
        assertEquals("Speech speed: 1.5", ((TextView) activity.findViewById(R.id.speed_notifik)).getText().toString());

        // Speed position 0 does not give zero but 0.1, which the first engine holds as 10.
        speed.setProgress(0);
        assertEquals(0.1f, activity.speechSpeed, 0);
        assertEquals(10, param(activity.ttsArray.get(0), "rate"));
    }

    @Test
    public void pitchPositionsStepThroughTheirEightValues() {
        MainActivity activity = AppRun.start();
        SeekBar pitch = activity.findViewById(R.id.pitch);

        float[] steps = new float[8];
        // voicePitch is read right after each setProgress, so the array maps positions 0 to 7 onto
        // the eight pitch values.
        for (int position = 7; position >= 0; position--) {
            pitch.setProgress(position);
            steps[position] = activity.voicePitch;
        }
        assertArrayEquals(new float[]{0.1f, 0.4f, 0.8f, 1.0f, 1.2f, 1.6f, 2.0f, 2.4f}, steps, 0);
    }
}
