package com.wm.ite.api;

/**
 * A stack of panels of which one is shown at a time (the navigation and analysis areas).
 */
public interface Deck
{
}
