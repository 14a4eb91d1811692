/*
 * Reduces the list gathered by a Geode ResultCollector to one value. sum adds numeric results; the
 * extract methods require exactly one CliFunctionResult wrapping the expected result type; any and
 * all fold results into a boolean. Each method calls getResult(), which waits for the function to
 * finish, and failures surface as FunctionException.
 */
package io.pivotal.gemfire.gpdb.util;

import io.pivotal.gemfire.gpdb.service.ExportResult;
import io.pivotal.gemfire.gpdb.service.ImportResult;

import java.util.List;

import org.apache.geode.cache.execute.FunctionException;
import org.apache.geode.cache.execute.ResultCollector;
import org.apache.geode.management.internal.functions.CliFunctionResult;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ResultCollectorReducers {

  private final static Logger log = LogManager.getLogger();

  public static <T> int sum(ResultCollector<T, List<T>> results) throws FunctionException {
    List<T> result = results.getResult();
    int sum = 0;
    for (T c : result) {
      // Null results are skipped, and every other result is parsed from its toString(). Results
      // "3" and 4 therefore add to 7, while a non-numeric result aborts with its text as the
      // message.
      if (null != c) {
        try {
          sum += Integer.parseInt(c.toString());
        } catch (NumberFormatException e) {
          throw new FunctionException(c.toString());
        }
      }
    }
    return sum;
  }

  public static <T> ExportResult extractExportResult(ResultCollector<T, List<T>> resultCollector) throws FunctionException {
    T result = extractSingleResult(resultCollector);

    if (!(result instanceof CliFunctionResult)){
      throw new FunctionException(result.toString());
    }
    // A CliFunctionResult whose payload is not an ExportResult has that payload cast to Throwable
    // and used as the cause of the thrown exception.
    if (!(((CliFunctionResult) result).getResultObject() instanceof ExportResult)) {
      throw new FunctionException((Throwable)((CliFunctionResult) result).getResultObject());
    }
    return (ExportResult) ((CliFunctionResult) result).getResultObject();
  }

  public static <T> ImportResult extractImportResult(ResultCollector<T, List<T>> resultCollector) {
    T result = extractSingleResult(resultCollector);

    if (!(result instanceof CliFunctionResult)){
      throw new FunctionException(result.toString());
    }
    if (!(((CliFunctionResult) result).getResultObject() instanceof ImportResult)) {
      throw new FunctionException((Throwable)((CliFunctionResult) result).getResultObject());
    }
    return (ImportResult) ((CliFunctionResult) result).getResultObject();
  }

  private static <T> T extractSingleResult(ResultCollector<T, List<T>> resultCollector) {
    List<T> results = resultCollector.getResult();

    int resultsSize = results.size();
    // Zero results and several results both fail here, because the callers route the operation
    // function to a single member.
    if (resultsSize != 1) {
      log.error("OperationFunction should be executed on single member and return single result; resultCollector size: " + resultsSize);
      throw new FunctionException("Error collecting result of GPDB operation.");
    }

    return results.iterator().next();
  }

  public static <T> boolean any(ResultCollector<T, List<T>> results) throws FunctionException {
    List<T> result = results.getResult();
    boolean finalResult = false;
    for (T c : result) {
      // A CliFunctionResult counts through isSuccessful(), and every non-null result is also
      // parsed as a boolean from its text, so one true from any member makes the answer true; an
      // empty list gives false.
      if(c instanceof CliFunctionResult) {
        finalResult = finalResult || ((CliFunctionResult) c).isSuccessful();
      }
      if (null != c) {
        finalResult = finalResult || Boolean.parseBoolean(c.toString());
      }
    }
    return finalResult;
  }

  public static <T> boolean all(ResultCollector<T, List<T>> results) throws FunctionException {
    List<T> result = results.getResult();
    boolean finalResult = true;
    // Mirrors any, but with && and a starting value of true, so an empty list or one holding only
    // nulls gives true.
    for (T c : result) {
      if(c instanceof CliFunctionResult) {
        finalResult = finalResult && ((CliFunctionResult) c).isSuccessful();
      }
      if (null != c) {
        finalResult = finalResult && Boolean.parseBoolean(c.toString());
      }
    }
    return finalResult;
  }

}
