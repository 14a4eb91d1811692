/*
 * Handles gpfdist-style HTTP exchanges. A GET streams rows out of the RowProducer that the shared
 * Gpfdist instance holds for the resource and transaction id, using a protocol "1" writer. A POST
 * feeds the request body through a protocol "0" reader into the matching RowConsumer. Both methods
 * first require the four X-GP headers and a non-empty path. The reader and writer factories wrap
 * each stream so every byte counted is also added to the shared Gpfdist byte counters.
 */
package io.pivotal.gemfire.gpdb.gpfdist;

import io.pivotal.gemfire.gpdb.util.UnsupportedDataTypeException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.geode.internal.util.StopWatch;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.StringUtils;

public class GpfdistServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger log = LogManager.getLogger();
	/**
	 * Read from the "bufferSize" system property, falling back to 8128. getBufferSize uses
	 * whichever is larger, this or the response's own buffer size.
	 */
	private static final int DEFAULT_BUFFER_SIZE = Integer.getInteger("bufferSize", 8128);

	public static final String HEADER_PROTOCOL = "X-GP-PROTO";
	public static final String HEADER_TRANSACTION_ID = "X-GP-XID";
	public static final String HEADER_SEGMENT_ID = "X-GP-SEGMENT-ID";
	public static final String HEADER_SEGMENT_COUNT = "X-GP-SEGMENT-COUNT";
	public static final String PROTOCOL_1 = "1";
	public static final String PROTOCOL_0 = "0";
	private static final String CHARACTER_ENCODING = "UTF-8";
	private static final String CONTENT_TYPE = "text/plain";
	private static final String HEADER_CACHE_CONTROL = "Cache-Control";
	private static final String CACHE_CONTROL_NO_CACHE = "no-cache";

	public GpfdistServlet() {
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The log levels are read once, so one request logs consistently even if the level changes
		// mid-request.
		boolean traceEnabled = log.isTraceEnabled();
		boolean debugEnabled = log.isDebugEnabled();

		try {
			if (traceEnabled) {
				logHeaders(request);
			}

			// Set before anything is written, because headers can no longer change once the
			// response is committed.
			response.setContentType(CONTENT_TYPE);
			response.setCharacterEncoding(CHARACTER_ENCODING);

			String protocol = request.getHeader(HEADER_PROTOCOL);
			String transactionId = request.getHeader(HEADER_TRANSACTION_ID);
			String segmentCount = request.getHeader(HEADER_SEGMENT_COUNT);
			String segmentId = request.getHeader(HEADER_SEGMENT_ID);
			String resource = getResourceName(request);

			if (debugEnabled) {
				log.debug("doGet: begin: resource={}, transactionId={}, segmentId={}", resource, transactionId, segmentId);
			}

			// All five values must be present and non-empty. The segment count is only checked for
			// presence here, not otherwise used.
			if (StringUtils.isEmpty(resource) || StringUtils.isEmpty(protocol) || StringUtils.isEmpty(transactionId) || StringUtils.isEmpty(segmentCount) || StringUtils.isEmpty(segmentId)) {
				log.error("Not gpfdist protocol.");
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Not gpfdist protocol.");
				return;
			}

			// Downloads accept only protocol "1".
			if (!PROTOCOL_1.equals(protocol)) {
				log.error("Unsupported protocol {}.", protocol);
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unsupported protocol.");
				return;
			}

			// The accepted protocol is echoed back, and caching is disabled because each GET
			// yields that transaction's data.
			response.addHeader(HEADER_PROTOCOL, protocol);
			response.addHeader(HEADER_CACHE_CONTROL, CACHE_CONTROL_NO_CACHE);

			// handle request
			StopWatch stopWatch = new StopWatch(true);
			long length = 0;
			int rows = 0;

			// If the lookup returns null, try-with-resources skips the close, so the null check
			// below is reached safely. The producer is closed on every exit path, including the
			// 404 return.
			try (RowProducer rowProducer = Gpfdist.getInstance().getRowProducer(resource, transactionId)) {
				if (null == rowProducer) {
					log.error("Resource {} not found.", resource);
					response.sendError(HttpServletResponse.SC_NOT_FOUND, "resource not found.");
					return;
				}
				// make protocol writer
				try (ProtocolWriter protocolWriter = getProtocolWriter(response, protocol)) {
					try {
						// write rows
						rows = rowProducer.produce(protocolWriter);
						// Closing here, before getBytesWritten, lets the count include whatever
						// the close writes out. The enclosing try-with-resources then closes the
						// writer a second time.
						protocolWriter.close();
						length = protocolWriter.getBytesWritten();
					} catch (UnsupportedDataTypeException e) {
						response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, e.getMessage());
						return;
					}
				}
			}

			if (debugEnabled) {
				log.debug("doGet: end: resource={}, transactionId={}, segmentId={}, total={}, time={}, rows={}", resource, transactionId, segmentId, length, stopWatch.elapsedTimeMillis(), rows);
			}

		} catch (IOException e) {
			log.catching(e);
			throw e;
		} catch (Throwable e) {
			log.catching(e);
			throw new ServletException(e);
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		boolean traceEnabled = log.isTraceEnabled();
		boolean debugEnabled = log.isDebugEnabled();

		try {
			if (traceEnabled) {
				logHeaders(request);
			}

			response.setContentType(CONTENT_TYPE);
			response.setCharacterEncoding(CHARACTER_ENCODING);

			String protocol = request.getHeader(HEADER_PROTOCOL);
			String transactionId = request.getHeader(HEADER_TRANSACTION_ID);
			String segmentCount = request.getHeader(HEADER_SEGMENT_COUNT);
			String segmentId = request.getHeader(HEADER_SEGMENT_ID);
			String resource = getResourceName(request);
			int contentLength = request.getContentLength();

			if (debugEnabled) {
				log.debug("doPost: begin: resource={}, transactionId={}, segmentId={}, length={}", resource, transactionId, segmentId, contentLength);
			}

			if (StringUtils.isEmpty(resource) || StringUtils.isEmpty(protocol) || StringUtils.isEmpty(transactionId) || StringUtils.isEmpty(segmentCount) || StringUtils.isEmpty(segmentId)) {
				log.error("Not gpfdist protocol.");
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Not gpfdist protocol.");
				return;
			}

			// Uploads accept only protocol "0", the mirror of doGet accepting only "1".
			if (!PROTOCOL_0.equals(protocol)) {
				log.error("Unsupported protocol {}.", protocol);
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unsupported protocol.");
				return;
			}

			// handle request
			StopWatch stopWatch = new StopWatch(true);
			long length = 0;
			int rows = 0;

			// Only an explicit zero length skips reading. getContentLength returns -1 when the
			// length is unknown, for example with a chunked body, and that case is still read.
			if (0 != contentLength) {

				// The path is derived separately from resource. A bare "/" stays "/" here, whereas
				// getResourceName would turn it into "" and the request would already have been
				// rejected above.
				String path = request.getPathInfo();
				if (path != null && path.length() > 1) {
					path = path.substring(1);
				}

				try (ProtocolReader protocolReader = getProtocolReader(request, protocol)) {
					// getProtocolReader returns null for anything but "0". The protocol check
					// above already excludes that, so this is a second guard.
					if (null == protocolReader) {
						log.error("Unsupported protocol {}.", protocol);
						response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unsupported protocol.");
						return;
					}

					// read rows
					try (RowConsumer rowConsumer = Gpfdist.getInstance().getRowConsumer(path, transactionId)) {
						if (null == rowConsumer) {
							log.error("Resource {} not found.", resource);
							response.sendError(HttpServletResponse.SC_NOT_FOUND, "resource not found.");
							return;
						}
						rows = rowConsumer.consume(protocolReader);
					} catch (Throwable e) {
						log.catching(e);
						response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
						return;
					}
					// Read only after the consumer has closed, so it covers every byte the
					// consumer pulled.
					length = protocolReader.getBytesRead();
				}
			}

			if (debugEnabled) {
				log.debug("doPost: end: resource={}, transactionId={}, segmentId={}, rows={}, length={}, time={}", resource, transactionId, segmentId, rows, length, stopWatch.elapsedTimeMillis());
			}

		} catch (IOException e) {
			log.catching(e);
			throw e;
		} catch (Throwable e) {
			log.catching(e);
			throw new ServletException(e);
		}
	}

	/**
	 * Drops the leading slash of the path info, e.g. "/orders" gives "orders"; no path info gives
	 * no resource.
	 */
	private static String getResourceName(HttpServletRequest request) {
		// A path info of "/" gives the empty string, which both doGet and doPost reject as not
		// gpfdist.
		return StringUtils.isEmpty(request.getPathInfo()) ? null : request.getPathInfo().substring(1);
	}

	protected void logHeaders(HttpServletRequest request) {
		for (Enumeration<String> e = request.getHeaderNames(); e.hasMoreElements();) {
			String n = e.nextElement();
			// getHeader returns only the first value of a repeated header, so extra values are not
			// logged.
			log.trace("{}: HEADER: {}: {}", request.getMethod(), n, request.getHeader(n));
		}
	}

	/**
	 * The anonymous subclass calls super first, so the writer's own count, read by doGet, stays
	 * correct while the same amount is added to the shared Gpfdist total. Any protocol other than
	 * "1" yields null.
	 */
	protected ProtocolWriter getProtocolWriter(HttpServletResponse response, String protocol) throws IOException {
		AtomicLong gpfdistBytesWritten = Gpfdist.getInstance().bytesWritten;
		switch (protocol) {
		case PROTOCOL_1:
			return new Protocol1Writer(response.getOutputStream(), Charset.forName(CHARACTER_ENCODING), getBufferSize(response)) {
				@Override
				protected void bytesWritten(long length) {
					super.bytesWritten(length);
					gpfdistBytesWritten.addAndGet(length);
				}
			};
		}
		return null;
	}

	protected ProtocolReader getProtocolReader(HttpServletRequest request, String protocol) throws IOException {
		AtomicLong gpfdistBytesRead = Gpfdist.getInstance().bytesRead;
		switch (protocol) {
		case PROTOCOL_0:
			// Mirrors getProtocolWriter: per-request counting through super, plus the shared
			// bytesRead total, for protocol "0" only.
			return new Protocol0Reader(request.getInputStream(), Charset.forName(CHARACTER_ENCODING)) {
				@Override
				protected void bytesRead(long length) {
					super.bytesRead(length);
					gpfdistBytesRead.addAndGet(length);
				}
			};
		}
		return null;
	}

	private static final int getBufferSize(HttpServletResponse response) {
		// For example, a 4096-byte response buffer gives 8128, while a 16384-byte one gives 16384.
		return Math.max(response.getBufferSize(), DEFAULT_BUFFER_SIZE);
	}

}
