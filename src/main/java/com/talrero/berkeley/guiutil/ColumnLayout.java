package com.talrero.berkeley.guiutil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays the components out in a fixed number of columns, filling each row from left to right.
 * A column is as wide as its widest component, and at least the width set for it; rows are as
 * high as their highest component. Extra width goes to the last column.
 */
public class ColumnLayout implements LayoutManager {

  private int gap;
  private int columns;
  private int[] columnWidths = new int[0];

  /**
   * @param gap the space between columns and between rows
   * @param columns the number of columns
   */
  public ColumnLayout(int gap, int columns) {
    this.gap = gap;
    // At least one column, so i % columns and i / columns never divide by zero.
    this.columns = Math.max(1, columns);
  }

  /**
   * The smallest width of each column, from the first.
   */
  public void setColumnWidths(int[] widths) {
    // Copied, so later changes to the caller's array have no effect. Extra entries are ignored,
    // and missing ones count as 0.
    columnWidths = widths.clone();
  }

  public void addLayoutComponent(String name, Component comp) {
  }

  public void removeLayoutComponent(Component comp) {
  }

  public Dimension preferredLayoutSize(Container parent) {
    return layoutSize(parent);
  }

  public Dimension minimumLayoutSize(Container parent) {
    return layoutSize(parent);
  }

  private int[] getWidths(Container parent) {
    int[] widths = new int[columns];
    for (int c = 0; c < columns && c < columnWidths.length; c++) {
      widths[c] = columnWidths[c];
    }
    for (int i = 0; i < parent.getComponentCount(); i++) {
      // Component i goes to column i % columns and row i / columns. With 3 columns, component 7 is
      // row 2, column 1.
      int c = i % columns;
      widths[c] = Math.max(widths[c], parent.getComponent(i).getPreferredSize().width);
    }
    return widths;
  }

  private int[] getHeights(Container parent) {
    // Rounded up: 7 components in 3 columns make 3 rows.
    int rows = (parent.getComponentCount() + columns - 1) / columns;
    int[] heights = new int[rows];
    for (int i = 0; i < parent.getComponentCount(); i++) {
      int r = i / columns;
      heights[r] = Math.max(heights[r], parent.getComponent(i).getPreferredSize().height);
    }
    return heights;
  }

  private Dimension layoutSize(Container parent) {
    int[] widths = getWidths(parent);
    int[] heights = getHeights(parent);
    Insets insets = parent.getInsets();
    // Gaps are counted between all columns, even when there are fewer components than columns.
    int width = insets.left + insets.right + gap * (columns - 1);
    for (int c = 0; c < widths.length; c++) {
      width += widths[c];
    }
    // With no components there are no rows and no gap.
    int height = insets.top + insets.bottom + gap * Math.max(0, heights.length - 1);
    for (int r = 0; r < heights.length; r++) {
      height += heights[r];
    }
    return new Dimension(width, height);
  }

  public void layoutContainer(Container parent) {
    int[] widths = getWidths(parent);
    int[] heights = getHeights(parent);
    Insets insets = parent.getInsets();
    // A negative extra means the container is too narrow. The columns then keep their width and
    // run past the right edge.
    int extra = parent.getWidth() - layoutSize(parent).width;
    if (extra > 0) {
      widths[columns - 1] += extra;
    }
    int y = insets.top;
    for (int r = 0; r < heights.length; r++) {
      int x = insets.left;
      for (int c = 0; c < columns; c++) {
        int i = r * columns + c;
        // The last row may be short.
        if (i >= parent.getComponentCount()) {
          break;
        }
        parent.getComponent(i).setBounds(x, y, widths[c], heights[r]);
        x += widths[c] + gap;
      }
      y += heights[r] + gap;
    }
  }
}
