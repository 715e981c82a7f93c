/*
 * An iterator that can return its next element without consuming it.
 */
package com.jalrivio.ruskin.data.model.sample;

import java.util.Iterator;

public interface PeekIterator<T> extends Iterator<T> {

  T peek();

}
