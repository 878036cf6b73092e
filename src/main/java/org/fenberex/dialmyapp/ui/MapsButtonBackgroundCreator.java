package org.fenberex.dialmyapp.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Background of the maps send button: a top-to-bottom gradient from startColor to endColor with a
 * border; while pressed the gradient runs the other way.
 */
public class MapsButtonBackgroundCreator {

    /**
     * The border width is in pixels; the colours are "#RRGGBB" or "#AARRGGBB" strings, and a null or
     * malformed colour throws (Color.parseColor).
     */
    public static StateListDrawable getMapsButtonBackground(float borderWidth, String borderColor, String startColor, String endColor) {
        int border = Color.parseColor(borderColor);
        int start = Color.parseColor(startColor);
        int end = Color.parseColor(endColor);

        StateListDrawable background = new StateListDrawable();
        // Pressed must be added first: StateListDrawable uses the first entry that matches, and
        // the empty state set matches every state.
        background.addState(new int[]{android.R.attr.state_pressed}, createGradient(border, borderWidth, end, start));
        background.addState(new int[]{}, createGradient(border, borderWidth, start, end));
        return background;
    }

    private static GradientDrawable createGradient(int borderColor, float borderWidth, int fromColor, int toColor) {
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{fromColor, toColor});
        // setStroke takes whole pixels, e.g. 1.5 rounds to 2 and 0.4 rounds to 0.
        gradient.setStroke(Math.round(borderWidth), borderColor);
        return gradient;
    }
}
