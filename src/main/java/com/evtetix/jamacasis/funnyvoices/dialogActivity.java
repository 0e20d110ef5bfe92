/*
 * Shows the voices passed in the intent, records which one the user taps, and returns that choice
 * as an activity result. The caller supplies "Accent Id", "Voices" and "Voice Name". positive
 * echoes the accent id back with the tapped index under "Voice"; negative returns RESULT_CANCELED.
 */
package com.evtetix.jamacasis.funnyvoices;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.Voice;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class dialogActivity extends AppCompatActivity {
    int accentId = -1;
    /**
     * Index into voices of the last tapped row; it stays -1 if nothing was tapped, and positive
     * then returns -1.
     */
    int selectedVoice = -1;
    ArrayList<Voice> voices = new ArrayList<Voice>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);
        // A touch outside the window does not close it, so the user must choose through positive
        // or negative.
        setFinishOnTouchOutside(false);

        Intent intent = getIntent();
        accentId = intent.getIntExtra("Accent Id", -1);
        voices = intent.getParcelableArrayListExtra("Voices");
        // Marks which row is tinted before any tap.
        String voiceName = intent.getStringExtra("Voice Name");

        ListView adapterList = findViewById(R.id.voice_listview);
        final VoicesAdapter adapter = new VoicesAdapter(this, R.layout.list_voices_xml, voices, voiceName);
        adapterList.setAdapter(adapter);
        adapterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectedVoice = i;
                adapter.setBackGround(i);
            }
        });
    }

    /**
     * "Voice" carries an index into the list the caller sent, not a Voice object, so the caller
     * maps it back through its own list.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void positive(View view) {
        Intent intent = new Intent();
        intent.putExtra("Accent Id", accentId);
        intent.putExtra("Voice", selectedVoice);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void negative(View view) {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }
}
