package ru.evnozo.cf2.plugin.model.objects.prop;

import java.util.List;

/**
 * Implemented by plugins that supply property group descriptor classes to collect.
 */
public interface IPropertyGroupPlugin {

    /**
     * Возвращает список дескрипторов групп свойств,
     * собираемых и возвращаемых данным плагином
     *
     * @return список дескрипторов групп свойств
     */
    List<Class<? extends PropertyGroupDescriptor>> getPropertyGroups();
}
