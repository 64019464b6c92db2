/*
 * Lets a plugin report the link descriptor classes it contributes.
 */
package ru.evnozo.cf2.plugin.model.objects.link;

import java.util.List;

public interface ILinkPlugin {
	List<Class<? extends LinkDescriptor>> getLinkDescriptorClasses();
}
