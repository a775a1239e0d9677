/*
 * Builds a two-layer border from NotFourSidedLineBorder: a 1-pixel line in the tab line color
 * outside a 5-pixel band in the selected tab color. Both layers draw the same chosen sides. The
 * factory stores the two layers in static fields, and each call replaces them.
 */
package com.talrero.caffeine.utils;

import javax.swing.border.CompoundBorder;

/**
 * The <code>NotFourSidedCompoundBorder</code> class composes two
 * border objects into a single border by nesting an "inside" Border
 * object within the drawn area of an "outside" Border object.
 *
 */
public class NotFourSidedCompoundBorder extends CompoundBorder {

    private static NotFourSidedLineBorder outsideBorder;
    private static NotFourSidedLineBorder insideBorder;

    public NotFourSidedCompoundBorder(NotFourSidedLineBorder anOutsideBorder, NotFourSidedLineBorder anInsideBorder) {
        super(anOutsideBorder, anInsideBorder);
    }

    public static NotFourSidedCompoundBorder getDefaultNotFourSidedCompoundBorder(boolean drawTop,
                                                                                  boolean drawBottom,
                                                                                  boolean drawLeft,
                                                                                  boolean drawRight) {

        // The same four flags go to both layers, so a hidden side gets no inset from either. For
        // example, drawTop false with the others true gives a top inset of 0 and 1 + 5 = 6 on the
        // other sides.
        outsideBorder = new NotFourSidedLineBorder(com.talrero.caffeine.plaf.Colors.TAB_LINE_BORDER_COLOR, 1);
        outsideBorder.setDrawTop(drawTop);
        outsideBorder.setDrawBottom(drawBottom);
        outsideBorder.setDrawLeft(drawLeft);
        outsideBorder.setDrawRight(drawRight);

        insideBorder = new NotFourSidedLineBorder(com.talrero.caffeine.plaf.Colors.SELECTED_TAB_COLOR, 5);
        insideBorder.setDrawTop(drawTop);
        insideBorder.setDrawBottom(drawBottom);
        insideBorder.setDrawLeft(drawLeft);
        insideBorder.setDrawRight(drawRight);

        // The returned border holds its own references to these layers, while the static fields
        // always point at the layers of the most recent call.
        return new NotFourSidedCompoundBorder(outsideBorder, insideBorder);
    }
}
