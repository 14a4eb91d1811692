package io.pivotal.gemfire.gpdb.cli;

import java.io.Serializable;

/**
 * Helper class to work with port range specifications.
 * <p>
 *
 * A port range specification is a single port or a range of ports;
 * either are valid for the "gpfdist" endpoint.
 */
public class PortRange implements Serializable {
    private static int MIN_PORT = 0;
    private static int MAX_PORT = 65535;

    private int lowerBound;
    private int upperBound;

    /**
     * The port range specification; the original string when parsed, otherwise "lower:upper"
     */
    private String portRangeSpec;

    /**
     * Construct a new port range from lower and upper range bounds
     *
     * @param lowerBound the lowest port of the range
     * @param upperBound the highest port of the range
     */
    PortRange(int lowerBound, int upperBound) {
        // Equal bounds are accepted and give a single-port range, e.g. 8080:8080.
        if (lowerBound > upperBound) {
            throw new IllegalArgumentException("port range lower bound must be less than upper bound");
        }

        // Because lower is at most upper at this point, checking lower against 0 and upper against
        // 65535 keeps both ends within 0..65535.
        if (lowerBound < MIN_PORT || upperBound > MAX_PORT) {
            throw new IllegalArgumentException("port range must be in the range 0:65535");
        }

        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.portRangeSpec = String.valueOf(lowerBound) + ":" + String.valueOf(upperBound);
    }

    /**
     * Factory method to build a port range from a string specification
     *
     * @param range a port range specification, either a port "port" or a range: "port:port" or "port-port"
     * @return the complete port range
     */
    public static PortRange of(String range) {
        // The split happens at most once, on ':' or '-'. So "8080-8280" gives [8080, 8280],
        // "1:2:3" leaves "2:3" to fail parsing, and "-5" gives an empty first token that fails
        // parsing. A null range throws NullPointerException here.
        String[] tokens = range.split("[:-]", 2);

        try {
            int lowerBound, upperBound;

            lowerBound = Integer.parseInt(tokens[0]);

            // A single port such as "8080" gives lower = upper = 8080.
            if (tokens.length < 2) {
                upperBound = lowerBound;
            } else {
                upperBound = Integer.parseInt(tokens[1]);
            }

            PortRange portRange = new PortRange(lowerBound, upperBound);
            // The caller's text is kept, so "8080-8280" keeps its dash instead of the normalized
            // "8080:8280".
            portRange.portRangeSpec = range;

            return portRange;
        } catch (NumberFormatException e) {
            // Only parse failures are rewrapped. Bound violations from the constructor propagate
            // with their own messages.
            throw new IllegalArgumentException("Unable to parse '" + range + "' as a valid port range");
        }

    }

    /**
     * The spec string is left out, so two ranges parsed from "80-90" and "80:90" print the same.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("PortRange[");

        builder.append("lowerBound=").append(lowerBound).append("; ");
        builder.append("upperBound=").append(upperBound);

        builder.append("]");

        return builder.toString();
    }

    /**
     * Get the lower bound of this port range
     * @return port lower bound
     */
    public int getLowerBound() {
        return lowerBound;
    }

    /**
     * Get the upper bound of this port range
     * @return port upper bound
     */
    public int getUpperBound() {
        return upperBound;
    }

    /**
     * Get the port range specification
     * @return the port range specification
     */
    public String getPortRangeSpec() {
        return portRangeSpec;
    }
}
