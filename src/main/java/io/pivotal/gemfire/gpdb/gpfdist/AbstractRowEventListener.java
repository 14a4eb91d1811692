package io.pivotal.gemfire.gpdb.gpfdist;

/**
 * Convenience abstract class implementation of the RowEventListener interface.
 */
public abstract class AbstractRowEventListener implements RowEventListener {

    private static final long serialVersionUID = 1;

    /**
     * Both hooks do nothing, so subclasses override only the one they need.
     */
    @Override
    public void onBeforeRow(RowEvent event) {
    }

    @Override
    public void onAfterRow(RowEvent event) {
    }

}
