package com.talrero.caffeine.tags;

/**
 * A <code>TagSingleton</code> indicates that the implementing 
 * type has only one instance. 
 *
 */

public interface TagSingleton
{
}
