package ru.evnozo.cf2.plugin.model.objects;

import java.io.Serializable;

/**
 * Базовый класс всех сохраняемых в БД объектов модели
 */
public abstract class DBObject implements Serializable {

    /**
     * Version of the serialized form. Subclasses declare their own.
     */
    private static final long serialVersionUID = 1L;

    // Идентификатор объекта в БД, null - объект ещё не сохранён
    protected Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
