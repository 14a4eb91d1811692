/*
 * Keeps a registry of types keyed by name, links each added type back to this registry, and holds
 * one shared Store reference.
 */
package io.pivotal.gemfire.gpdb.config;

import java.util.HashMap;

public class Types
{
    private HashMap<String, Type<?>> types = new HashMap<>( );

    private Store store;

    public void addType( Type<?> type )
    {
        // A type whose name is already registered replaces the earlier entry.
        types.put( type.getName( ), type );
        type.setTypes( this );
    }

    public Iterable<Type<?>> getTypes()
    {
        return types.values();
    }

    public Type<?> getTypeByName( String name )
    {
        return types.get( name );
    }

    public void setStore( Store store )
    {
        this.store = store;
    }

    public Store getStore( )
    {
        return store;
    }
}
