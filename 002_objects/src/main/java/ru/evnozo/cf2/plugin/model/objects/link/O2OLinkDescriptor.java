/*
 * Descriptor type for O2OLink; it adds nothing to LinkDescriptor.
 */
package ru.evnozo.cf2.plugin.model.objects.link;

public class O2OLinkDescriptor extends LinkDescriptor{

}
