/*
 * Empty abstract base for object-level property-group descriptors; adds no members.
 */
package ru.evnozo.cf2.plugin.model.objects.prop.predefined;

import ru.evnozo.cf2.plugin.model.objects.prop.ObjectPropertyGroupDescriptor;

public abstract class SRVDPropertyGroupDescriptor extends ObjectPropertyGroupDescriptor {
}
