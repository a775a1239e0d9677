package com.talrero.caffeine.action.coordinator;

/**
 * Marker for components whose focus also hooks up the shared (non-local) actions
 * of the currently visible ancestor that is not itself a participator.
 *
 */
public interface AncestralFocusParticipator {
    
}
