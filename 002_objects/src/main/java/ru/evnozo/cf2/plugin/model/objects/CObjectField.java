/*
 * Names five fields of a CObject, including its class name, as constants.
 */
package ru.evnozo.cf2.plugin.model.objects;

public enum CObjectField {
    ID,
    NAME,
    DESCRIPTION,
    TECH_NUMBER,
    CLASS_NAME;
}
