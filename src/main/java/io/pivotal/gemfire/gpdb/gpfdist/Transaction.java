/*
 * An empty class with no fields or methods.
 */
package io.pivotal.gemfire.gpdb.gpfdist;

public class Transaction
{
	
}
