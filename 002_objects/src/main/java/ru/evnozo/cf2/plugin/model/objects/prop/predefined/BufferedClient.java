package ru.evnozo.cf2.plugin.model.objects.prop.predefined;

/**
 * Данная группа свойств предназначена для буферизированных клиентов
 */
public interface BufferedClient {

}
