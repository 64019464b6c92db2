package ru.evnozo.cf2.plugin.model.objects.prop.predefined;

/**
 * Данная группа свойств предназначена добавлению на настраиваемые модули.
 */
public class IConfigurableModulePropertyGroup {

}
