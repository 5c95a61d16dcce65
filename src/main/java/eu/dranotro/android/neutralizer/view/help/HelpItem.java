/*
 * Holds one help step as an immutable bundle of the area to highlight, its padding, its shape and
 * the text. The shorter constructors default the padding to 0 and the shape to CIRCLE, and
 * HelpView reads the package-private fields directly.
 */
package eu.dranotro.android.neutralizer.view.help;

import android.graphics.RectF;

import eu.dranotro.android.neutralizer.view.help.FocusView.FocusShape;

public class HelpItem {
    final RectF focusRect;
    final int focusPadding;
    final FocusShape focusShape;
    final CharSequence helpText;

    public HelpItem(RectF focusRect, CharSequence helpText) {
        this(focusRect, 0, helpText);
    }

    public HelpItem(RectF focusRect, int focusPadding, CharSequence helpText) {
        this(focusRect, focusPadding, FocusShape.CIRCLE, helpText);
    }

    public HelpItem(RectF focusRect, int focusPadding, FocusShape focusShape, CharSequence helpText) {
        this.focusRect = focusRect;
        this.focusPadding = focusPadding;
        this.focusShape = focusShape;
        this.helpText = helpText;
    }
}
