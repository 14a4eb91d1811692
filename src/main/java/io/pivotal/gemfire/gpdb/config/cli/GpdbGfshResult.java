package io.pivotal.gemfire.gpdb.config.cli;

import io.pivotal.gemfire.gpdb.service.ExportResult;
import io.pivotal.gemfire.gpdb.service.ExportType;
import io.pivotal.gemfire.gpdb.service.ImportResult;

import java.io.Serializable;

import org.apache.geode.management.internal.cli.result.model.DataResultModel;
import org.apache.geode.management.internal.cli.result.model.ResultModel;

/**
 * Provides means of creating GPDB specific instances of {@link ResultModel}.
 */
public class GpdbGfshResult implements Serializable {

  private static final long serialVersionUID = 1L;

  private static final String GREENPLUM_ROWS_SKIPPED = "Greenplum rows skipped";
  private static final String GREENPLUM_ROWS_UPDATED = "Greenplum rows updated";
  private static final String GREENPLUM_ROWS_INSERTED = "Greenplum rows inserted";


  /**
   * Builds a {@link ResultModel} from the provided GemFire rows exported and GPDB rows
   * updated/inserted during an Export operation.
   *
   * @param exportType the type of export operations
   * @param exportResult the counts collected by the export operation
   * @param removeAllEntries whether the number of removed GemFire entries is reported
   * @param duration the duration of the export
   * @return a {@link ResultModel} containing the gfsh information about the executed Export operation
   */
  public static ResultModel forExportResult(ExportType exportType, ExportResult exportResult, boolean removeAllEntries, double duration) {
    ResultModel result = new ResultModel();
    // All values go into one data section with the id "0".
    DataResultModel dataResultModel = result.addData("0");
    dataResultModel.addData("GemFire entries exported", exportResult.getExportedCount());
    if (removeAllEntries)
      dataResultModel.addData("GemFire entries removed", exportResult.getRemovedCount());
    // Skipped rows are the exported rows that were neither updated nor inserted. For example, 10
    // exported, 7 updated and 0 inserted gives 3 skipped. Only UPDATE and INSERT_MISSING report
    // this count.
    final int skippedCount = exportResult.getExportedCount() - exportResult.getUpdatedCount() - exportResult.getInsertedCount();
    // UPSERT and INSERT_ALL report no skipped rows. Any other export type adds no Greenplum counts
    // at all.
    switch (exportType) {
      case UPSERT:
        dataResultModel.addData(GREENPLUM_ROWS_UPDATED, exportResult.getUpdatedCount());
        dataResultModel.addData(GREENPLUM_ROWS_INSERTED, exportResult.getInsertedCount());
        break;
      case UPDATE:
        dataResultModel.addData(GREENPLUM_ROWS_UPDATED, exportResult.getUpdatedCount());
        dataResultModel.addData(GREENPLUM_ROWS_SKIPPED, skippedCount);
        break;
      case INSERT_ALL:
        dataResultModel.addData(GREENPLUM_ROWS_INSERTED, exportResult.getInsertedCount());
        break;
      case INSERT_MISSING:
        dataResultModel.addData(GREENPLUM_ROWS_INSERTED, exportResult.getInsertedCount());
        dataResultModel.addData(GREENPLUM_ROWS_SKIPPED, skippedCount);
        break;
      default:
        break;
    }
    // Seconds are shown with two decimals in the default locale, so 1.236 becomes "1.24s". The
    // decimal separator can differ between locales.
    dataResultModel.addData("Duration", String.format("%.2fs", duration));
    return result;
  }

  /**
   * Builds a {@link ResultModel} of gfsh information about the import operation performed.
   */
  public static ResultModel forImportResult(ImportResult importedResult, double duration) {
    ResultModel result = new ResultModel();
    DataResultModel dataResultModel = result.addData("0");
    dataResultModel.addData("GemFire entries imported", importedResult.getImportedCount());
    dataResultModel.addData("Duration", String.format("%.2fs", duration));
    return result;
  }
}
