/*
 * Collects TypeCreation entries in the order they are added and builds a Types object from them,
 * converting each entry with toType.
 */
package io.pivotal.gemfire.gpdb.config.xml;

import io.pivotal.gemfire.gpdb.config.Types;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class TypesCreation {
	private final ArrayList<TypeCreation<?>> types = new ArrayList<>();

	/**
	 * The attributes passed in are ignored.
	 */
	public TypesCreation(Attributes atts) {
	}

	public void addType(TypeCreation<?> type) {
		types.add(type);
	}
	
	/**
	 * Returns the internal list itself.
	 */
	public ArrayList<TypeCreation<?>> getTypes() {
		return types;
	}
	
	public Types toTypes() {
		final Types types = new Types();
		for (TypeCreation<?> typeCreation : this.types) {
			types.addType(typeCreation.toType());
		}
		return types;
	}
}
