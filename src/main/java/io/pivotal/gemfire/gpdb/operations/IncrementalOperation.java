/*
 * An Operation that also accepts a list of events of type T.
 */
package io.pivotal.gemfire.gpdb.operations;


import java.util.List;

public interface IncrementalOperation<T> extends Operation {
    void setEvents(final List<T> events) throws OperationException;
}
