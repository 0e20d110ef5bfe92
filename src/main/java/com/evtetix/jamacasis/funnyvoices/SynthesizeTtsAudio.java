package com.evtetix.jamacasis.funnyvoices;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.support.annotation.RequiresApi;

import java.io.File;
import java.util.ArrayList;

public class SynthesizeTtsAudio {
    private Context context;
    private ArrayList<File> files = new ArrayList<File>();
    private ArrayList<Voice> voices=new ArrayList<Voice>();

    SynthesizeTtsAudio(Context context) {
        this.context = context;
    }

    public void setVoicesArray(ArrayList<Voice> voices) {
        this.voices=voices;
    }

    private ArrayList<Voice> getVoices()
    {
        return voices;
    }

    /**
     * Writes one file per engine that has a voice, named audio1, audio2 and so on in the app's
     * files directory. Only the last one gets the utterance id "last", so a progress listener can
     * tell when the batch ends.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void makeAudioFiles(ArrayList<TextToSpeech> ttsArray, TextToSpeech synthTts, String speech, final float speechRate, final float pitch) {
        int i = 1;
        float speechRate1 = speechRate;
        float pitch1 = pitch;
        int cc = 0;
        String utId="";

        // A zero rate or pitch is treated as unset and replaced by the defaults 1 and 0.8.
        if (speechRate1 == 0)
            speechRate1 = 1;

        if (pitch1 == 0)
            pitch1 = 0.8f;

        // forget the old audio files before making the new ones
        if (files.size()>0) {
            files.clear();
        }
        // Only engines with a voice make a file, so they are counted first to know which file is
        // the last one.
        int voiced = 0;
        for (TextToSpeech t : ttsArray) {
            if (t.getVoice() != null) {
                voiced++;
            }
        }
        // save audio files to the app's files directory
        for (TextToSpeech t : ttsArray) {
            if (t.getVoice()!=null) {
                // When an explicit voice list was set, the i-th synthesized file uses voices[i],
                // so that list must be at least as long as the number of engines that have a
                // voice.
                if (getVoices().size()>0) {
                    synthTts.setVoice(voices.get(cc));
                } else {
                    synthTts.setVoice(t.getVoice());
                }
                synthTts.setPitch(pitch1);
                synthTts.setSpeechRate(speechRate1);
                String fileName = "audio" + i;
                File file = new File(context.getFilesDir(), fileName);
                files.add(file);

                // i counts only engines with a voice, so it is compared with their number.
                if (i>=voiced) {
                    utId="last";
                }
                i++;
                cc++;
                synthTts.synthesizeToFile(speech, null, file, utId);
            }
        }
        // This clears the caller's list, because setVoicesArray stored the caller's reference
        // rather than a copy.
        voices.clear();
    }

    public ArrayList<File> getAudioFiles() {
        return files;
    }
}
