package io.pivotal.gemfire.gpdb.util;

import java.util.ArrayList;
import java.util.List;

public final class Collections {
    private Collections() {

    }

    /**
     * Returns a new list and leaves list unchanged; a null list throws.
     */
    @SafeVarargs
    public static <T> List<T> copyAndAppend(
            List<T> list,
            T ... elements
    ) {
        List<T> result = new ArrayList<T>(list.size() + elements.length);
        result.addAll(list);
        for (T element : elements) {
            result.add(element);
        }
        return result;
    }
}
