package ru.evnozo.cf2.plugin.model.objects.prop.predefined;

import ru.evnozo.cf2.plugin.model.objects.prop.ParameterPropertyGroupDescriptor;

/**
 * Это базовый класс всех групп свойств, к которым относится объект Parameter и
 * предназначенный для SRVS
 */
public abstract class SRVSParameterPropertyGroupDescriptor extends ParameterPropertyGroupDescriptor {

}
