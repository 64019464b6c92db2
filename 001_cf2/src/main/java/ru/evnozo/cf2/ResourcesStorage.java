/*
 * Maps Java package names to resource bundles so that any class can find its localized strings
 * through its own package. Bundles are registered per package name through three overloads that
 * all funnel into the String form. getBundle later walks a class's package upward to the closest
 * registered ancestor. State is static and shared: the concurrent map of wrappers, a plain map of
 * registered bundle names, and the module's own message bundle used for log and error texts. A
 * package must be registered before lookup, or getBundle falls back to the shared empty wrapper
 * unless some ancestor package is registered.
 */
package ru.evnozo.cf2;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.g4.utils.log.LoggingUtils;
import ru.g4.utils.resources.IResourceBundleWrapper;
import ru.g4.utils.resources.ResourceBundleHandlerWrapper;
import ru.g4.utils.resources.ResourceBundleUtils;

public class ResourcesStorage
{
  private static Logger log = LoggerFactory.getLogger("resources");
  private static IResourceBundleWrapper resourceBundle;
  /**
   * Maps a package name to its wrapped bundle. It is written only inside the synchronized
   * registration and read by getBundle without locking.
   */
  private static Map<String, IResourceBundleWrapper> resourceBundlesByPackages =
      new ConcurrentHashMap<>();
  private static ResourceBundleHandlerWrapper emptyWrapper =
          new ResourceBundleHandlerWrapper((ResourceBundle) null);
  /**
   * Maps a package name to the bundle name registered for it. This is a plain HashMap, touched
   * only under the lock on resourceBundlesByPackages.
   */
  private static Map<String,String> resourceBundleNames = new HashMap<>();


  /**
   * Loads this module's own messages. If that throws, a wrapper over a null bundle is kept so that
   * later log calls still have a receiver.
   */
  static
  {
    try
    {
      ResourcesStorage.resourceBundle =
          new ResourceBundleHandlerWrapper("ru/evnozo/cf2/resource");
    }
    catch (Throwable ex)
    {
      ResourcesStorage.resourceBundle = new ResourceBundleHandlerWrapper((ResourceBundle) null);
      log.error(LoggingUtils.dumpThrowable(ex));
    }
  }

  /**
   * Walks from the class's package up through its parents until a registered one is found, for
   * example a.b.c, then a.b, then a. When the name becomes empty the loop ends, a warning is
   * logged and emptyWrapper is returned.
   */
  public static IResourceBundleWrapper getBundle(Class requestedClass)
  {
    String packageName = requestedClass.getPackage().getName();

    while (!"".equals(packageName))
    {
      IResourceBundleWrapper resourceBundle =
          resourceBundlesByPackages.get(packageName);

      if (resourceBundle != null)
      {
        if (!resourceBundlesByPackages.containsKey(packageName))
          resourceBundlesByPackages.put(packageName, resourceBundle);
        return resourceBundle;
      }

      int index = packageName.lastIndexOf(".");
      if (index > 0)
        packageName = packageName.substring(0, index);
      else
        packageName = "";
    }

    // Uses the static module bundle here, because the loop's local variable of the same name is
    // out of scope.
    log.warn(resourceBundle.getStringFormat("ResourcesStorage_ResourceBundleNotFound",
        new Object[]{requestedClass}));
    return emptyWrapper;
  }

  public static void registerResourceBundleForPackage(Class classFromPackage, String bundleName)
  {
    if (classFromPackage == null)
    {
      throw new IllegalArgumentException(resourceBundle.getStringFormat("ResourcesStorage_UndefinedPackageForResourceBundle",
          new Object[]{bundleName}));
    }
    registerResourceBundleForPackage(classFromPackage.getPackage(), bundleName);
  }

  public static void registerResourceBundleForPackage(Package bundlePackage, String bundleName)
  {
    if (bundlePackage == null)
    {
      throw new IllegalArgumentException(resourceBundle.getStringFormat("ResourcesStorage_UndefinedPackageForResourceBundle",
          new Object[]{bundleName}));
    }
    registerResourceBundleForPackage(bundlePackage.getName(), bundleName);
  }

  /**
   * A second call with the same bundle name only logs at info level. A different name logs a
   * warning and leaves the first registration in place. If the bundle utility returns null,
   * nothing is stored or logged, and any throwable is logged rather than rethrown.
   */
  public static void registerResourceBundleForPackage(String bundlePackageName, String bundleName)
  {
    // Registration runs under the map's lock. getBundle reads the concurrent map without it.
    synchronized (ResourcesStorage.resourceBundlesByPackages)
    {
      try
      {
        String registerBundleName = resourceBundleNames.get(bundlePackageName);
        if (registerBundleName != null) {
          if (!registerBundleName.equals(bundleName)) {
            log.warn(resourceBundle.getStringFormat("ResourcesStorage_ResourceBundleAlreadyRegister",
                new Object[]{bundlePackageName, registerBundleName}));
            return;
          } else {
            log.info("Repeated registration resourceBundle \"" + bundleName + "\" for package " + bundlePackageName);
          }
        }
        else
        {
          // This local shadows the static module bundle only inside this block, so the catch below
          // still uses the static one.
          ResourceBundle resourceBundle =
              ResourceBundleUtils.getResourceBundle(bundleName);
          if (resourceBundle != null)
          {
            log.info("Register resourceBundle \"" + bundleName + "\" for package \"" + bundlePackageName + "\"");
            ResourcesStorage.resourceBundlesByPackages.put(
                bundlePackageName, new ResourceBundleHandlerWrapper(resourceBundle));
            resourceBundleNames.put(bundlePackageName, bundleName);
          }
        }
      }
      catch (Throwable ex)
      {
        log.warn(resourceBundle.getStringFormat("ResourcesStorage_ResourceBundleRegisterError",
            new Object[]{bundleName, bundlePackageName}) + LoggingUtils.dumpThrowable(ex));
      }
    }
  }
}
