// Замена библиотеки ru.g4 (stand-in): загрузка пакетов ресурсов по пути.
package ru.g4.utils.resources;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ResourceBundleUtils {

    private ResourceBundleUtils() {
    }

    /**
     * Путь через '/' ("a/b/c/resource") переводится в базовое имя через точку. Возвращает null,
     * если пакета нет.
     */
    public static ResourceBundle getResourceBundle(String bundlePath) {
        if (bundlePath == null) {
            return null;
        }
        String name = bundlePath.trim().replace('\\', '/');
        if (name.endsWith(".properties")) {
            name = name.substring(0, name.length() - ".properties".length());
        }
        while (name.startsWith("/")) {
            name = name.substring(1);
        }
        name = name.replace('/', '.');
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ResourceBundleUtils.class.getClassLoader();
        }
        try {
            return ResourceBundle.getBundle(name, Locale.getDefault(), loader);
        } catch (MissingResourceException | IllegalArgumentException ex) {
            return null;
        }
    }
}
