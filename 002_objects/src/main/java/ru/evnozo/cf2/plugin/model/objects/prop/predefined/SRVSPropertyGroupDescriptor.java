/*
 * Empty abstract base for object-level property-group descriptors, declaring no members of its
 * own.
 */
package ru.evnozo.cf2.plugin.model.objects.prop.predefined;

import ru.evnozo.cf2.plugin.model.objects.prop.ObjectPropertyGroupDescriptor;

public abstract class SRVSPropertyGroupDescriptor extends ObjectPropertyGroupDescriptor {
}
