package ru.evnozo.cf2.plugin.model.objects;

import java.util.List;

public interface IVariableProcessor {

    /**
     * Variables are keyed by owner class together with key.
     */
    boolean isVariableExists(Class ownerClass, String key);
    /** вернет значение переменной с заданым ключом для заданого владельца */
    String getVariable(Class ownerClass, String key);
    /** Устанавливает значение для переменной с заданым ключом для заданого владельца */
    void setVariable(Class ownerClass, String key, String value);

    /** Получает список имен созданных переменных для заданого класса владельца */
    List<String> names(Class ownerClass);

}
