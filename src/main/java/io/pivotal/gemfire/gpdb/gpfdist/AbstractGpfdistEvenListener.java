/*
 * Empty implementations of both gpfdist resource callbacks, so a subclass overrides only the add
 * or remove event it needs.
 */
package io.pivotal.gemfire.gpdb.gpfdist;

import java.net.URI;

public abstract class AbstractGpfdistEvenListener implements GpfdistEventListener
{
	/**
	 * No-op
	 */
	@Override
	public void onRemoveResource(String resourceName, Resource resource)
	{
	}

	/**
	 * No-op
	 */
	@Override
	public void onAddResource(String resourceName, Resource resource, URI uri)
	{
	}

}
