/*
 * Empty marker interface that declares no methods and adds no behavior.
 */
package ru.evnozo.cf2.plugin.model.objects.prop.predefined;

public interface DBWriter {

}
