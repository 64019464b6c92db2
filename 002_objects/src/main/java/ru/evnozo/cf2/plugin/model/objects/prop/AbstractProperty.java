package ru.evnozo.cf2.plugin.model.objects.prop;

import ru.evnozo.cf2.plugin.model.objects.DBObject;

/**
 * Property value holder with one typed field per value kind; only the field that matches the
 * descriptor type is meaningful.
 */
public abstract class AbstractProperty extends DBObject {


    //Идентификатор свойства
    protected Integer propertyId;

    //------------------------------------------------------------------
    /**
     * Значение свойства типа: логический.
     */
    protected Boolean booleanValue;

    /**
     * Значение свойства типа: десятичный.
     */
    protected Double floatValue;

    /**
     * Значение свойства типа: целый.
     */
    protected Long integerValue;

    /**
     * Значение свойства типа: строка, лист и динамический.
     */
    protected String stringValue;


    //------------------------------------------------------------------
    /**
     * Возвращает значение свойства типа: логическое.
     *
     * @return значение свойства
     */
    public Boolean getBooleanValue() {
        return booleanValue;
    }

    /**
     * Устанавливает значение свойства типа: логическое.
     *
     * @param booleanValue новое значение данного свойства
     */
    public void setBooleanValue(Boolean booleanValue) {
        this.booleanValue = booleanValue;
    }

    /**
     * Возвращает значение свойства типа: десятичное.
     *
     * @return значение свойства
     */
    public Double getFloatValue() {
        return floatValue;
    }

    /**
     * Устанавливает значение свойства типа: десятичное.
     *
     * @param floatValue новое значение данного свойства
     */
    public void setFloatValue(Double floatValue) {
        this.floatValue = floatValue;
    }

    /**
     * Возвращает значение свойства типа: целое.
     *
     * @return значение свойства
     */
    public Long getIntegerValue() {
        return integerValue;
    }

    /**
     * Устанавливает значение свойства типа: целое.
     *
     * @param integerValue новое значение данного свойства
     */
    public void setIntegerValue(Long integerValue) {
        this.integerValue = integerValue;
    }

    /**
     * Возвращает значение свойства.
     *
     * @return значение свойства
     */
    public Object getValue() {
        // The descriptor decides which field is returned; a null descriptor or a string-typed
        // descriptor falls through to stringValue.
        if (getPropertyDescriptor() instanceof CF2IntegerPropertyDescriptor) {
            // Enumerable integer descriptors extend the integer descriptor, so they also take this
            // branch and return the Long value.
            return integerValue;
        } else if (getPropertyDescriptor() instanceof CF2BooleanPropertyDescriptor) {
            return booleanValue;
        } else if (getPropertyDescriptor() instanceof CF2FloatPropertyDescriptor) {
            return floatValue;
        }
        // The string field serves string, list and dynamic kinds alike.
        return stringValue;
    }

    public Integer getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(Integer propertyId) {
        this.propertyId = propertyId;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    /**
     * Subclasses resolve the descriptor themselves; getValue depends on it and calls it up to
     * three times.
     */
    public abstract CF2PropertyDescriptor getPropertyDescriptor();
}
