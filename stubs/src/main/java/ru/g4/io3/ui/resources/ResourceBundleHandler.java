// Замена библиотеки ru.g4 (stand-in): собственные тексты библиотеки
// (ru/g4/io3/ui/resources/resource.properties).
package ru.g4.io3.ui.resources;

import ru.g4.utils.resources.IResourceBundleWrapper;
import ru.g4.utils.resources.ResourceBundleHandlerWrapper;
import ru.g4.utils.resources.ResourceBundleUtils;

public class ResourceBundleHandler {

    private static final IResourceBundleWrapper BUNDLE = new ResourceBundleHandlerWrapper(
            ResourceBundleUtils.getResourceBundle("ru/g4/io3/ui/resources/resource"));

    private ResourceBundleHandler() {
    }

    /**
     * Текст по ключу; для неизвестного ключа возвращается сам ключ.
     */
    public static String getString(String key) {
        return BUNDLE.getString(key);
    }
}
