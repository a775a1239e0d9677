package com.talrero.berkeley.editors;

/**
 * Implemented by renderers which do not want the background color to be
 * modified by the conventions
 */
public interface DoesNotWantBackgroundChanged
{
}
