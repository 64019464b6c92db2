/*
 * Descriptor for decimal properties with Double defaults; its type text is read from the resource
 * bundle once, when the class is initialised, and every instance shares it.
 */
package ru.evnozo.cf2.plugin.model.objects.prop;

import ru.evnozo.cf2.ResourcesStorage;

/**
 * Дескриптор свойства типа: десятичное
 */
public class CF2FloatPropertyDescriptor extends CF2PropertyDescriptor<Double> {

	private static final String PROPERTY_TYPE = ResourcesStorage.getBundle(CF2FloatPropertyDescriptor.class).getString(
	    "CF2FloatProperty_Decimal");

	public CF2FloatPropertyDescriptor(String name, String description, int propertyId,
			Double defaultValue) {
		super(name, description, propertyId, defaultValue);
	}

	@Override
	public String getPropertyType() {
		return PROPERTY_TYPE;
	}

}
