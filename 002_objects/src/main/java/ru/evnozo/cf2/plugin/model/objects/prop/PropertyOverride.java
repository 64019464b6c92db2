/*
 * Persistent record that ties an object to a class property, together with a replacement value
 * held in one of four typed slots: logical, decimal, integer or string. Each slot is a boxed type,
 * so it can stay null.
 */
package ru.evnozo.cf2.plugin.model.objects.prop;

import ru.evnozo.cf2.plugin.model.objects.CObject;
import ru.evnozo.cf2.plugin.model.objects.DBObject;

/**
 * Переопределённое для объекта значение свойства класса
 */
public class PropertyOverride extends DBObject {

    /**
     * DBObject is Serializable, and this fixed value keeps the serialization id from being derived
     * from the class shape.
     */
    private static final long serialVersionUID = 1L;

    //Объект, для которого переопределено значение
    private CObject object;

    //Переопределяемое свойство класса
    private CF2Property property;

    //Значение свойства типа: логический
    private Boolean booleanValue;

    //Значение свойства типа: десятичный
    private Double floatValue;

    //Значение свойства типа: целый
    private Long integerValue;

    //Значение свойства типа: строка
    private String stringValue;

    public CObject getObject() {
        return object;
    }

    public void setObject(CObject object) {
        this.object = object;
    }

    public CF2Property getProperty() {
        return property;
    }

    public void setProperty(CF2Property property) {
        this.property = property;
    }

    /**
     * Plain accessors with no checks, so any mix of the value slots may be set at once.
     */
    public Boolean getBooleanValue() {
        return booleanValue;
    }

    public void setBooleanValue(Boolean booleanValue) {
        this.booleanValue = booleanValue;
    }

    /**
     * Decimal values are held as Double and integer values as Long.
     */
    public Double getFloatValue() {
        return floatValue;
    }

    public void setFloatValue(Double floatValue) {
        this.floatValue = floatValue;
    }

    public Long getIntegerValue() {
        return integerValue;
    }

    public void setIntegerValue(Long integerValue) {
        this.integerValue = integerValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }
}
