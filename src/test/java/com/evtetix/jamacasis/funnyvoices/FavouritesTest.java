/*
 * Robolectric tests for favourites in MainActivity. They cover saving from the entered text and
 * selected accents, ordering and de-duplicating the list, and keeping it across a destroyed
 * activity. They also cover replaying a favourite with its accents, voices, pitch and rate,
 * refusing one made on another engine, and removing one after a confirmation dialog. The helpers
 * save through the real save button and read back the rows the favourites ListView has laid out,
 * so the assertions see what the user would. A last test checks Favourites.same and the adapter's
 * newest-first order without an activity.
 */
package com.evtetix.jamacasis.funnyvoices;

import static com.evtetix.jamacasis.funnyvoices.AppRun.accent;
import static com.evtetix.jamacasis.funnyvoices.AppRun.background;
import static com.evtetix.jamacasis.funnyvoices.AppRun.engine;
import static com.evtetix.jamacasis.funnyvoices.AppRun.idle;
import static com.evtetix.jamacasis.funnyvoices.AppRun.param;
import static com.evtetix.jamacasis.funnyvoices.AppRun.select;
import static com.evtetix.jamacasis.funnyvoices.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.tts.Voice;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Saving, keeping, playing and removing favourite speeches. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    private static void save(MainActivity activity, String text) {
        type(activity, text);
        activity.findViewById(R.id.save).performClick();
        // Idles 100 ms so anything the save posted runs before the caller asserts.
        idle(100);
    }

    /** The texts the favourites list shows, top row first. */
    private static List<String> rows(MainActivity activity) {
        ListView list = activity.findViewById(R.id.list_favourites);
        List<String> texts = new ArrayList<>();
        // Reads the ListView's child views, the rows currently laid out, from top to bottom.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.fav_text)).getText().toString());
        }
        return texts;
    }

    private static ActivityController<MainActivity> startWithTwoFavourites() {
        ActivityController<MainActivity> controller = AppRun.startController();
        MainActivity activity = controller.get();
        // Opens the favourites panel before saving, so its list is shown when rows are read.
        activity.findViewById(R.id.favourites_btn).performClick();
        select(activity, Locale.US, Locale.UK);
        save(activity, "first");
        // Both saves use US then UK, so the list ends with second above first.
        save(activity, "second");
        return controller;
    }

    @Test
    public void saveListsTheSpeechOnTopOnceAndRefusesEmptyTextOrNoAccent() {
        MainActivity activity = startWithTwoFavourites().get();
        // The last save's toast is expected to be the saved notice.
        assertEquals(activity.getString(R.string.speech_save_notifik), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("second", "first"), rows(activity));
        ListView list = activity.findViewById(R.id.list_favourites);
        assertEquals("English (United States), English (United Kingdom)",
                ((TextView) list.getChildAt(0).findViewById(R.id.fav_locales)).getText().toString());

        // Saving text that matches an existing favourite with the same accents and settings moves
        // it to the top; the size check below shows it is not added twice.
        save(activity, "first");
        assertEquals(Arrays.asList("first", "second"), rows(activity));

        // Text made only of whitespace counts as empty.
        save(activity, " ");
        assertEquals(activity.getString(R.string.no_text_entered_notifik), ShadowToast.getTextOfLatestToast());
        // Clicking the same accents again deselects them, so the next save finds no accent.
        select(activity, Locale.US, Locale.UK);
        save(activity, "third");
        assertEquals(activity.getString(R.string.no_accent_selected_notifik), ShadowToast.getTextOfLatestToast());
        assertEquals(2, activity.userFavour.size());
    }

    @Test
    public void favouritesOutliveTheActivity() {
        // pause, stop and destroy end the first activity; a fresh start must read the list back
        // from storage.
        startWithTwoFavourites().pause().stop().destroy();

        MainActivity activity = AppRun.start();
        activity.findViewById(R.id.favourites_btn).performClick();
        idle(100);
        assertEquals(Arrays.asList("second", "first"), rows(activity));
    }

    @Test
    public void tappingAFavouritePlaysItWithItsAccentsVoicesRateAndPitch() {
        MainActivity activity = AppRun.start();
        activity.findViewById(R.id.favourites_btn).performClick();
        select(activity, Locale.FRANCE, Locale.US);
        accent(activity, Locale.US).performLongClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        // The voice picker's result sets voice 1 for the US accent.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("Accent Id", accent(activity, Locale.US).getId()).putExtra("Voice", 1));
        ((SeekBar) activity.findViewById(R.id.pitch)).setProgress(5);
        ((SeekBar) activity.findViewById(R.id.speed)).setProgress(15);
        save(activity, "salut");
        // Undoes every setting the favourite holds (accents deselected, sliders moved, text
        // cleared), so playback must restore each one from the favourite.
        select(activity, Locale.FRANCE, Locale.US);
        ((SeekBar) activity.findViewById(R.id.pitch)).setProgress(2);
        ((SeekBar) activity.findViewById(R.id.speed)).setProgress(10);
        type(activity, "");

        ListView list = activity.findViewById(R.id.list_favourites);
        // Row 0 is the newest favourite, salut.
        shadowOf(list).performItemClick(0);
        // At 150 ms only the first accent's engine has spoken, with pitch 160 and rate 150 in
        // hundredths, taken from the saved progress 5 and 15.
        idle(150);
        assertEquals("salut", ((TextView) activity.findViewById(R.id.entered_text)).getText().toString());
        assertEquals(Arrays.asList(Locale.FRANCE, Locale.US), activity.userUsedLocales);
        assertEquals(R.drawable.lang_btn_backgr_pressed, background(accent(activity, Locale.US)));
        assertEquals("salut", shadowOf(engine(activity, Locale.FRANCE)).getLastSpokenText());
        assertNull(shadowOf(engine(activity, Locale.US)).getLastSpokenText());
        assertEquals(160, param(engine(activity, Locale.FRANCE), "pitch"));
        assertEquals(150, param(engine(activity, Locale.FRANCE), "rate"));

        // After 300 ms more the second accent speaks too, so accents play one after the other in
        // saved order.
        idle(300);
        assertEquals("salut", shadowOf(engine(activity, Locale.US)).getLastSpokenText());
        assertEquals(160, param(engine(activity, Locale.US), "pitch"));
        // The saved index 1 resolves to the voice named en-us-x-male for the US accent.
        assertEquals("en-us-x-male", activity.voicesArrayFromFav.get(1).getName());
    }

    @Test
    public void aVoiceThatTheAccentDoesNotListIsSavedAsItsFirstAndTheFavouritePlays() {
        MainActivity activity = AppRun.start();
        activity.findViewById(R.id.favourites_btn).performClick();
        select(activity, Locale.US, Locale.UK);
        // An engine voice missing from the accent's voice list is stored as index 0, as the
        // assertion below shows for both accents.
        engine(activity, Locale.US).setVoice(new Voice("en-us-x-unlisted", Locale.US, Voice.QUALITY_NORMAL,
                Voice.LATENCY_NORMAL, false, Collections.<String>emptySet()));
        save(activity, "hello");
        assertEquals(Arrays.asList(0, 0), activity.userFavour.get(0).getVoiceArray());

        shadowOf((ListView) activity.findViewById(R.id.list_favourites)).performItemClick(0);
        // The 450 ms idle reaches the second accent, UK, so the favourite plays through both
        // accents.
        idle(450);
        assertEquals("hello", shadowOf(engine(activity, Locale.UK)).getLastSpokenText());
    }

    @Test
    public void aFavouriteOfAnotherEngineIsNotPlayed() {
        ActivityController<MainActivity> controller = AppRun.startController();
        MainActivity activity = controller.get();
        select(activity, Locale.US);
        // Saved under the first engine before switching to the second.
        save(activity, "hello");
        ((ViewGroup) activity.findViewById(R.id.engineBtnCont)).getChildAt(1).performClick();
        idle(3000);
        activity = controller.get();
        activity.findViewById(R.id.favourites_btn).performClick();
        idle(100);

        shadowOf((ListView) activity.findViewById(R.id.list_favourites)).performItemClick(0);
        idle(500);
        // Playback is refused with a toast and the engine stays silent.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Wrong engine"));
        assertNull(shadowOf(engine(activity, Locale.US)).getLastSpokenText());
    }

    @Test
    public void longPressAsksAndRemovesExactlyThatFavourite() {
        MainActivity activity = startWithTwoFavourites().get();
        ListView list = activity.findViewById(R.id.list_favourites);

        // Row 1 is the older favourite, first; declining the dialog keeps both.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(activity.getString(R.string.remove_speech_notifik), title.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertEquals(Arrays.asList("second", "first"), rows(activity));

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // Confirming removes exactly that row, and retrieveFavourites reads the stored list back
        // to show the removal was saved.
        assertEquals(Arrays.asList("second"), rows(activity));
        assertEquals(1, activity.retrieveFavourites().size());
        assertEquals("second", activity.retrieveFavourites().get(0).getText());
    }

    @Test
    public void sameComparesWhatWouldBePlayedAndTheListShowsNewestFirst() {
        ArrayList<Locale> accents = new ArrayList<>(Arrays.asList(Locale.US, Locale.UK));
        ArrayList<Locale> swapped = new ArrayList<>(Arrays.asList(Locale.UK, Locale.US));
        ArrayList<Integer> voices = new ArrayList<>(Arrays.asList(0, 0));
        ArrayList<Integer> otherVoices = new ArrayList<>(Arrays.asList(1, 0));
        ArrayList<String> names = new ArrayList<>();
        // Favourites.same leaves voicesNames out, and one names list is shared by every case here.
        Favourites favourite = new Favourites("hi", accents, 1f, 0.8f, voices, names, "e");

        // Copied lists compare equal by contents, so a separately built favourite with the same
        // values counts as the same.
        assertTrue(favourite.same(favourite, new Favourites("hi", new ArrayList<>(accents), 1f, 0.8f, new ArrayList<>(voices), names, "e")));
        // Each following case changes one field; swapping the accent order alone already makes
        // them differ.
        assertFalse(favourite.same(favourite, new Favourites("hi", swapped, 1f, 0.8f, voices, names, "e")));
        assertFalse(favourite.same(favourite, new Favourites("hi", accents, 1f, 0.8f, otherVoices, names, "e")));
        assertFalse(favourite.same(favourite, new Favourites("hi", accents, 1.5f, 0.8f, voices, names, "e")));
        assertFalse(favourite.same(favourite, new Favourites("hi", accents, 1f, 1.6f, voices, names, "e")));
        assertFalse(favourite.same(favourite, new Favourites("ho", accents, 1f, 0.8f, voices, names, "e")));
        assertFalse(favourite.same(favourite, new Favourites("hi", accents, 1f, 0.8f, voices, names, "f")));

        ArrayList<Favourites> saved = new ArrayList<>(Arrays.asList(favourite,
                new Favourites("newest", accents, 1f, 0.8f, voices, names, "e")));
        FavouritesAdapter adapter = new FavouritesAdapter(RuntimeEnvironment.getApplication(), R.layout.list_favourites_xml, saved);
        // saved is in save order, oldest first, and the adapter's reversal puts the newest at
        // position 0.
        assertEquals("newest", adapter.getItem(0).getText());
        assertEquals("hi", adapter.getItem(1).getText());
    }
}
