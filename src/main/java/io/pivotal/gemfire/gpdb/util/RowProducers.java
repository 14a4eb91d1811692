/*
 * Writes whatever a RowProducer emits into a given file through a character writer.
 */
package io.pivotal.gemfire.gpdb.util;

import io.pivotal.gemfire.gpdb.gpfdist.RowProducer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class RowProducers {

    public static void writeToFile(
            File target,
            RowProducer rowProducer
    ) throws IOException, InterruptedException {
        // FileWriter replaces any existing contents and uses the platform default charset;
        // try-with-resources closes it even when produce throws.
        try (FileWriter fw = new FileWriter(target)) {
            rowProducer.produce(fw);
        }
    }
}
