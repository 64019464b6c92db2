package ru.evnozo.cf2.plugin.model.objects.prop;

import ru.evnozo.cf2.ECF2Error;

/**
 * Свойство CF2 (объектное свойство и свойство класса)
 */
public class CF2Property extends AbstractProperty {

    /**
     * Keep the serialVersionUID unchanged so serialized instances stay compatible.
     */
    private static final long serialVersionUID = -2009902221043820777L;

    private PropertyGroup classGroup;

    private PropertyGroup classParameterGroup;

    private PropertyGroup objectGroup;

    private PropertyGroup objectParameterGroup;

    private PropertyGroup hierarchyElementGroup;

    /**
     * Возвращает дескриптор данного свойства. Находит данное свойство относительно текущей
     * PropertyGroup, затем в соответствующей PropertyGroupDescriptor ищется соответствующий
     * дескриптор. Если ни одна группа не задана или не задан идентификатор свойства, возвращается null.
     *
     * @return дескриптор свойства.
     */
    @SuppressWarnings({"unchecked"})
    @Override
    public CF2PropertyDescriptor getPropertyDescriptor() {
        // Only the first non-null group is used, so a property attached to several groups takes
        // its descriptor from the highest-priority one.
        PropertyGroup group = getPropertyGroup();
        if (group == null) {
            return null;
        }
        if (propertyId == null) {
            return null;
        }

        // Any failure, including an error thrown by a group that has no descriptor, is rethrown as
        // an unchecked ECF2Error.
        try {
            PropertyGroupDescriptor dsk = group.getDescriptor();
            // Returns null when the group descriptor has no entry for this id.
            return dsk.getProperties().get(propertyId);
        } catch (Throwable e) {
            throw new ECF2Error(e);
        }
    }

    /**
     * Priority order is class, class parameter, object, object parameter, then hierarchy element;
     * changing it changes which descriptor getValue sees.
     */
    private PropertyGroup getPropertyGroup() {
        PropertyGroup group;

        if (classGroup != null) {
            group = classGroup;
        } else if (classParameterGroup != null) {
            group = classParameterGroup;
        } else if (objectGroup != null) {
            group = objectGroup;
        } else if (objectParameterGroup != null) {
            group = objectParameterGroup;
        } else if (hierarchyElementGroup != null) {
            group = hierarchyElementGroup;
        } else {
            group = null;
        }
        return group;
    }

    //////////////////////////////////////////////////////////////////////

    /**
     * Возвращает группу свойства класса.
     *
     * @return группа свойства класса
     */
    public PropertyGroup getClassGroup() {
        return classGroup;
    }

    /**
     * Устанавливает группу свойства класса.
     *
     * @param classGroup новая группа свойства класса
     */
    public void setClassGroup(PropertyGroup classGroup) {
        this.classGroup = classGroup;
    }

    public PropertyGroup getClassParameterGroup() {
        return classParameterGroup;
    }

    public void setClassParameterGroup(PropertyGroup classParameterGroup) {
        this.classParameterGroup = classParameterGroup;
    }

    /**
     * Возвращает группу объектной свойства.
     *
     * @return группа объетного свойства
     */
    public PropertyGroup getObjectGroup() {
        return objectGroup;
    }

    public PropertyGroup getHierarchyElementGroup() {
        return hierarchyElementGroup;
    }

    public void setHierarchyElementGroup(PropertyGroup hierarchyPropertyGroup) {
        this.hierarchyElementGroup = hierarchyPropertyGroup;
    }

    /**
     * Устанавливает группу объектного свойства.
     *
     * @param objectGroup новая группа объектного свойства
     */
    public void setObjectGroup(PropertyGroup objectGroup) {
        this.objectGroup = objectGroup;
    }

    public PropertyGroup getObjectParameterGroup() {
        return objectParameterGroup;
    }

    public void setObjectParameterGroup(PropertyGroup objectParameterGroup) {
        this.objectParameterGroup = objectParameterGroup;
    }

    /**
     * The copy carries values and id but no group; the caller must set one, or
     * getPropertyDescriptor returns null.
     */
    public CF2Property createCopy() {
        CF2Property property = new CF2Property();

        property.setBooleanValue(this.booleanValue);
        property.setFloatValue(this.floatValue);
        property.setIntegerValue(this.integerValue);
        property.setPropertyId(this.propertyId);
        property.setStringValue(this.stringValue);

        return property;
    }
}
