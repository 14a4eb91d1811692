package io.pivotal.gemfire.gpdb.util;

import java.util.ArrayList;
import java.util.List;

public final class Collections {
    private Collections() {

    }

    /**
     * Returns a new list and leaves input1 unchanged; a null input1 throws.
     */
    @SafeVarargs
    public static <T> List<T> copyAndAppend(
            List<T> input1,
            T ... input2
    ) {
        List<T> result = new ArrayList<T>(input1.size() + input2.length);
        result.addAll(input1);
        for (T n : input2) {
            result.add(n);
        }
        return result;
    }
}
