/*
 * Empty abstract base for parameter-bound groups; subclasses implement canBeBoundTo themselves.
 */
package ru.evnozo.cf2.plugin.model.objects.prop.predefined;

import ru.evnozo.cf2.plugin.model.objects.prop.ParameterPropertyGroupDescriptor;

public abstract class SCADAPropertyGroupDescriptor extends ParameterPropertyGroupDescriptor {
}
