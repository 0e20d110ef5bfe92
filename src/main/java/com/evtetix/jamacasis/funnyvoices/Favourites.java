package com.evtetix.jamacasis.funnyvoices;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

/**
 * One saved speech: the text, its accents in play order and the voices, rate, pitch and engine it
 * is played with. The list of favourites is stored with Java serialization.
 */
public class Favourites implements Serializable {
    /**
     * A fixed serialVersionUID keeps stored lists readable while the serialized fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String text;
    private ArrayList<Locale> locales;
    private float speechRate;
    private float voicePitch;
    // Index of each accent's voice in that accent's voice list, parallel to locales.
    private ArrayList<Integer> voices;
    /**
     * voicesNames is stored but never compared by same().
     */
    private ArrayList<String> voicesNames;
    private String ttsEngine;

    public Favourites(String text, ArrayList<Locale> locales, float speechRate, float voicePitch, ArrayList<Integer> voices, ArrayList<String> voicesNames, String ttsEngine) {
        this.text = text;
        this.locales = locales;
        this.speechRate = speechRate;
        this.voicePitch = voicePitch;
        this.voices = voices;
        this.voicesNames = voicesNames;
        this.ttsEngine = ttsEngine;
    }

    public String getText() {
        return text;
    }

    public ArrayList<Locale> getLocales() {
        return locales;
    }

    public float getSpeechRate() {
        return speechRate;
    }

    public float getVoicePitch() {
        return voicePitch;
    }

    public ArrayList<Integer> getVoiceArray() {
        return voices;
    }

    public String getTtsEngine() {
        return ttsEngine;
    }

    /**
     * True when the two favourites would play the same thing: the same text, accents in the same
     * order, voices, rate, pitch and engine.
     */
    public boolean same(Favourites a, Favourites b) {
        // The receiver is not used. A null field in a or b throws NullPointerException. Rate and
        // pitch must match exactly.
        return a.text.equals(b.text)
                && a.locales.equals(b.locales)
                && a.voices.equals(b.voices)
                && a.speechRate == b.speechRate
                && a.voicePitch == b.voicePitch
                && a.ttsEngine.equals(b.ttsEngine);
    }
}
