package com.talrero.caffeine.utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.LineBorder;

/**
 * A line border of arbitrary thickness and of a single color that can paint
 * a border on any number of the four sides.
 *
 */
public class NotFourSidedLineBorder extends LineBorder {
    private boolean drawTop = true;
    private boolean drawBottom = true;
    private boolean drawLeft = true;
    private boolean drawRight = true;

    public NotFourSidedLineBorder(Color color, int thickness) {
        super(color, thickness);
    }

    public void setDrawTop(boolean b) {
        drawTop = b;
    }

    public void setDrawBottom(boolean b) {
        drawBottom = b;
    }

    public void setDrawLeft(boolean b) {
        drawLeft = b;
    }

    public void setDrawRight(boolean b) {
        drawRight = b;
    }

    public boolean isDrawTop() {
        return drawTop;
    }

    public boolean isDrawBottom() {
        return drawBottom;
    }

    public boolean isDrawLeft() {
        return drawLeft;
    }

    public boolean isDrawRight() {
        return drawRight;
    }

    /**
     * Returns the insets of the border; only the drawn sides get the thickness.
     */
    public Insets getBorderInsets(Component c) {
        // Each enabled side gets the full thickness; with all four off the insets are zero.
        int actualInset = thickness;
        int topInset = 0;
        int bottomInset = 0;
        int leftInset = 0;
        int rightInset = 0;

        if (isDrawTop())
            topInset = thickness;

        if (isDrawBottom())
            bottomInset = thickness;

        if (isDrawLeft())
            leftInset = thickness;

        if (isDrawRight())
            rightInset = thickness;

        return new Insets(topInset, leftInset, bottomInset, rightInset);
    }

    /**
     * Reinitializes the insets parameter with this border's current insets;
     * only the drawn sides get the thickness.
     */
    public Insets getBorderInsets(Component c, Insets insets) {
        Insets actual = getBorderInsets(c);
        insets.set(actual.top, actual.left, actual.bottom, actual.right);
        return insets;
    }

    /**
     * Paints the border rendering to the specified component with the
     * specified position and size.
     *
     * @param c      the component for which this border is being painted
     * @param g      the paint graphics
     * @param x      the x position of the painted border
     * @param y      the y position of the painted border
     * @param width  the width of the painted border
     * @param height the height of the painted border
     */
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Color oldColor = g.getColor();
        g.setColor(lineColor);
        int currentX1 = 0;
        int currentY1 = 0;
        int currentX2 = 0;
        int currentY2 = 0;

        // Each pass draws one pixel line per side, moving inward by i, so thickness 3 paints three
        // nested lines.
        for (int i = 0; i < thickness; i++) {

            if (drawBottom) {
                currentX1 = x;
                // For y=0, height=10: i=0 gives row 9, i=1 gives row 8.
                currentY1 = y - i + (height - 1);
                currentX2 = (currentX1 + (width - 1));
                currentY2 = currentY1;
                g.drawLine(currentX1, currentY1, currentX2, currentY2);
            }

            if (drawRight) {
                // Simplifies to x + width - 1 - i; for width 10, i=0 is column 9 and i=1 is column
                // 8.
                currentX1 = x + i + (width - i - i - 1);
                currentY1 = y + (height - 1);
                currentX2 = currentX1;
                currentY2 = y;
                g.drawLine(currentX1, currentY1, currentX2, currentY2);
            }

            if (drawTop) {
                currentX1 = x + (width - 1);
                currentY1 = y + i;
                currentX2 = x;
                currentY2 = currentY1;
                g.drawLine(currentX1, currentY1, currentX2, currentY2);
            }

            if (drawLeft) {
                currentX1 = x + i;
                currentY1 = y;
                currentX2 = currentX1;
                currentY2 = y + (height - 1);
                g.drawLine(currentX1, currentY1, currentX2, currentY2);
            }
        }
        // Restores the caller's colour so later painting on the same Graphics is unaffected.
        g.setColor(oldColor);
    }

    private void printOutWhichLines() {
        System.out.println("****");
        System.out.println("NotFourSidedLineBorder.paintBorder: drawTop =    " + drawTop);
        System.out.println("NotFourSidedLineBorder.paintBorder: drawBottom = " + drawBottom);
        System.out.println("NotFourSidedLineBorder.paintBorder: drawLeft =   " + drawLeft);
        System.out.println("NotFourSidedLineBorder.paintBorder: drawRight =  " + drawRight);
        System.out.println("****");
    }

    private void printOutLine(String which, int currentX1, int currentY1, int currentX2, int currentY2) {
        System.out.println("****");
        System.out.println("NotFourSidedLineBorder.paintBorder: " + which + "...");
        System.out.println("NotFourSidedLineBorder.paintBorder: currentX1 = " + currentX1);
        System.out.println("NotFourSidedLineBorder.paintBorder: currentY1 = " + currentY1);
        System.out.println("NotFourSidedLineBorder.paintBorder: currentX2 = " + currentX2);
        System.out.println("NotFourSidedLineBorder.paintBorder: currentY2 = " + currentY2);
        System.out.println("****");
    }

}
