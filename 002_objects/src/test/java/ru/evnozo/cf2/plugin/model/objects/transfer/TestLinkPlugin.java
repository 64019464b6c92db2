/*
 * A link plugin for the transfer tests that declares one link type per kind: object-to-object,
 * object-to-parameter and parameter-to-parameter. Each type carries one integer property "Вес"
 * with id 1 and default 0. TransferTest starts the program with this class's name so these types
 * are available, and it sets and reads that property by id 1.
 */
package ru.evnozo.cf2.plugin.model.objects.transfer;

import java.util.List;

import ru.evnozo.cf2.IApplicationContext;
import ru.evnozo.cf2.pi.IPlugin;
import ru.evnozo.cf2.pi.PluginVersion;
import ru.evnozo.cf2.plugin.model.objects.link.ILinkPlugin;
import ru.evnozo.cf2.plugin.model.objects.link.LinkDescriptor;
import ru.evnozo.cf2.plugin.model.objects.link.O2OLinkDescriptor;
import ru.evnozo.cf2.plugin.model.objects.link.O2PLinkDescriptor;
import ru.evnozo.cf2.plugin.model.objects.link.P2PLinkDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2IntegerPropertyDescriptor;

/** Тестовый плагин связей: по одному типу O2O, O2P и P2P, у каждого целое свойство с id 1. */
public class TestLinkPlugin implements IPlugin, ILinkPlugin {

    public static class O2O extends O2OLinkDescriptor {
        public O2O() {
            setName("O2O");
            // Id 1 must match the id used by TransferTest.weight and the getIntegerProperty(1)
            // checks, or those lookups would not find the property.
            addProperty(new CF2IntegerPropertyDescriptor("Вес", "", 1, 0L));
        }
    }

    public static class O2P extends O2PLinkDescriptor {
        public O2P() {
            setName("O2P");
            addProperty(new CF2IntegerPropertyDescriptor("Вес", "", 1, 0L));
        }
    }

    public static class P2P extends P2PLinkDescriptor {
        public P2P() {
            setName("P2P");
            addProperty(new CF2IntegerPropertyDescriptor("Вес", "", 1, 0L));
        }
    }

    @Override
    public List<Class<? extends LinkDescriptor>> getLinkDescriptorClasses() {
        // These are the only link types this plugin declares. The tests pass these classes to the
        // link processor when they create links.
        return List.of(O2O.class, O2P.class, P2P.class);
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public void setApplicationContext(IApplicationContext context) {
    }

    @Override
    public PluginVersion getVersion() {
        return new PluginVersion(1, 0);
    }
}
