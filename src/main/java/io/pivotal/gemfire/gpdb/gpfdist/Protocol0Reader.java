package io.pivotal.gemfire.gpdb.gpfdist;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Reads gpfdist protocol 0: the body is the plain encoded text, with no framing. Raw bytes are
 * reported through bytesRead as they arrive.
 */
public class Protocol0Reader extends ProtocolReader
{
  private final InputStreamReader in;

  public Protocol0Reader(InputStream in, Charset cs)
  {
    this.in = new InputStreamReader(new FilterInputStream(in) {
      @Override
      public int read() throws IOException
      {
        int b = super.read();
        if (-1 != b) {
          bytesRead(1);
        }
        return b;
      }

      @Override
      public int read(byte[] b, int off, int len) throws IOException
      {
        int n = super.read(b, off, len);
        if (n > 0) {
          bytesRead(n);
        }
        return n;
      }
    }, cs);
  }

  @Override
  public int read(char[] cbuf, int off, int len) throws IOException
  {
    return in.read(cbuf, off, len);
  }

  @Override
  public void close() throws IOException
  {
    in.close();
  }
}
