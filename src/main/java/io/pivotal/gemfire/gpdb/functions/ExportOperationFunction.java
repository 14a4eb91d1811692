package io.pivotal.gemfire.gpdb.functions;

import io.pivotal.gemfire.gpdb.service.AbstractExportConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.apache.geode.security.ResourcePermission;

/**
 * Runs the shared OperationFunction logic. An export reads the region, so the caller needs
 * DATA:READ permission on that region, and DATA:WRITE as well when it removes the entries.
 */
public class ExportOperationFunction extends OperationFunction
{
	private static final long serialVersionUID = 1L;

	public static final String ID = ExportOperationFunction.class.getName();

	public ExportOperationFunction()
	{
	}

	@Override
	public Collection<ResourcePermission> getRequiredPermissions(String regionName)
	{
		return Collections.singletonList(new ResourcePermission(ResourcePermission.Resource.DATA,
				ResourcePermission.Operation.READ, regionName));
	}

	@Override
	public Collection<ResourcePermission> getRequiredPermissions(String regionName, Object args)
	{
		Collection<ResourcePermission> permissions = new ArrayList<>(getRequiredPermissions(regionName));
		if (((AbstractExportConfiguration) ((Arguments) args).getConfiguration()).isRemoveEntries())
		{
			permissions.add(new ResourcePermission(ResourcePermission.Resource.DATA,
					ResourcePermission.Operation.WRITE, regionName));
		}
		return permissions;
	}

	@Override
	public String getId()
	{
		return ID;
	}
}
