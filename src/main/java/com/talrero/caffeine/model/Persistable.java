package com.talrero.caffeine.model;

import com.talrero.caffeine.utils.FormattedException;

/**
 * Persistable objects can save their state to some persistent storage or data repository
 * such as the server, a file or a data store.
 * <br>
 *
 */
public interface Persistable {

    /**
     * Save/persist this object.
     *
     * @throws FormattedException.
     */
    public void save() throws FormattedException;

}
