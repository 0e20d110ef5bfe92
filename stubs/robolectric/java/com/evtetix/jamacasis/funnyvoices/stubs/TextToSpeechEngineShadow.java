/*
 * Stand-in for the device's text-to-speech engine (stubs/, see README): a Robolectric shadow of
 * TextToSpeech, named in src/test/resources/robolectric.properties so that every Robolectric run
 * of the app has it. Under Robolectric no engine answers; this one binds at once, offers a few
 * locales and voices, and synthesizes real WAV files with Debian's espeak-ng. speak, stop and
 * shutdown stay Robolectric's own.
 */
package com.evtetix.jamacasis.funnyvoices.stubs;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@Implements(TextToSpeech.class)
public class TextToSpeechEngineShadow extends ShadowTextToSpeech {

    private static final List<String> ENGINES = Arrays.asList("com.google.android.tts", "com.svox.pico");

    // Popular locales to bring forward, one without a country to leave last.
    private static final List<Locale> LOCALES = Arrays.asList(Locale.US, Locale.UK, new Locale("es", "ES"),
            Locale.FRANCE, Locale.GERMANY, Locale.JAPAN, new Locale("it"));

    private static final List<Voice> VOICES = Arrays.asList(
            voice("en-us-x-female", Locale.US, Voice.QUALITY_VERY_HIGH, Voice.LATENCY_VERY_LOW, false),
            voice("en-us-x-male", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, true),
            voice("en-gb-x-male", Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false),
            voice("es-es-x-female", new Locale("es", "ES"), Voice.QUALITY_LOW, Voice.LATENCY_HIGH, false),
            voice("fr-fr-x-male", Locale.FRANCE, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false),
            voice("de-de-x-female", Locale.GERMANY, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, true),
            voice("ja-jp-x-female", Locale.JAPAN, Voice.QUALITY_VERY_LOW, Voice.LATENCY_VERY_HIGH, false),
            voice("it-x-male", new Locale("it"), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false));

    private static Voice voice(String name, Locale locale, int quality, int latency, boolean network) {
        return new Voice(name, locale, quality, latency, network, Collections.<String>emptySet());
    }

    /** Binds at once: onInit(SUCCESS) is posted to the main looper, as an engine does once bound. */
    @Implementation
    @Override
    protected void __constructor__(Context context, final TextToSpeech.OnInitListener listener, String engine,
                                   String packageName, boolean useFallback) {
        super.__constructor__(context, listener, engine, packageName, useFallback);
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(TextToSpeech.SUCCESS);
                }
            });
        }
    }

    @Implementation
    protected Set<Locale> getAvailableLanguages() {
        return new LinkedHashSet<>(LOCALES);
    }

    @Implementation
    @Override
    protected Set<Voice> getVoices() {
        return new LinkedHashSet<>(VOICES);
    }

    @Implementation
    protected Voice getDefaultVoice() {
        // Always en-us-x-female, whatever language was set, while Android asks the bound engine
        // for its default voice.
        return VOICES.get(0);
    }

    /** The current voice becomes the locale's first voice. */
    @Implementation
    @Override
    protected int setLanguage(Locale locale) {
        // Only exact locale equality matches, so the stub answers only LANG_COUNTRY_AVAILABLE,
        // LANG_AVAILABLE or LANG_NOT_SUPPORTED, never the LANG_COUNTRY_VAR_AVAILABLE or
        // LANG_MISSING_DATA that Android's TextToSpeech can return; Locale("it") gives
        // LANG_AVAILABLE.
        for (Voice voice : VOICES) {
            if (voice.getLocale().equals(locale)) {
                setVoice(voice);
                return locale.getCountry().isEmpty() ? TextToSpeech.LANG_AVAILABLE : TextToSpeech.LANG_COUNTRY_AVAILABLE;
            }
        }
        return TextToSpeech.LANG_NOT_SUPPORTED;
    }

    @Implementation
    protected List<TextToSpeech.EngineInfo> getEngines() {
        List<TextToSpeech.EngineInfo> engines = new ArrayList<>();
        for (String name : ENGINES) {
            TextToSpeech.EngineInfo info = new TextToSpeech.EngineInfo();
            info.name = name;
            info.label = name;
            engines.add(info);
        }
        return engines;
    }

    @Implementation
    protected String getDefaultEngine() {
        return ENGINES.get(0);
    }

    /** Speaks the text with espeak-ng in the current voice's language into a WAV file. */
    @Implementation
    @Override
    protected int synthesizeToFile(CharSequence text, Bundle params, File file, String utteranceId) throws IOException {
        Voice voice = getVoice();
        String language = voice == null ? "en" : voice.getLocale().toLanguageTag().toLowerCase(Locale.ROOT);
        // The params bundle is ignored, and if espeak-ng cannot be started, start throws
        // IOException instead of the call returning ERROR.
        Process espeak = new ProcessBuilder("espeak-ng", "-v", language, "-w", file.getAbsolutePath())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
        OutputStream input = espeak.getOutputStream();
        input.write(text.toString().getBytes("UTF-8"));
        input.close();
        boolean done;
        try {
            done = espeak.waitFor() == 0;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            done = false;
        }

        // Android's synthesizeToFile is asynchronous, but here the listener runs on the calling
        // thread, after the file is written and before the result is returned.
        UtteranceProgressListener listener = getUtteranceProgressListener();
        if (listener != null) {
            if (done) {
                listener.onStart(utteranceId);
                listener.onDone(utteranceId);
            } else {
                listener.onError(utteranceId);
            }
        }
        return done ? TextToSpeech.SUCCESS : TextToSpeech.ERROR;
    }
}
