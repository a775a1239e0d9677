// Stand-in for the Kunststoff look and feel's ColorUIResource2 (com.incors.plaf), which is not
// served by Maven Central: a UI resource colour that, unlike Swing's ColorUIResource, keeps an alpha
// value.
package com.incors.plaf;

import java.awt.Color;

import javax.swing.plaf.UIResource;

public class ColorUIResource2 extends Color implements UIResource
{
    public ColorUIResource2(int r, int g, int b, int a)
    {
        super(r, g, b, a);
    }
}
