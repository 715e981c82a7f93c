package com.jalrivio.ruskin.data.logger2;

import java.util.Map;

/**
 * Description interface.
 */
public interface IDescription {

    /**
     * Convert description to a map ready for database insertion.
     *
     * @return Converted map.
     */
    Map<String, Object> toMap();

    /**
     * Is description dirty?
     *
     * @return True if dirty.
     */
    boolean isDirty(IDescription other);

}
