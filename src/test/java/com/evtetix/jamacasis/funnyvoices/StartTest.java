/*
 * Checks MainActivity's start screen from AppRun: the text field, the default engine's name, the
 * four bottom buttons that each show their own panel and hide the other three, and the clear
 * button.
 */
package com.evtetix.jamacasis.funnyvoices;

import static com.evtetix.jamacasis.funnyvoices.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app starts in its host and its bottom buttons switch panels. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheMainScreenAndItsPanels() {
        MainActivity activity = AppRun.start();

        assertNotNull(activity.findViewById(R.id.entered_text));
        assertEquals("com.google.android.tts", ((TextView) activity.findViewById(R.id.engine_name)).getText().toString());

        int[] buttons = {R.id.favourites_btn, R.id.settings_tts, R.id.help, R.id.locales};
        int[] panels = {R.id.list_favourites_container, R.id.options, R.id.help_container, R.id.btn_container_scrl};
        // Button i pairs with panel i, and each click leaves exactly that panel visible and the
        // others gone.
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            for (int j = 0; j < panels.length; j++) {
                assertEquals(i == j ? View.VISIBLE : View.GONE, activity.findViewById(panels[j]).getVisibility());
            }
        }
        // The accents button was the last one pressed, so pressing it again toggles its panel off
        // and leaves all four hidden.
        activity.findViewById(R.id.locales).performClick();
        for (int panel : panels) {
            assertEquals(View.GONE, activity.findViewById(panel).getVisibility());
        }

        type(activity, "some text");
        activity.findViewById(R.id.clear).performClick();
        assertEquals("", ((EditText) activity.findViewById(R.id.entered_text)).getText().toString());
    }
}
