package ru.evnozo.cf2.pi;

import ru.evnozo.cf2.IApplicationContext;

/**
 *          Интерфейс плагинов приложения CorFac
 *
 * Наследники должны иметь паблик конструкторы и билдер
 *
 */
public interface IPlugin
{
    /**
     *   Нужно вернуть описание плагина, может быть изменена
     *
     * @return Нужно вернуть описание плагина
     */
    public String getDescription();


    /**
     *  Контекст приложения.
     *
     * @param cp Если не передать значение вы не сможете
     * получить ресурсы приложения и показать пользователю интерфейс
     */
    public void setApplicationContext(IApplicationContext cp);

    /**
     * Возвращает версию плагина
     *
     * @return Версия плагина
     */
    public PluginVersion getVersion();
}
