package io.pivotal.gemfire.gpdb.gpfdist;

import java.net.URI;

/**
 * GpfdistEvents
 *
 */
public interface GpfdistEventListener
{
	/**
	 * Fired just after a resource is removed from a gpfdist.
	 * 
	 * @param resourceName The resource name
	 * @param resource The resource
	 */
	void onRemoveResource(String resourceName, Resource resource);

	/**
	 * Fired just after a resource is added to a gpfdist.
	 * 
	 * @param resourceName The resource name
	 * @param resource The resource
	 * @param uri The resource URI
	 */
	void onAddResource(String resourceName, Resource resource, URI uri);

}
