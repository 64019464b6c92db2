// Замена библиотеки ru.g4 (stand-in): доступ к текстам пакета ресурсов.
package ru.g4.utils.resources;

public interface IResourceBundleWrapper {

    /**
     * Текст по ключу; никогда не бросает исключений и не возвращает null (вместо текста - ключ).
     */
    String getString(String key);

    /**
     * MessageFormat.format(getString(key), args).
     */
    String getStringFormat(String key, Object... args);
}
