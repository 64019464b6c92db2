/*
 * Describes a boolean property and turns a Boolean value into display text, using the custom
 * yes/no labels when they are given and resource strings otherwise.
 */
package ru.evnozo.cf2.plugin.model.objects.prop;

import ru.g4.io3.ui.resources.ResourceBundleHandler;
import ru.g4.utils.resources.IResourceBundleWrapper;
import ru.evnozo.cf2.ResourcesStorage;

/**
 * Дескриптор свойства типа: логическое
 */
public class CF2BooleanPropertyDescriptor extends CF2PropertyDescriptor<Boolean> {

	/**
	 * Bundle for this class, loaded once, that supplies the undefined-value text and the type
	 * text.
	 */
	private static final IResourceBundleWrapper bundle = ResourcesStorage
			.getBundle(CF2BooleanPropertyDescriptor.class);

	/**
	 * Значение "да"
	 */
	private String trueValue;

	/**
	 * Значение "нет"
	 */
	private String falseValue;

	/**
	 * Leaves both labels null, so getStringValue always falls back to the shared resource texts.
	 */
	public CF2BooleanPropertyDescriptor(String name, String description, int propertyId,
			boolean defaultValue) {
		super(name, description, propertyId, defaultValue);
	}

	public CF2BooleanPropertyDescriptor(String name, String description, int propertyId,
			Boolean defaultValue, String trueValue, String falseValue) {
		super(name, description, propertyId, defaultValue);
		this.trueValue = trueValue;
		this.falseValue = falseValue;
	}

	public String getTrueValue() {
		return trueValue;
	}

    public String getFalseValue() {
        return falseValue;
    }


	/**
	 * Null gives the undefined-value resource. True gives trueValue or "Button_Yes", and false
	 * gives falseValue or "Button_No", with each label checked for null separately.
	 */
	public String getStringValue(Boolean value) {
		if (value == null) {
			return bundle.getString("PropertyValue_Undefined");
		}
		if (value.booleanValue()) {
			return trueValue != null ? trueValue : ResourceBundleHandler.getString("Button_Yes");
		}
		return falseValue != null ? falseValue : ResourceBundleHandler.getString("Button_No");
	}

	@Override
	public String getPropertyType() {
		return bundle.getString("CF2BooleanProperty_Logical");
	}

}
