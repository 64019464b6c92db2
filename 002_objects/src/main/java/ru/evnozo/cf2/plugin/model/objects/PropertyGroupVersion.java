/*
 * Declares a class with no fields or methods of its own.
 */
package ru.evnozo.cf2.plugin.model.objects;

public class PropertyGroupVersion {
}
