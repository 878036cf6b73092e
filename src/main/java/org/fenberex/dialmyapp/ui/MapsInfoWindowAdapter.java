package org.fenberex.dialmyapp.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Shows a marker's title, and its snippet on a second line, as plain text inside the default info
 * window frame.
 */
public class MapsInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private final Context context;

    public MapsInfoWindowAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // null keeps the default frame; its contents come from getInfoContents
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        TextView textView = new TextView(context);
        StringBuilder text = new StringBuilder();
        if (marker.getTitle() != null) {
            text.append(marker.getTitle());
        }
        if (marker.getSnippet() != null) {
            // The newline only goes between the two parts, so a title or snippet alone gives a
            // single line.
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(marker.getSnippet());
        }
        // With neither set, the text is empty but a view is still returned, so an empty frame is
        // shown.
        textView.setText(text);
        return textView;
    }
}
