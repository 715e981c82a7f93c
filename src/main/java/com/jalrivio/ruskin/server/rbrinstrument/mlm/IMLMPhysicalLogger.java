/*
 * Extends IRBRLogger without adding any methods of its own.
 */
package com.jalrivio.ruskin.server.rbrinstrument.mlm;

import com.jalrivio.ruskin.server.rbrinstrument.logger.IRBRLogger;

public interface IMLMPhysicalLogger extends IRBRLogger{

}
