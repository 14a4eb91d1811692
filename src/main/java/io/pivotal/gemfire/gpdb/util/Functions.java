/*
 * Reduces the list from a Geode ResultCollector to one value, a long total or a boolean OR, by
 * parsing each non-null element's toString() text.
 */
package io.pivotal.gemfire.gpdb.util;

import java.util.List;

import org.apache.geode.cache.execute.FunctionException;
import org.apache.geode.cache.execute.ResultCollector;

public final class Functions {

    public static <T> long sum(ResultCollector<T, List<T>> results) throws FunctionException{
        List<T> result = results.getResult();
        long sum = 0l;
        for(T c: result){
            if(null != c){
                try {
                    sum += Long.parseLong(c.toString());
                } catch (NumberFormatException e) {
                    // Element text that is not a whole number within long range aborts the sum,
                    // carrying that text as the message.
                    throw new FunctionException(c.toString());
                }
            }
        }
        return sum;
    }

    public static <T> boolean any(ResultCollector<T, List<T>> results) throws FunctionException{
        List<T> result = results.getResult();
        boolean finalResult = false;
        for(T c: result){
            if(null != c){
                // Only text equal to "true", ignoring case, counts as true; other text counts as
                // false instead of failing.
                finalResult = finalResult || Boolean.parseBoolean(c.toString());
            }
        }
        return finalResult;
    }
}
