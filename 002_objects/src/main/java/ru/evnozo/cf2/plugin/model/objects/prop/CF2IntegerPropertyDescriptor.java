/*
 * Descriptor for integer properties with Long defaults; the type text comes from the resource
 * bundle once at class initialisation, and the enumerable subclass overrides it with its own.
 */
package ru.evnozo.cf2.plugin.model.objects.prop;

import ru.evnozo.cf2.ResourcesStorage;

public class CF2IntegerPropertyDescriptor extends CF2PropertyDescriptor<Long> {

	private static final String PROPERTY_TYPE = ResourcesStorage.getBundle(CF2IntegerPropertyDescriptor.class).getString(
	    "CF2IntegerProperty_Integer");

	public CF2IntegerPropertyDescriptor(String name, String description, int propertyId,
	    Long defaultValue) {
		super(name, description, propertyId, defaultValue);
	}

	@Override
	public String getPropertyType() {
		return PROPERTY_TYPE;
	}
}
