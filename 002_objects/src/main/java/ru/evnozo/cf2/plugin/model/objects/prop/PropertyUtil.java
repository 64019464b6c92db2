package ru.evnozo.cf2.plugin.model.objects.prop;

import java.util.HashMap;
import java.util.Map;

public class PropertyUtil {
	// cache for descriptors
	static Map<Class, PropertyGroupDescriptor> cache = new HashMap<Class, PropertyGroupDescriptor>();

	/**
	 * Lazily creates one descriptor per class and caches it. The check and the put are not atomic,
	 * so concurrent first calls may each create an instance.
	 */
	@SuppressWarnings("unchecked")
	public static PropertyGroupDescriptor getDescriptorByClass(@SuppressWarnings("rawtypes") Class cls) {
		// get from cache
		PropertyGroupDescriptor result = cache.get(cls);
		// not cached
		if (result == null) {
			// create
			try {
				// Needs a public no-argument constructor; any failure, including a bad cast, is
				// rethrown as Error.
				result = (PropertyGroupDescriptor) cls.newInstance();
				// and cache
				cache.put(cls, result);
			} catch (Throwable e) {
				// not expected to happen at runtime
				throw new Error(e);
			}
		}
		return result;
	}
}
