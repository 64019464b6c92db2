// Замена библиотеки ru.g4 (stand-in): обёртка над ResourceBundle, допускает null.
package ru.g4.utils.resources;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ResourceBundleHandlerWrapper implements IResourceBundleWrapper {

    private final ResourceBundle bundle;

    /**
     * Загружает пакет по пути через '/', например "a/b/resource"; если его нет, бросает
     * MissingResourceException.
     */
    public ResourceBundleHandlerWrapper(String bundlePath) {
        bundle = ResourceBundleUtils.getResourceBundle(bundlePath);
        if (bundle == null) {
            throw new MissingResourceException("Resource bundle not found: " + bundlePath, bundlePath, "");
        }
    }

    public ResourceBundleHandlerWrapper(ResourceBundle rb) {
        bundle = rb;
    }

    @Override
    public String getString(String key) {
        String fallback = String.valueOf(key);
        if (bundle == null || key == null) {
            return fallback;
        }
        try {
            String text = bundle.getString(key);
            return text != null ? text : fallback;
        } catch (RuntimeException ex) {
            // MissingResourceException или ClassCastException: отдаём ключ
            return fallback;
        }
    }

    @Override
    public String getStringFormat(String key, Object... args) {
        String pattern = getString(key);
        try {
            return MessageFormat.format(pattern, args);
        } catch (IllegalArgumentException ex) {
            return pattern;
        }
    }
}
