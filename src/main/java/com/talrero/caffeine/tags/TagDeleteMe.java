package com.talrero.caffeine.tags;

/**
 * A <code>TagDeleteMe</code> indicates that the implementing class
 * is only for testing or experimentation and <b>must be deleted</b>
 * prior to final build.
 */

public interface TagDeleteMe
{
}
