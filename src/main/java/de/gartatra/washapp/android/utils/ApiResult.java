package de.gartatra.washapp.android.utils;

import java.util.Collection;

/**
 * Result of a request: the data, or null for an error.
 */
public class ApiResult<T> {

    /**
     * Null is the error marker, so a request whose real result is null cannot be told apart from a
     * failure.
     */
    private final T data;

    public ApiResult(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    /**
     * An error result carries no data.
     */
    public boolean hasError() {
        return data == null;
    }

    /**
     * True for an error result and for an empty collection.
     */
    public boolean hasNoData() {
        // Only Collections count as empty. An empty array or string is still data.
        return data == null || (data instanceof Collection && ((Collection<?>) data).isEmpty());
    }
}
