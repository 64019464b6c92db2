package ru.evnozo.cf2.plugin.model.objects.prop;

/**
 * Дескриптор объектной группы свойств
 */
public abstract class ObjectPropertyGroupDescriptor extends PropertyGroupDescriptor {
}
