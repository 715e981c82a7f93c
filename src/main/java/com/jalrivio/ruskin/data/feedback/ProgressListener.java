/*
 * Functional callback, so a lambda can serve, receiving two long progress values.
 */
package com.jalrivio.ruskin.data.feedback;

@FunctionalInterface
public interface ProgressListener {

  void transferred(long num, long size);
}
