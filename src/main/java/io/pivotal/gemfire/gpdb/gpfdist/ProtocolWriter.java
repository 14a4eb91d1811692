package io.pivotal.gemfire.gpdb.gpfdist;

import java.io.IOException;
import java.io.Writer;
import java.nio.CharBuffer;

/**
 * Base Writer that keeps per-writer byte counts, which subclasses update through the bytesWritten
 * and bytesProcessed hooks. Overrides of these hooks must call super to keep getBytesWritten
 * accurate.
 */
public abstract class ProtocolWriter extends Writer {
  protected long bytesProcessed = 0;
  protected long bytesWritten = 0;

  public ProtocolWriter() {
  }

  public long getBytesWritten() {
    return bytesWritten;
  }

  protected void bytesWritten(long length) {
    bytesWritten += length;
  }

  public abstract void write(CharBuffer cb) throws IOException;

  protected void bytesProcessed(long charsRead) {
    bytesProcessed += charsRead;
  }

  public long getBytesProcessed() {
    return bytesProcessed;
  }

}
