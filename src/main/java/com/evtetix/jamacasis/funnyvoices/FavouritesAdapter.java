/*
 * Adapts the saved favourites to list rows. getItem reverses positions over the backing list.
 * getView inflates a row or reuses one, fills in the text and the accents' display names joined by
 * commas, and binds the share button to that row's favourite. The share call casts the adapter's
 * context to MainActivity, so the adapter must be built with that activity as its context.
 */
package com.evtetix.jamacasis.funnyvoices;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows the favourites newest first: row p holds the favourite at size - 1 - p, the mapping that
 * MainActivity uses to find the tapped one. Each row's share button shares its own favourite.
 */
public class FavouritesAdapter extends ArrayAdapter<Favourites> {

    private int resource;

    public FavouritesAdapter(Context context, int resource, ArrayList<Favourites> favourites) {
        super(context, resource, favourites);
        this.resource = resource;
    }

    @Override
    public Favourites getItem(int position) {
        // With three favourites saved oldest first, position 0 reads index 2 (the newest) and
        // position 2 reads index 0.
        return super.getItem(getCount() - 1 - position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        final Favourites favourite = getItem(position);

        StringBuilder accents = new StringBuilder();
        for (Locale locale : favourite.getLocales()) {
            if (accents.length() > 0) {
                accents.append(", ");
            }
            accents.append(locale.getDisplayName());
        }

        ((TextView) convertView.findViewById(R.id.fav_text)).setText(favourite.getText());
        ((TextView) convertView.findViewById(R.id.fav_locales)).setText(accents);
        // A new listener is set on every bind, so a recycled row shares the favourite it now
        // shows, not the one it showed before.
        convertView.findViewById(R.id.fav_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getContext()).shareFromListView(favourite.getText(), favourite.getLocales(),
                        favourite.getSpeechRate(), favourite.getVoicePitch(), favourite.getVoiceArray());
            }
        });
        return convertView;
    }
}
