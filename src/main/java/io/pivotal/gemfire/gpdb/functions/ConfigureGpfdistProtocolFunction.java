/*
 * Reconfigures this member's gpfdist server in place: it stops the server, applies a new port
 * range and idle timeout or the defaults, and optionally starts it again. Before anything changes,
 * the current settings are captured in an Arguments value. If the restart fails, those settings
 * are put back and the server is left stopped. On success the captured values go back as the
 * result data, so the caller sees what was replaced. A null server instance or null arguments skip
 * all of this and give an ERROR result.
 */
package io.pivotal.gemfire.gpdb.functions;

import io.pivotal.gemfire.gpdb.cli.PortRange;
import io.pivotal.gemfire.gpdb.gpfdist.Gpfdist;

import java.io.Serializable;

import org.apache.geode.cache.execute.FunctionContext;
import org.apache.geode.management.cli.CliFunction;
import org.apache.geode.management.internal.functions.CliFunctionResult;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigureGpfdistProtocolFunction extends CliFunction<ConfigureGpfdistProtocolFunction.Arguments> {

	private static final long serialVersionUID = 1L;
	private static final Logger log = LogManager.getLogger();
	public static final String ID = ConfigureGpfdistProtocolFunction.class.getName();

	public CliFunctionResult executeFunction(FunctionContext<Arguments> context) {
		Gpfdist gpfdist = Gpfdist.getInstance(false);
		Arguments args = context.getArguments();
		if (gpfdist != null && args != null) {
			// Snapshot of the current range and timeout, with both flags false, taken before stop;
			// it is both the rollback source and the success payload.
			Arguments originalValues = new Arguments(gpfdist.getPortRange(), gpfdist.getIdleTimeout(), false, false);
			// The server is stopped even when startServer is false, so a call without start leaves
			// gpfdist down with the new settings.
			gpfdist.stop();
			if (args.isResetToDefaults()) {
				// Reset overwrites any range or timeout sent in the same call, so the defaults win
				// over explicit values.
				args.portRange = Gpfdist.DEFAULT_PORT_RANGE;
				args.idleTimeout = Gpfdist.DEFAULT_IDLE_TIMEOUT;
			}
			// A null field keeps the current setting; for example, sending only an idle timeout
			// leaves the port range unchanged.
			if (args.getPortRange() != null) {
				gpfdist.setPortRange(args.getPortRange());
			}
			if (args.getIdleTimeout() != null) {
				gpfdist.setIdleTimeout(args.getIdleTimeout());
			}
			if (args.startServer) {
				try {
					gpfdist.start();
				} catch (Exception e) {
					log.debug("ConfigureGpfdistProtocolFunction failed because jetty server could not be restarted.", e);
					// Rollback restores the captured range and timeout but does not start the
					// server again.
					gpfdist.setPortRange(originalValues.getPortRange());
					gpfdist.setIdleTimeout(originalValues.getIdleTimeout());
					gpfdist.stop();
					return new CliFunctionResult(context.getMemberName(), CliFunctionResult.StatusState.ERROR, e.getMessage());
				}
			}
			log.debug("ConfigureGpfdistProtocolFunction successful");
			// The result data is the pre-change snapshot, not the settings just applied.
			return new CliFunctionResult(context.getMemberName(), originalValues, "gpfdist listening on port " + gpfdist.getPort());
		}
		log.debug("ConfigureGpfdistProtocolFunction failed.");
		return new CliFunctionResult(context.getMemberName(), CliFunctionResult.StatusState.ERROR, "ConfigureGpfdistProtocolFunction failed.");
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public boolean isHA() {
		return false;
	}

	/**
	 * Serializable carrier sent to each member. The range and timeout may be null and are
	 * overwritten by executeFunction when resetToDefaults is set.
	 */
	public static class Arguments implements Serializable {

		private static final long serialVersionUID = 1L;
		private PortRange portRange;
		private Long idleTimeout;
		private boolean resetToDefaults;
		private boolean startServer;

		public Arguments(PortRange portRange, Long idleTimeout, boolean resetToDefaults, boolean startServer) {
			this.portRange = portRange;
			this.idleTimeout = idleTimeout;
			this.resetToDefaults = resetToDefaults;
			this.startServer = startServer;
		}

		public PortRange getPortRange() {
			return portRange;
		}

		public Long getIdleTimeout() {
			return idleTimeout;
		}

		public boolean isResetToDefaults() {
			return resetToDefaults;
		}

		public boolean isStartServer() {
			return startServer;
		}
	}
}
