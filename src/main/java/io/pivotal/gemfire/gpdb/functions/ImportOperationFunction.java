/*
 * Import variant of OperationFunction. It inherits all of its execution and overrides only the ID
 * and the permission check, which asks for DATA WRITE on the target region because an import
 * writes entries into it.
 */
package io.pivotal.gemfire.gpdb.functions;

import java.util.Collection;
import java.util.Collections;

import org.apache.geode.security.ResourcePermission;

public class ImportOperationFunction extends OperationFunction
{
	private static final long serialVersionUID = 1L;

	public static final String ID = ImportOperationFunction.class.getName();

	public ImportOperationFunction()
	{
	}

	@Override
	public Collection<ResourcePermission> getRequiredPermissions(String regionName)
	{
		return Collections.singletonList(new ResourcePermission(ResourcePermission.Resource.DATA,
				ResourcePermission.Operation.WRITE, regionName));
	}

	@Override
	public String getId()
	{
		return ID;
	}
}
