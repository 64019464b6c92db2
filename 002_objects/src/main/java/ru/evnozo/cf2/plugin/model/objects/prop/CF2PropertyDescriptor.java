package ru.evnozo.cf2.plugin.model.objects.prop;

/**
 * Base class for property descriptors; ValueType is the type of the default value, and subclasses
 * give a display type name.
 */
public abstract class CF2PropertyDescriptor<ValueType> {

    /**
     * the Id of the property
     */
    protected int propertyId;

    /**
     * Название свойства.
     */
    protected String name;

    /**
     * Расширенное описание свойства.
     */
    protected String description;

    /**
     * Значение свойства по умолчанию.
     */
    protected ValueType defaultValue;

    /**
     * Protected so that only subclasses, which supply getPropertyType, can be instantiated.
     */
    protected CF2PropertyDescriptor(String name, String description, int propertyId,
                                    ValueType defaultValue) {
        this.name = name;
        this.description = description;
        this.propertyId = propertyId;
        this.defaultValue = defaultValue;
    }


    //------------------------------------------------------------------

    /**
     * Возвращает идентификатор свойства.
     *
     * @return идентификатор свойства
     */
    public int getPropertyId() {
        return propertyId;
    }

    /**
     * Возвращает название свойства.
     *
     * @return название свойства
     */
    public String getName() {
        return name;
    }

    /**
     * Возвращает расширенное описание свойства.
     *
     * @return расширенное описание свойства
     */
    public String getDescription() {
        return description;
    }

    /**
     * Возвращает значение свойства по умолчанию.
     *
     * @return дефолтовое значение свойства
     */
    public ValueType getDefaultValue() {
        return defaultValue;
    }

    /**
     * Возвращает тип свойства.
     *
     * @return тип свойства
     */
    public abstract String getPropertyType();

}
