/*
 * Empty subclass, so English-locale lookups get PKIMsgBundle's entries.
 */
package com.wm.resources;

public class PKIMsgBundle_en extends PKIMsgBundle {}
