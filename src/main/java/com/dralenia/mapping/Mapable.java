package com.dralenia.mapping;

/**
 * A class whose state goes into a MappedObject and back. map writes the fields, unmap reads them
 * into a fresh instance, which MappedObject.get builds through the public no-arg constructor.
 */
public interface Mapable {

	public void map(MappedObject mappedObject);

	public void unmap(MappedObject mappedObject);
}
