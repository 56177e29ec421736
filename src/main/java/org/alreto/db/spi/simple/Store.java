package org.alreto.db.spi.simple;

import java.util.BitSet;

import org.alreto.db.Field;

/**
 * Implements a low level 'Store', allowing the setting and getting of track-fields using track indices.
 */
interface Store {

    boolean isValid();

    void setFile(String file);

    /**
     * @return a read-only bitset of indices; 1's refer to valid/not deleted tracks.
     */
    BitSet getTracks();

    /**
     * Returns track indices matching the filter, in the named sort order.
     */
    int[] getTracks(String sort, String filter);

    void delete(int index);

    boolean isDeleted(int index);

    Object get(int index, Field field);

    BitSet getFields(int index);

    int getRevision();

    /**
     * May throw; any exception from the source store is passed on to the caller.
     */
    void merge(Store src) throws Exception;
}
