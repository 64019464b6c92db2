/*
 * A test plugin that implements both IPlugin and ILinkPlugin and declares link types the way a
 * real plugin would. Each nested descriptor sets its name and options in its no-argument
 * constructor. getLinkDescriptorClasses lists four of them, and the fifth, Unregistered, is left
 * out of that list. The public constants BOOL to STR give the four properties of Unique distinct
 * ids from 1 to 4.
 */
package ru.evnozo.cf2.plugin.model.objects.link;

import java.util.List;

import ru.evnozo.cf2.IApplicationContext;
import ru.evnozo.cf2.pi.IPlugin;
import ru.evnozo.cf2.pi.PluginVersion;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2BooleanPropertyDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2FloatPropertyDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2IntegerPropertyDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2StringPropertyDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.predefined.PTKPropertyGroupDescriptor;

/**
 * Тестовый плагин, объявляющий типы связей, как это делает плагин программы.
 */
public class TestLinkPlugin implements IPlugin, ILinkPlugin {
    /**
     * Property ids for Unique, one per value kind. Because they are public static, other code can
     * refer to a property by the same id that was used to register it.
     */
    public static final int BOOL = 1;
    public static final int REAL = 2;
    public static final int INT = 3;
    public static final int STR = 4;

    /** Объект-объект со свойствами всех видов; дубликаты запрещены. */
    public static class Unique extends O2OLinkDescriptor {
        public Unique() {
            setName("Единственная");
            // The last argument is the default value, here false. The float, integer and string
            // descriptors below follow the same pattern with defaults 0.5, 1 and "а".
            addProperty(new CF2BooleanPropertyDescriptor("Флаг", "", BOOL, false));
            addProperty(new CF2FloatPropertyDescriptor("Вещественное", "", REAL, 0.5));
            addProperty(new CF2IntegerPropertyDescriptor("Целое", "", INT, 1L));
            addProperty(new CF2StringPropertyDescriptor("Строка", "", STR, "а"));
        }
    }

    /** Объект-объект только от объектов с группой свойств ПТК. */
    public static class FromPtk extends O2OLinkDescriptor {
        public FromPtk() {
            setName("От ПТК");
            // Unique never makes this call, while this type, ToParameter and Params differ from it
            // in this respect.
            setCanBeDuplicate(true);
            setFromObject(PTKPropertyGroupDescriptor.class);
        }
    }

    /**
     * An object-to-parameter link type that allows duplicates and has no properties.
     */
    public static class ToParameter extends O2PLinkDescriptor {
        public ToParameter() {
            setName("К параметру");
            setCanBeDuplicate(true);
        }
    }

    public static class Params extends P2PLinkDescriptor {
        public Params() {
            setName("Параметр-параметр");
        }
    }

    /** Не объявлен плагином. */
    public static class Unregistered extends P2PLinkDescriptor {
    }

    @Override
    public List<Class<? extends LinkDescriptor>> getLinkDescriptorClasses() {
        // The list is immutable and fixed in this order. Unregistered is not included, so it is
        // the one descriptor class that this plugin does not declare.
        return List.of(Unique.class, FromPtk.class, ToParameter.class, Params.class);
    }

    @Override
    public String getDescription() {
        return "Тестовые связи";
    }

    @Override
    public void setApplicationContext(IApplicationContext context) {
    }

    @Override
    public PluginVersion getVersion() {
        return new PluginVersion(1, 0);
    }
}
