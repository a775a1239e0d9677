package com.talrero.caffeine.utils;

/**
 * Marker for the classes of the Caffeine framework's own utilities that share its constants.
 */
public interface Constants {
}
