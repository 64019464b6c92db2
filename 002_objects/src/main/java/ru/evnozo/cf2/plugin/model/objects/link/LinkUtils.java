/*
 * Keeps one descriptor instance per descriptor class, created on first request through the
 * no-argument constructor. A creation failure is rethrown as Error and nothing is stored.
 */
package ru.evnozo.cf2.plugin.model.objects.link;

import java.util.HashMap;
import java.util.Map;

public class LinkUtils {
	static Map<Class<? extends LinkDescriptor>, LinkDescriptor> cache=new HashMap<>();

	public static LinkDescriptor getDescriptorByClass(Class<? extends LinkDescriptor> cls) {
		LinkDescriptor result=cache.get(cls);
		if (result==null) {
			try {
				result=cls.newInstance();
				cache.put(cls, result);
			} catch (Throwable e) {
				throw new Error(e);
			}
		}
		return result;
	}

}
