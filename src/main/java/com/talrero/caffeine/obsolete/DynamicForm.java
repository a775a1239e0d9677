package com.talrero.caffeine.obsolete;

/**
 * Marker interface for dynamic forms.
 *
 */
public interface DynamicForm
{
    // Intentionally left blank.
}
