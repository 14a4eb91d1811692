package io.pivotal.gemfire.gpdb.gpfdist;

import java.io.Reader;

/**
 * Subclasses add to this running total through bytesRead; it is never reset.
 */
public abstract class ProtocolReader extends Reader
{
  protected long bytesRead = 0;

  public long getBytesRead()
  {
    return bytesRead;
  }

  protected void bytesRead(long length)
  {
    bytesRead += length;
  }
}
