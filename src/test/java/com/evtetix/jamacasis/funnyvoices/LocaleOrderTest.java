/*
 * Fills MainActivity's locale list by hand, calls its private orderFoundLocales through
 * reflection, and checks how the list was reordered in place.
 */
package com.evtetix.jamacasis.funnyvoices;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

/** orderFoundLocales: the order the accent buttons are drawn in. */
@RunWith(RobolectricTestRunner.class)
public class LocaleOrderTest {

    @Test
    public void popularGroupsComeFirstThenCountriesThenBareLanguages() {
        // get() returns the activity without running onCreate, so the locales assigned next are
        // the only input to the ordering.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        activity.locales = new ArrayList<>(Arrays.asList(new Locale("nl"), new Locale("nl", "NL"),
                new Locale("de", "DE"), new Locale("en", "US", "POSIX"), new Locale("ja", "JP"),
                new Locale("en", "US"), new Locale("pt"), new Locale("sv", "SE")));

        // The method is called by its name as a string, so renaming it breaks this test only when
        // it runs, not when it compiles.
        ReflectionHelpers.callInstanceMethod(activity, "orderFoundLocales");

        assertEquals(Arrays.asList(new Locale("en", "US"), new Locale("ja", "JP"), new Locale("de", "DE"),
                new Locale("sv", "SE"), new Locale("nl", "NL")), activity.locales.subList(0, 5));
        // After the fifth place, the bare languages are compared as a set, which leaves their
        // order open; en-US-POSIX must not appear anywhere.
        assertEquals(new HashSet<>(Arrays.asList(new Locale("nl"), new Locale("pt"))),
                new HashSet<>(activity.locales.subList(5, activity.locales.size())));
    }
}
