/*
 * Descriptor for plain string properties with String defaults; the type text is read from the
 * resource bundle once at class initialisation and getPropertyType returns it unchanged.
 */
package ru.evnozo.cf2.plugin.model.objects.prop;

import ru.evnozo.cf2.ResourcesStorage;

/**
 * Дескриптор свойства типа: строка
 */
public class CF2StringPropertyDescriptor extends CF2PropertyDescriptor<String> {

	private static final String PROPERTY_TYPE = ResourcesStorage.getBundle(CF2StringPropertyDescriptor.class).getString(
	    "CF2StringProperty_String");

	public CF2StringPropertyDescriptor(String name, String description, int propertyId,
			String defaultValue) {
		super(name, description, propertyId, defaultValue);
	}

	@Override
	public String getPropertyType() {
		return PROPERTY_TYPE;
	}

}
