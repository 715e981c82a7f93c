package com.jalrivio.ruskin.data.model.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Helpers for streams.
 */
public final class StreamUtils {

    /**
     * A filter that keeps only the first element seen for each key, for example
     * {@code stream.filter(distinctByKey(Module::getBaseAddress))}. It remembers the keys it has
     * seen, so each stream needs a new one.
     *
     * @param keyExtractor gives the key of an element
     * @return the filter
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        // ConcurrentHashMap keeps the filter usable in a parallel stream, where "first" follows
        // the stream's order only if it is ordered. A null key throws NullPointerException.
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(keyExtractor.apply(t));
    }

    private StreamUtils() {
    }
}
