/*
 * Tests MainActivity's accent buttons and speaking on the activity AppRun starts, which finds
 * seven accents. It covers how the buttons are ordered and labelled, and how taps select and
 * deselect with the voice gender shown. It also covers how speak plays the selected accents one
 * after another while lighting the current one, and how stop and the refusals behave. The
 * selection lives in userUsedLocales in tap order, and AppRun's helpers look up each accent's
 * button and engine by locale.
 */
package com.evtetix.jamacasis.funnyvoices;

import static com.evtetix.jamacasis.funnyvoices.AppRun.accent;
import static com.evtetix.jamacasis.funnyvoices.AppRun.background;
import static com.evtetix.jamacasis.funnyvoices.AppRun.engine;
import static com.evtetix.jamacasis.funnyvoices.AppRun.idle;
import static com.evtetix.jamacasis.funnyvoices.AppRun.label;
import static com.evtetix.jamacasis.funnyvoices.AppRun.select;
import static com.evtetix.jamacasis.funnyvoices.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Accents, speaking and stopping, as a new user meets them. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    /**
     * A bare language with no country, expected on the last of the seven buttons.
     */
    private static final Locale ITALIAN = new Locale("it");

    @Test
    public void startDrawsOneButtonPerAccentInPopularOrder() {
        MainActivity activity = AppRun.start();

        ViewGroup buttons = activity.findViewById(R.id.btn_container);
        // Seven buttons, with US English first and Italian last; a star marks US English's label
        // but not UK English's.
        assertEquals(7, buttons.getChildCount());
        assertEquals(activity.btnIdOfLocale.get(Locale.US).intValue(), buttons.getChildAt(0).getId());
        assertEquals(activity.btnIdOfLocale.get(ITALIAN).intValue(), buttons.getChildAt(6).getId());
        assertEquals("Accents found: 7", ShadowToast.getTextOfLatestToast());
        assertTrue(label(activity, Locale.US).startsWith("*English"));
        assertFalse(label(activity, Locale.UK).startsWith("*"));

        // Two engine buttons are drawn, and the second shows its engine's package name as its
        // text.
        ViewGroup engines = activity.findViewById(R.id.engineBtnCont);
        assertEquals(2, engines.getChildCount());
        assertEquals("com.svox.pico", ((Button) engines.getChildAt(1)).getText().toString());
    }

    @Test
    public void tappingAnAccentSelectsItWithItsVoiceGenderAndTappingAgainDeselects() {
        MainActivity activity = AppRun.start();

        // Tap order is kept in userUsedLocales, and each selected label gains a line naming its
        // voice's gender: UK male, US female.
        select(activity, Locale.UK, Locale.US);
        assertEquals(R.drawable.lang_btn_backgr_pressed, background(accent(activity, Locale.UK)));
        assertTrue(label(activity, Locale.UK).endsWith("\nmale"));
        assertTrue(label(activity, Locale.US).endsWith("\nfemale"));
        assertEquals(Arrays.asList(Locale.UK, Locale.US), activity.userUsedLocales);

        // A second tap deselects: the plain background returns and the locale leaves the list.
        select(activity, Locale.UK);
        assertEquals(R.drawable.lang_btn_backgr, background(accent(activity, Locale.UK)));
        assertEquals(Arrays.asList(Locale.US), activity.userUsedLocales);
    }

    @Test
    public void speakPlaysEachAccentInTurnAndLightsTheSpeakingOne() {
        MainActivity activity = AppRun.start();
        select(activity, Locale.FRANCE, Locale.GERMANY);
        type(activity, "bonjour");
        Button speak = activity.findViewById(R.id.speak);
        Button stop = activity.findViewById(R.id.stop);
        TextView taskBar = activity.findViewById(R.id.task_bar);

        // Speak disables itself and enables stop at once, before any speech.
        speak.performClick();
        assertFalse(speak.isEnabled());
        assertTrue(stop.isEnabled());
        // After idle(100) only France has spoken; its button shows the active background, while
        // the task bar already names the German accent, which comes next.
        idle(100);
        assertEquals("bonjour", shadowOf(engine(activity, Locale.FRANCE)).getLastSpokenText());
        assertNull(shadowOf(engine(activity, Locale.GERMANY)).getLastSpokenText());
        assertEquals(R.drawable.lang_btn_backgr_active, background(accent(activity, Locale.FRANCE)));
        assertEquals("German (country Germany)", taskBar.getText().toString());

        // Germany speaks only after more idling; once both are done, both buttons go back to
        // pressed, speak is enabled and stop disabled.
        idle(300);
        assertEquals("bonjour", shadowOf(engine(activity, Locale.GERMANY)).getLastSpokenText());
        idle(500);
        assertEquals(R.drawable.lang_btn_backgr_pressed, background(accent(activity, Locale.FRANCE)));
        assertEquals(R.drawable.lang_btn_backgr_pressed, background(accent(activity, Locale.GERMANY)));
        assertTrue(speak.isEnabled());
        assertFalse(stop.isEnabled());
    }

    @Test
    public void progressThatTheEngineReportsOnItsOwnThreadReachesTheInfoBar() throws InterruptedException {
        MainActivity activity = AppRun.start();
        select(activity, Locale.FRANCE, Locale.GERMANY);
        TextView taskBar = activity.findViewById(R.id.task_bar);
        List<Thread> setters = new ArrayList<>();
        AppRun.watch(taskBar, text -> setters.add(Thread.currentThread()));
        Throwable[] failure = new Throwable[1];

        // The engine callbacks run on a plain thread, as a real engine's may; any exception is
        // stored and checked after join so it is not lost on that thread.
        Thread engineThread = new Thread(() -> {
            try {
                activity.ttsListener.onStart("bonjour");
                activity.ttsListener.onDone("bonjour");
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        engineThread.start();
        engineThread.join();
        idle(0);

        assertNull(failure[0]);
        // Both task bar updates, from onStart and from onDone, must run on the main looper's
        // thread, so the activity has to post them there.
        assertEquals(Arrays.asList(Looper.getMainLooper().getThread(), Looper.getMainLooper().getThread()), setters);
        // One onDone moves playCounter to 1, and the bar names the next accent.
        assertEquals(1, activity.playCounter);
        assertEquals("German (country Germany)", taskBar.getText().toString());
    }

    @Test
    public void stopHaltsTheSpeechBeforeTheNextAccent() {
        MainActivity activity = AppRun.start();
        select(activity, Locale.FRANCE, Locale.GERMANY);
        type(activity, "bonjour");

        activity.findViewById(R.id.speak).performClick();
        idle(100);
        // Stop comes after the first accent started and before the second: the French engine is
        // stopped and the German one never speaks, even after a long idle.
        activity.findViewById(R.id.stop).performClick();
        idle(1000);

        assertTrue(shadowOf(engine(activity, Locale.FRANCE)).isStopped());
        assertNull(shadowOf(engine(activity, Locale.GERMANY)).getLastSpokenText());
        assertTrue(activity.findViewById(R.id.speak).isEnabled());
        assertEquals(R.drawable.lang_btn_backgr_pressed, background(accent(activity, Locale.FRANCE)));
    }

    @Test
    public void speakRefusesAnEmptyTextAndNoAccentAndAccentTapsWhileSpeaking() {
        MainActivity activity = AppRun.start();
        View accentPanel = activity.findViewById(R.id.btn_container_scrl);
        activity.findViewById(R.id.help).performClick();
        // Help hides the accent panel; a speak with no accent then shows the toast and makes that
        // panel visible again.
        assertEquals(View.GONE, accentPanel.getVisibility());

        type(activity, "hello");
        activity.findViewById(R.id.speak).performClick();
        assertEquals(activity.getString(R.string.no_accent_selected_notifik), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, accentPanel.getVisibility());

        select(activity, Locale.US);
        // Spaces alone count as no text, and nothing reaches the engine.
        type(activity, "  ");
        activity.findViewById(R.id.speak).performClick();
        assertEquals(activity.getString(R.string.no_text_entered_notifik), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(engine(activity, Locale.US)).getLastSpokenText());

        type(activity, "hello");
        activity.findViewById(R.id.speak).performClick();
        // An accent tapped while speaking is refused with a toast, and the selection stays as it
        // was.
        accent(activity, Locale.UK).performClick();
        assertEquals(activity.getString(R.string.user_hit_locale_btn_while_speaking), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(Locale.US), activity.userUsedLocales);
    }
}
