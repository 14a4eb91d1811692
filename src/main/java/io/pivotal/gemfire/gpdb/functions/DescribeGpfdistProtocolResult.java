/*
 * Serializable snapshot of a Gpfdist instance: SSL flag, key and trust store names and types,
 * listen address, hostname, port and idle timeout. The constructor copies each value once, so the
 * object can be sent back as a function result without keeping a reference to the instance.
 */
package io.pivotal.gemfire.gpdb.functions;

import io.pivotal.gemfire.gpdb.gpfdist.Gpfdist;

import java.io.Serializable;

public class DescribeGpfdistProtocolResult implements Serializable
{
    private final boolean ssl;
    private final String keyStore;
    private final String keyStoreType;
    private final String trustStore;
    private final String trustStoreType;
    private final String address;
    private final String hostname;
    private final int port;
    private final long idleTimeout;

    public DescribeGpfdistProtocolResult(Gpfdist gpfdist)
    {
	this.ssl = gpfdist.isSsl();
	this.keyStore = gpfdist.getKeyStore();
	this.keyStoreType = gpfdist.getKeyStoreType();
	this.trustStore = gpfdist.getTrustStore();
	this.trustStoreType = gpfdist.getTrustStoreType();
	this.address = gpfdist.getListenAddress();
	this.hostname = gpfdist.getHostname();
	// The port is read only when the instance reports it has started; otherwise -1 is stored, so a
	// caller can tell an endpoint that has not started by its negative port.
	this.port = gpfdist.isStarted() ? gpfdist.getPort() : -1;
	this.idleTimeout = gpfdist.getIdleTimeout();
    }

    public boolean isSsl()
    {
	return ssl;
    }

    public String getKeyStore()
    {
	return keyStore;
    }

    public String getKeyStoreType()
    {
	return keyStoreType;
    }

    public String getTrustStore()
    {
	return trustStore;
    }

    public String getTrustStoreType()
    {
	return trustStoreType;
    }

    public String getAddress()
    {
	return address;
    }

    public String getHostname()
    {
	return hostname;
    }

    public int getPort()
    {
	return port;
    }

    public long getIdleTimeout()
    {
	return idleTimeout;
    }
}
