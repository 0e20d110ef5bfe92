/*
 * Fills one list row per TextToSpeech voice: a numbered name, a gender guessed from that name, and
 * labels for quality, network need and latency, with text raised to 20sp on large and xlarge
 * screens. Highlighting has two phases that share the adapter's fields. Until setBackGround is
 * called, the row whose voice name equals the constructor's voiceName is tinted; after that, only
 * the row at selectedItem is tinted. Every getView call sets or clears the tint because rows are
 * recycled.
 */
package com.evtetix.jamacasis.funnyvoices;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.speech.tts.Voice;
import android.support.annotation.RequiresApi;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class VoicesAdapter extends ArrayAdapter<Voice> {

    /**
     * The same list the ArrayAdapter holds, so getView reads each voice by its position.
     */
    ArrayList<Voice> voices;
    private int count = 0;
    /**
     * -1 means no row has been clicked; setBackGround sets it.
     */
    int selectedItem = -1;
    String voiceName = "";
    /**
     * Becomes true on the first setBackGround call and stays true, which ends highlighting by
     * voiceName.
     */
    boolean voiceChanged = false;

    public VoicesAdapter(Context context, int textViewResourceId, ArrayList<Voice> objects, String voiceName) {
        super(context, textViewResourceId, objects);
        voices = objects;
        this.voiceName = voiceName;
    }

    @Override
    public int getCount() {
        count = super.getCount();
        return count;
    }

    /**
     * Records the clicked position, then notifyDataSetChanged makes the list redraw its visible
     * rows with the new tint.
     */
    void setBackGround(int position) {
        selectedItem = position;
        notifyDataSetChanged();
        voiceChanged = true;
    }

    /**
     * The Voice getters used here need API 21.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list supplies one and inflates a new row only otherwise.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_voices_xml, parent, false);
        }
        TextView name = convertView.findViewById(R.id.voice_name);
        TextView gender = convertView.findViewById(R.id.gender);
        TextView quality = convertView.findViewById(R.id.voice_quality);
        TextView internet = convertView.findViewById(R.id.internet_required);
        TextView latency = convertView.findViewById(R.id.latency);

        // Check screen size and set appropriate textSize
        String size = getSizeName(getContext());
        if (size.equals("large") || size.equals("xlarge")) {
            int unit = TypedValue.COMPLEX_UNIT_SP;
            float sizeSp=20;
            name.setTextSize(unit,sizeSp);
            gender.setTextSize(unit,sizeSp);
            quality.setTextSize(unit,sizeSp);
            internet.setTextSize(unit,sizeSp);
            latency.setTextSize(unit,sizeSp);
        }

        String vName = voices.get(position).getName();
        // Positions start at 0, so the first voice shows as "1. " followed by its name.
        vName=(position+1)+". "+vName;
        name.setText(vName);

        // "female" is tested first because it contains "male"; in the other order every female
        // voice would be labelled male.
        if (vName.toLowerCase().contains("female")) {
            gender.setText(R.string.voice_gender);
        } else if (vName.toLowerCase().contains("male")) {
            gender.setText(R.string.voice_gender_male);
        } else {
            gender.setText(R.string.gender_unknowen);
        }

        int vQuality = voices.get(position).getQuality();
        // Very low and low both show as low; any other value, such as very high, as very high.
        if (vQuality == Voice.QUALITY_VERY_LOW || vQuality == Voice.QUALITY_LOW) {
            quality.setText(R.string.low_quality);
        } else if (vQuality == Voice.QUALITY_NORMAL) {
            quality.setText(R.string.normal_quality);
        } else if (vQuality == Voice.QUALITY_HIGH) {
            quality.setText(R.string.high_quality);
        } else {
            quality.setText(R.string.very_high_quality);
        }

        boolean vInternet = voices.get(position).isNetworkConnectionRequired();
        if (vInternet) {
            internet.setText(R.string.required_internet);
        } else {
            internet.setText(R.string.available_offline);
        }

        int vLatency = voices.get(position).getLatency();
        // Any other latency, such as high, is shown as slow.
        if (vLatency == Voice.LATENCY_VERY_LOW) {
            latency.setText(R.string.very_fast_synth);
        } else if (vLatency == Voice.LATENCY_LOW) {
            latency.setText(R.string.fast_synth);
        } else if (vLatency == Voice.LATENCY_NORMAL) {
            latency.setText(R.string.normal_synth);
        } else {
            latency.setText(R.string.slow_synth);
        }

        // A clicked row takes priority over the initial voice. Every branch sets a background,
        // either tinted or null, because a recycled row may still carry the tint from an earlier
        // position.
        if (selectedItem > -1) {
            if (selectedItem == position) {
                LinearLayout lay = convertView.findViewById(R.id.background);
                lay.setBackgroundColor(getContext().getResources().getColor(R.color.elephantBone));
            } else {
                LinearLayout lay = convertView.findViewById(R.id.background);
                lay.setBackground(null);
            }
        } else if (!voiceChanged) {
            if (voices.get(position).getName().equals(voiceName)) {
                LinearLayout lay = convertView.findViewById(R.id.background);
                lay.setBackgroundColor(getContext().getResources().getColor(R.color.elephantBone));
            } else {
                LinearLayout lay = convertView.findViewById(R.id.background);
                lay.setBackground(null);
            }
        } else {
            // Reached only after setBackGround was called with a negative position, and then no
            // row is tinted.
            LinearLayout lay = convertView.findViewById(R.id.background);
            lay.setBackground(null);
        }
        return convertView;
    }

    // Check the screen size
    private String getSizeName(Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        // The mask keeps only the screen-size bits of screenLayout and drops its other flags, so
        // the value can match the SCREENLAYOUT_SIZE constants below.
        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
        String sizeName;
        switch (screenLayout) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                sizeName = "small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                sizeName = "normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                sizeName = "large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                sizeName = "xlarge";
                break;
            default:
                sizeName = "undefined";
        }
        return sizeName;
    }
}
