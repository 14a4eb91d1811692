package io.pivotal.gemfire.gpdb.util;

import org.apache.geode.cache.execute.FunctionAdapter;
import org.apache.geode.cache.execute.FunctionContext;
import org.apache.geode.cache.execute.FunctionException;
import org.apache.geode.cache.execute.RegionFunctionContext;

/**
 * A RegionFunctionAdapter must be executed on a region by specifying filters
 * using {@link FunctionService#onRegion(org.apache.geode.cache.Region)}.
 * In contrast to {@link FunctionAdapter}, which can optionally act on a Region,
 * filter, or argument.
 * 
 */
public abstract class RegionFunctionAdapter extends FunctionAdapter {
  private static final long serialVersionUID = 1L;

  /**
   * Delegates to {@link #execute(RegionFunctionContext)}; fails if the
   * function was not executed on a region.
   * 
   * @see FunctionContext
   */
  public final void execute(FunctionContext context) {
    try {
      // Any other context type fails this cast and is reported as a FunctionException pointing to
      // onRegion. A ClassCastException thrown inside the region execute is reported the same way.
      execute((RegionFunctionContext) context);
    } catch (ClassCastException e) {
      throw new FunctionException("This is a data aware function, and has to be called using FunctionService.onRegion.", e);
    }
  }

  /**
   * Execute this function using the provided {@link RegionFunctionContext}.
   * 
   * @see RegionFunctionContext
   */
  public abstract void execute(RegionFunctionContext context);

  /**
   * Returns true by default.
   * 
   * @see FunctionAdapter#optimizeForWrite()
   */
  public boolean optimizeForWrite() {
    // True makes Geode run the function on the members that hold the primary buckets.
    return true;
  }
}
