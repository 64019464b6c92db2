/*
 * Descriptor for string properties that offer a fixed list of choices; it keeps the caller's
 * values array as given, without copying it or checking that the default is among the choices, and
 * reports its own type text.
 */
package ru.evnozo.cf2.plugin.model.objects.prop;

import ru.evnozo.cf2.ResourcesStorage;

/**
 * Дескриптор свойства типа: строка с набором выбора
 */
public class CF2StringEnumerablePropertyDescriptor extends CF2StringPropertyDescriptor {

	private static final String PROPERTY_TYPE = ResourcesStorage.getBundle(CF2StringEnumerablePropertyDescriptor.class)
			.getString("CF2StringEnumProperty_Choice");

	/**
	 * Массив значений набора выбора
	 */
	private String[] values;

	public CF2StringEnumerablePropertyDescriptor(String name, String description, int propertyId, String[] values,
			String defaultValue) {
		super(name, description, propertyId, defaultValue);

		this.values = values;
	}

	public String[] getValues() {
		return values;
	}

	@Override
	public String getPropertyType() {
		return PROPERTY_TYPE;
	}

}
