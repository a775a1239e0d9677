/*
 * Holds shared color and border-width constants for the tab and title painting code. Some colors
 * are ColorUIResource, which Swing treats as theme defaults it may replace on a look-and-feel
 * change; the plain Color values are kept.
 */
package com.talrero.caffeine.plaf;

import com.incors.plaf.ColorUIResource2;

import java.awt.Color;

import javax.swing.plaf.ColorUIResource;

public class Colors
{
	public static final Color SELECTED_TAB_COLOR=new Color(224,224,224);
	/**
	 * Made a ColorUIResource, unlike the selected tab color above it.
	 */
	public static final Color NOT_SELECTED_TAB_COLOR = new ColorUIResource(180, 180, 190);
	public static final Color TAB_HIGHLIGHT_TWO_LOWER_LINES_COLOR = new Color(255, 200, 60);
	public static final Color TAB_HIGHLIGHT_ONE_UPPER_LINE_COLOR = new Color(230, 139, 44);
	public static final Color NOT_SELECTED_TITLE_COLOR = new ColorUIResource(110, 110, 120);
	public static final Color OCEAN_COLOR = new Color(110, 120, 220);
	public static final Color TAB_LINE_BORDER_COLOR = Color.GRAY;
	public static final Color SELECTED_TITLE_TEXT_COLOR = new Color(50, 50, 130);
	/**
	 * The selected title background uses the same color as the selected title text.
	 */
	public static final Color SELECTED_TITLE_COLOR = SELECTED_TITLE_TEXT_COLOR;
	public static final Color NOT_SELECTED_TITLE_TEXT_COLOR = Color.WHITE;
	public static final Color BORDER_BLUE = new Color(150,150,250);
	/**
	 * Alpha 96 out of 255 gives a partly transparent white for the gradient's light side.
	 */
	public static final ColorUIResource2 COMPONENT_GRADIENT_COLOR_REFLECTION=new ColorUIResource2(255, 255, 255, 96);
	/**
	 * Alpha 48 gives a faint black for the shadow side.
	 */
	public static final ColorUIResource2 COMPONENT_GRADIENT_COLOR_SHADOW=new ColorUIResource2(0,0,0,48);

	public static final int ISLAND_BORDER_WIDTH = 5;
	public static final int LINE_BORDER_WIDTH = 1;
	public static final int EMPTYD_BORDER_WIDTH = 5;
}
