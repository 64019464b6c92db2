package ru.evnozo.cf2.plugin.model.objects;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Kept at runtime so it can be read through reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface MappedProperty {

    /**
     * <p>Свойство, на которое отображается свойство</p>
     * <p>Ключ соответствует ключу свойства в группе</p>
     */
    int value();

}
