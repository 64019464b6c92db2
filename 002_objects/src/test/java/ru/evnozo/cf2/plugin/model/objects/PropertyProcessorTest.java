/*
 * One program and one database serve every test; the type, parameter and object helpers use a
 * shared counter so each test gets fresh, uniquely named data. Descriptors come from
 * PropertyUtil.getDescriptorByClass. The subclasses of ValuesGroup act as separate descriptors
 * with identical properties, so the upgrade and type-change tests alter only groups no other test
 * stores. Property values are addressed by descriptor property id (1 to 6) through the property
 * helper. Where the processor needs attached entities, tests open a local session and begin and
 * commit transactions themselves.
 */
package ru.evnozo.cf2.plugin.model.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.evnozo.cf2.plugin.model.objects.ModelPluginRunner.*;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.evnozo.cf2.Application;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2BooleanPropertyDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2FloatPropertyDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2IntegerEnumerablePropertyDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2IntegerPropertyDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2Property;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2StringEnumerablePropertyDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2StringPropertyDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.ClassParameterPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ClassPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.HiddenPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.HierarchyElementPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ObjectParameterPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ObjectPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ObjectPropertyGroupDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.ParameterPropertyGroupDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyUtil;
import ru.evnozo.cf2.plugin.model.objects.prop.predefined.ManualInputPropertyGroupDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.predefined.PTKPropertyGroupDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.predefined.TUParameter;

/**
 * Группы свойств, значения, переопределения и скрытия через IPropertyProcessor программы,
 * запущенной со списком ModelPlugin + HsqlPlugin + ProjectPropertyGroupsPlugin.
 */
public class PropertyProcessorTest {

    /** Группа со свойствами всех видов (у групп из списка плагинов свойств нет); процессор принимает и незарегистрированный описатель */
    public static class ValuesGroup extends ObjectPropertyGroupDescriptor {
        /**
         * The ids 1 to 6 given here are what the tests pass to property and to the value maps.
         * Integer 3 defaults to 7 and string 4 to "а"; the two enumerable constructors take
         * default and values in opposite order.
         */
        public ValuesGroup() {
            addProperty(new CF2BooleanPropertyDescriptor("Флаг", "", 1, false));
            addProperty(new CF2FloatPropertyDescriptor("Дробное", "", 2, 1.5));
            addProperty(new CF2IntegerPropertyDescriptor("Целое", "", 3, 7L));
            addProperty(new CF2StringPropertyDescriptor("Строка", "", 4, "а"));
            addProperty(new CF2IntegerEnumerablePropertyDescriptor("Выбор", "", 5, 0L, new String[] {"нет", "да"}));
            addProperty(new CF2StringEnumerablePropertyDescriptor("Режим", "", 6, new String[] {"А", "Б"}, "А"));
        }

        @Override
        public int getVersion() {
            // The upgrade test expects groups that olderVersion altered to end up with exactly the
            // six properties declared here.
            return 2;
        }

        @Override
        public String getName() {
            return "Значения";
        }

        @Override
        public String getDescription() {
            return "";
        }
    }

    /** Та же группа под другим классом: её экземпляры в базе есть только у теста обновления */
    public static class UpgradedGroup extends ValuesGroup {
    }

    /**
     * Used only by the test that stores a string in the integer property 3, so that corruption
     * touches no other test's groups.
     */
    public static class ChangedGroup extends ValuesGroup {
    }

    /** Та же группа, в базе - только у элементов иерархии */
    public static class HierarchyOnlyGroup extends ValuesGroup {
    }

    /**
     * PTK is bound to types, objects and hierarchy elements, TU to parameters, and VALUES carries
     * a property of every kind.
     */
    static ObjectPropertyGroupDescriptor PTK;
    static ParameterPropertyGroupDescriptor TU;
    static ObjectPropertyGroupDescriptor VALUES;
    static Application application;
    static IDBObjects db;
    static IPropertyProcessor pp;
    /**
     * Incremented before each use and never reset, so names stay unique across all tests in the
     * shared database.
     */
    static int counter;
    /**
     * Maps a type id to its top-level element id, so that a second object of a type does not ask
     * for another top-level element of the same type, which the hierarchy processor refuses as a
     * duplicate.
     */
    static final Map<Long, Long> elements = new java.util.HashMap<>();

    @BeforeAll
    static void start() throws Exception {
        application = ModelPluginRunner.start(newDatabase("props"), MODEL, HSQL, PROJECT_GROUPS);
        db = dbObjects(application);
        pp = db.getPropertyProcessor();
        // описатели - после запуска: их названия берутся из набора ресурсов, который регистрирует программа
        PTK = (ObjectPropertyGroupDescriptor) PropertyUtil.getDescriptorByClass(PTKPropertyGroupDescriptor.class);
        TU = (ParameterPropertyGroupDescriptor) PropertyUtil.getDescriptorByClass(TUParameter.class);
        VALUES = (ObjectPropertyGroupDescriptor) PropertyUtil.getDescriptorByClass(ValuesGroup.class);
    }

    @AfterAll
    static void stop() throws Exception {
        exit(application);
    }

    static COClass type() throws Throwable {
        // For example, with counter at 4 the new type is "Тип 5", created at top level with no
        // description, prefix or flag.
        return get(db, COClass.class, db.getTypeProcessor().addType("Тип " + ++counter, null, null, null, false));
    }

    static Parameter parameter(COClass type) throws Throwable {
        // Arguments are evaluated left to right, so the name and the suffix share the incremented
        // value: with counter at 5 they are "П6" and "s6".
        return get(db, Parameter.class, db.getParameterProcessor().addParameter(type.getId(), ParameterType.INT, ParameterOrigin.IN, "П" + ++counter, "s" + counter, null));
    }

    /** Объект типа в корне иерархии; элемент иерархии у типа один на все его объекты */
    static CObject object(COClass type) throws Throwable {
        // The mapping function cannot throw checked exceptions, so any Throwable is wrapped in
        // AssertionError to fail the test; when the function throws, HashMap stores no mapping for
        // the type.
        Long he = elements.computeIfAbsent(type.getId(), id -> {
            try {
                return db.getHierarchyProcessor().addHierarchyElement(id, null);
            } catch (Throwable ex) {
                throw new AssertionError(ex);
            }
        });
        // The name and the tech number share one counter value, for example "Объект 7" and "o7".
        return get(db, CObject.class, db.getObjectProcessor().addObject(null, he, "Объект " + ++counter, "o" + counter, null));
    }

    static CF2Property property(Class<? extends PropertyGroup> group, Long groupId, int propertyId) {
        // Looks the property up by its descriptor id (1 to 6), not by its database id, in a
        // freshly loaded group.
        return get(db, group, groupId).getPropertyByPropertyId(propertyId);
    }

    static Object actual(CF2Property property, CObject object) throws Throwable {
        try (Session s = db.getSession()) {
            // The value test below shows the result is the object's override when one exists, and
            // the type group's value otherwise.
            return pp.getActualPropertyValueInSessionContext(s, property, object);
        }
    }

    static String error(String key, Object... args) {
        // Builds the message the processor should produce, so the tests compare whole texts.
        return MessageFormat.format(bundle(key), args);
    }

    @Test
    void addsGroupsToTypesObjectsParametersAndHierarchy() throws Throwable {
        COClass type = type();
        Parameter par = parameter(type);
        // obj belongs to a different new type, so PTK on obj does not clash with PTK on type; the
        // next test shows that the two block each other within one type.
        CObject obj = object(type());
        CObject parObj = object(type);
        Parameter objPar = parameter(type);
        HierarchyElement he = parObj.getHierarchyElement();

        // Each add returns the id of a group of the class matching its owner: type, object, type
        // parameter, object with parameter, or hierarchy element.
        assertEquals(type.getId(), get(db, ClassPropertyGroup.class, pp.addPropertyGroup(type, PTK)).getBoundClass().getId());
        assertEquals(obj.getId(), get(db, ObjectPropertyGroup.class, pp.addPropertyGroup(obj, PTK)).getBoundObject().getId());
        assertEquals(par.getId(), get(db, ClassParameterPropertyGroup.class, pp.addPropertyGroup(par, TU)).getBoundParameter().getId());
        ObjectParameterPropertyGroup opg = get(db, ObjectParameterPropertyGroup.class, pp.addPropertyGroup(parObj, objPar, TU));
        assertEquals(List.of(parObj.getId(), objPar.getId()), List.of(opg.getBoundObject().getId(), opg.getBoundParameter().getId()));
        // PTK on the element of an object whose type also carries PTK is accepted.
        assertEquals(he.getId(), get(db, HierarchyElementPropertyGroup.class, pp.addHierarchyElementPropertyGroup(he, PTK)).getHierarchyElement().getId());

        EDBLogicError ex = assertThrows(EDBLogicError.class, () -> pp.addPropertyGroup(type, PTK));
        assertEquals(error("PropertyProcessor_DuplicateClassPropertyGroup", type.getName(), PTK.getName()), ex.getMessage());
        // An unsaved element with id -1: the not-found message shows the element is looked up by
        // its id.
        HierarchyElement missing = new HierarchyElement();
        missing.setId(-1L);
        ex = assertThrows(EDBLogicError.class, () -> pp.addHierarchyElementPropertyGroup(missing, PTK));
        assertEquals(error("CantFindObjectByIdError", -1L), ex.getMessage());
    }

    @Test
    void groupOfOneKindBlocksTheSameGroupOfTheOtherKind() throws Throwable {
        COClass type = type();
        CObject obj = object(type);
        Parameter par = parameter(type);
        // The object-level groups come first; the same descriptors on the type or on the type
        // parameter are then refused, with messages naming the object's full path.
        pp.addPropertyGroup(obj, PTK);
        pp.addPropertyGroup(obj, par, TU);

        EDBLogicError ex = assertThrows(EDBLogicError.class, () -> pp.addPropertyGroup(type, PTK));
        assertEquals(error("PropertyProcessor_DuplicateObjectPropertyGroup", DBUtils.fullObjectPath(obj), PTK.getName()), ex.getMessage());
        ex = assertThrows(EDBLogicError.class, () -> pp.addPropertyGroup(par, TU));
        assertEquals(error("PropertyProcessor_DuplicateObjectParameterPropertyGroup", par.getName(), DBUtils.fullObjectPath(obj), TU.getName()), ex.getMessage());

        COClass other = type();
        CObject otherObj = object(other);
        // The reverse also holds: a type group blocks the same group on an object of that type.
        pp.addPropertyGroup(other, PTK);
        ex = assertThrows(EDBLogicError.class, () -> pp.addPropertyGroup(otherObj, PTK));
        assertEquals(error("PropertyProcessor_DuplicateClassPropertyGroup", other.getName(), PTK.getName()), ex.getMessage());
    }

    @Test
    void setsValuesOfEveryKindAndReadsObjectValueOverTypeValue() throws Throwable {
        COClass type = type();
        CObject obj = object(type);
        CObject other = object(type);
        Long gid = pp.addPropertyGroup(type, VALUES);
        // Each value has the Java type of its property's kind: Boolean, Double, Long, String.
        pp.setPropertyValue(property(ClassPropertyGroup.class, gid, 1).getId(), true);
        pp.setPropertyValue(property(ClassPropertyGroup.class, gid, 2).getId(), 2.5);
        pp.setPropertyValue(property(ClassPropertyGroup.class, gid, 3).getId(), 9L);
        pp.setPropertyValue(property(ClassPropertyGroup.class, gid, 4).getId(), "б");
        try (Session s = db.getSession()) {
            Transaction tx = s.beginTransaction();
            ClassPropertyGroup group = s.get(ClassPropertyGroup.class, gid);
            // Map keys are descriptor ids: property 5 takes a Long and property 6 a String.
            pp.setPropertyValuesInTransactionContext(s, group, Map.of(5, 1L, 6, "Б"));
            // The object overload writes overrides for obj only, on properties 3 and 4, in the
            // same transaction as the type values.
            pp.setPropertyValuesInTransactionContext(s, s.get(CObject.class, obj.getId()), group, Map.of(3, 11L, 4, "в"));
            tx.commit();
        }

        List<Object> objectValues = new ArrayList<>();
        List<Object> otherValues = new ArrayList<>();
        for (int id = 1; id <= 6; id++) {
            objectValues.add(actual(property(ClassPropertyGroup.class, gid, id), obj));
            otherValues.add(actual(property(ClassPropertyGroup.class, gid, id), other));
        }
        // obj sees its overrides 11 and "в". other, of the same type, still sees the type values 9
        // and "б".
        assertEquals(List.of(true, 2.5, 11L, "в", 1L, "Б"), objectValues);
        assertEquals(List.of(true, 2.5, 9L, "б", 1L, "Б"), otherValues);
    }

    @Test
    void objectValueEqualToTypeValueDropsTheOverrideAndWrongValueTypeIsRefused() throws Throwable {
        COClass type = type();
        CObject obj = object(type);
        Long gid = pp.addPropertyGroup(type, VALUES);
        CF2Property integer = property(ClassPropertyGroup.class, gid, 3);
        // An override of 8 exists first. Writing 7 and "а", equal to the type group's untouched
        // defaults, removes the integer override and creates no string override.
        pp.overridePropertyValue(integer, obj, 8L);
        try (Session s = db.getSession()) {
            Transaction tx = s.beginTransaction();
            ClassPropertyGroup group = s.get(ClassPropertyGroup.class, gid);
            pp.setPropertyValuesInTransactionContext(s, s.get(CObject.class, obj.getId()), group, Map.of(3, 7L, 4, "а"));
            tx.commit();
            assertNull(pp.getPropertyOverride(integer, obj));
            assertNull(pp.getPropertyOverride(property(ClassPropertyGroup.class, gid, 4), obj));

            tx = s.beginTransaction();
            // Map.of(3, 5) passes an Integer where property 3 needs a Long, so it is refused. The
            // failed transaction is rolled back before the message is checked.
            EDBLogicError ex = assertThrows(EDBLogicError.class, () -> pp.setPropertyValuesInTransactionContext(s, group, Map.of(3, 5)));
            tx.rollback();
            assertTrue(ex.getMessage().contains("5: java.lang.Integer"), ex.getMessage());
        }
    }

    @Test
    void overridesTypeValueOnOneObjectAndDropsOverrides() throws Throwable {
        COClass type = type();
        CObject obj = object(type);
        Long gid = pp.addPropertyGroup(type, VALUES);
        CF2Property integer = property(ClassPropertyGroup.class, gid, 3);
        CF2Property string = property(ClassPropertyGroup.class, gid, 4);

        pp.overridePropertyValue(integer, obj, 5L);
        assertEquals(5L, pp.getPropertyOverride(integer, obj).getIntegerValue());
        assertEquals(5L, actual(integer, obj));
        // Without the override, the value falls back to the default 7, and a second drop is
        // refused.
        pp.dropOverride(integer, obj);
        assertNull(pp.getPropertyOverride(integer, obj));
        assertEquals(7L, actual(integer, obj));
        EDBLogicError ex = assertThrows(EDBLogicError.class, () -> pp.dropOverride(integer, obj));
        assertEquals(bundle("PropertyProcessor_CantFindDeletingOverride"), ex.getMessage());

        pp.overridePropertyValue(integer, obj, 6L);
        pp.overridePropertyValue(string, obj, "о");
        try (Session s = db.getSession()) {
            Transaction tx = s.beginTransaction();
            // Removes every override of obj in that group at once. Here the session comes last,
            // unlike the other transaction-context methods.
            pp.dropOverridesInTransactionContext(s.get(ClassPropertyGroup.class, gid), obj, s);
            tx.commit();
        }
        assertNull(pp.getPropertyOverride(integer, obj));
        assertNull(pp.getPropertyOverride(string, obj));
    }

    @Test
    void deletesGroupsOfEveryKind() throws Throwable {
        COClass type = type();
        CObject obj = object(type);
        Parameter par = parameter(type);
        Parameter objPar = parameter(type);
        Long classGroup = pp.addPropertyGroup(type, VALUES);
        Long objectGroup = pp.addPropertyGroup(obj, PTK);
        Long parGroup = pp.addPropertyGroup(par, TU);
        Long objParGroup = pp.addPropertyGroup(obj, objPar, TU);
        Long heGroup = pp.addHierarchyElementPropertyGroup(obj.getHierarchyElement(), PTK);
        // переопределение и скрытия групп типа и параметра типа удаляются вместе с ними
        pp.overridePropertyValue(property(ClassPropertyGroup.class, classGroup, 3), obj, 1L);
        Long hidden = pp.hidePropertyGroup(obj, get(db, ClassPropertyGroup.class, classGroup));
        Long hiddenPar = pp.hidePropertyGroup(obj, get(db, ClassParameterPropertyGroup.class, parGroup));

        pp.deleteClassPropertyGroup(classGroup);
        // The method names map to the group classes as follows: deleteObjectGroup removes the
        // ObjectPropertyGroup, and deleteObjectPropertyGroup removes the object-parameter group.
        pp.deleteObjectGroup(objectGroup);
        pp.deleteClassParameterPropertyGroup(parGroup);
        pp.deleteObjectPropertyGroup(objParGroup);
        pp.deleteHierarchyPropertyGroup(heGroup);

        assertNull(get(db, ClassPropertyGroup.class, classGroup));
        assertNull(get(db, HiddenPropertyGroup.class, hidden));
        assertNull(get(db, HiddenPropertyGroup.class, hiddenPar));
        assertNull(get(db, ObjectPropertyGroup.class, objectGroup));
        assertNull(get(db, ClassParameterPropertyGroup.class, parGroup));
        assertNull(get(db, ObjectParameterPropertyGroup.class, objParGroup));
        assertNull(get(db, HierarchyElementPropertyGroup.class, heGroup));
        try (Session s = db.getSession()) {
            // count(*) returns a Long, hence 0L; it checks that no override of obj survived the
            // type-group deletion.
            assertEquals(0L, s.createQuery("select count(*) from PropertyOverride po where po.object.id = :id").setParameter("id", obj.getId()).uniqueResult());
        }
    }

    @Test
    void hidesTypeGroupOnObjectListsItAndShowsItAgain() throws Throwable {
        COClass type = type();
        CObject obj = object(type);
        Parameter par = parameter(type);
        ClassPropertyGroup group = get(db, ClassPropertyGroup.class, pp.addPropertyGroup(type, PTK));
        ClassParameterPropertyGroup parGroup = get(db, ClassParameterPropertyGroup.class, pp.addPropertyGroup(par, TU));

        // Each hide creates a separate HiddenPropertyGroup record. The one-argument lookup lists
        // only type-group hides, and the parameter overload lists only type-parameter hides.
        Long hidden = pp.hidePropertyGroup(obj, group);
        Long hiddenPar = pp.hidePropertyGroup(obj, parGroup);
        assertEquals(Set.of(hidden), ids(pp.getHiddenPropertyGroups(obj)));
        assertEquals(Set.of(hiddenPar), ids(pp.getHiddenPropertyGroups(obj, par)));
        try (Session s = db.getSession()) {
            CObject o = s.get(CObject.class, obj.getId());
            // While hidden, lookups by descriptor class return null or empty lists for this
            // object.
            assertNull(pp.getObjectPropertyGroup(s, o, PTKPropertyGroupDescriptor.class));
            assertEquals(List.of(), pp.getParametersByPropertyGroup(s, o, TUParameter.class));
            assertEquals(List.of(), pp.getParameterPropertyGroupsinSession(s, o, s.get(Parameter.class, par.getId()), TUParameter.class));
        }

        // Takes the hidden record's id and removes it; showing the same id again is refused with
        // that id in the message.
        pp.showPropertyGroup(hidden);
        assertEquals(Set.of(), pp.getHiddenPropertyGroups(obj));
        EDBLogicError missing = assertThrows(EDBLogicError.class, () -> pp.showPropertyGroup(hidden));
        assertEquals(error("CantFindHiddenPropertyGroupById", hidden), missing.getMessage());
        try (Session s = db.getSession()) {
            assertEquals(group.getId(), pp.getObjectPropertyGroup(s, s.get(CObject.class, obj.getId()), PTKPropertyGroupDescriptor.class).getId());
        }

        // A group bound to an object cannot be hidden; the message ends with the refused group's
        // class name.
        EDBLogicError ex = assertThrows(EDBLogicError.class, () -> pp.hidePropertyGroup(obj, get(db, ObjectPropertyGroup.class, pp.addPropertyGroup(object(type()), PTK))));
        assertTrue(ex.getMessage().endsWith(ObjectPropertyGroup.class.getName()), ex.getMessage());
    }

    @Test
    void typeHidingReachesObjectsOfChildTypesAndIsNotRepeated() throws Throwable {
        COClass parent = type();
        Parameter par = parameter(parent);
        ClassParameterPropertyGroup group = get(db, ClassParameterPropertyGroup.class, pp.addPropertyGroup(par, TU));
        CObject obj = object(get(db, COClass.class, db.getTypeProcessor().addType("Тип " + ++counter, parent.getId(), null, null, false)));

        // A hide on the parent type reaches objects of child types, and hiding the same group on
        // the same type twice is refused.
        Long hidden = pp.hidePropertyGroup(parent, group);
        assertEquals(Set.of(hidden), ids(pp.getHiddenPropertyGroups(obj, par)));
        try (Session s = db.getSession()) {
            assertEquals(List.of(), pp.getParametersByPropertyGroup(s, s.get(CObject.class, obj.getId()), TUParameter.class));
        }
        EDBLogicError ex = assertThrows(EDBLogicError.class, () -> pp.hidePropertyGroup(parent, group));
        assertEquals(error("PropertyProcessor_PropertyGroupAlreadyHidden", bundle("PropertyProcessor_InType"), parent.getName()), ex.getMessage());
    }

    @Test
    void upgradesGroupStoredByAnOlderVersion() throws Throwable {
        COClass type = type();
        CObject obj = object(type);
        ObjectPropertyGroupDescriptor upgraded = (ObjectPropertyGroupDescriptor) PropertyUtil.getDescriptorByClass(UpgradedGroup.class);
        Long classGroup = pp.addPropertyGroup(type, upgraded);
        Long objectGroup = pp.addPropertyGroup(object(type()), upgraded);
        Long heGroup = pp.addHierarchyElementPropertyGroup(object(type()).getHierarchyElement(), upgraded);
        olderVersion(get(db, ClassPropertyGroup.class, classGroup), get(db, ObjectPropertyGroup.class, objectGroup), get(db, HierarchyElementPropertyGroup.class, heGroup));
        // Property 9 is no longer declared by the descriptor but now has an override, and the
        // upgrade must still succeed.
        pp.overridePropertyValue(property(ClassPropertyGroup.class, classGroup, 9), obj, "пер");

        pp.tryToUpgradeGroup(upgraded);

        // The groups are reloaded, so the checks see the state after the upgrade.
        assertUpgraded(get(db, ClassPropertyGroup.class, classGroup), get(db, ObjectPropertyGroup.class, objectGroup), get(db, HierarchyElementPropertyGroup.class, heGroup));

        // группы описателя только у элементов иерархии обновляются так же
        ObjectPropertyGroupDescriptor hierarchyOnly = (ObjectPropertyGroupDescriptor) PropertyUtil.getDescriptorByClass(HierarchyOnlyGroup.class);
        Long onlyGroup = pp.addHierarchyElementPropertyGroup(object(type()).getHierarchyElement(), hierarchyOnly);
        olderVersion(get(db, HierarchyElementPropertyGroup.class, onlyGroup));
        pp.tryToUpgradeGroup(hierarchyOnly);
        assertUpgraded(get(db, HierarchyElementPropertyGroup.class, onlyGroup));
    }

    /** Старая версия групп: без свойства 6, но со свойством 9, которого в описателе уже нет */
    static void olderVersion(PropertyGroup... groups) throws Throwable {
        try (Session s = db.getSession()) {
            Transaction tx = s.beginTransaction();
            for (PropertyGroup detached : groups) {
                // The given groups are detached, so each one is reloaded by its runtime class and
                // id. Property 6 is deleted before the stray property 9 is saved.
                PropertyGroup group = s.get(detached.getClass(), detached.getId());
                s.delete(group.getPropertyByPropertyId(6));
                CF2Property old = new CF2Property();
                old.setPropertyId(9);
                old.setStringValue("старое");
                // The new property is linked through the setter that matches the group's kind;
                // anything that is neither a class nor an object group is treated as a
                // hierarchy-element group.
                if (group instanceof ClassPropertyGroup) old.setClassGroup(group);
                else if (group instanceof ObjectPropertyGroup) old.setObjectGroup(group);
                else old.setHierarchyElementGroup(group);
                s.save(old);
            }
            tx.commit();
        }
    }

    static void assertUpgraded(PropertyGroup... groups) {
        for (PropertyGroup group : groups) {
            // Property 9 must be gone, and property 6 must be recreated with the descriptor
            // default "А".
            assertEquals(Set.of(1, 2, 3, 4, 5, 6), group.getProperties().stream().map(CF2Property::getPropertyId).collect(Collectors.toSet()), group.getClass().getSimpleName());
            assertEquals("А", group.getPropertyByPropertyId(6).getStringValue());
        }
    }

    @Test
    void upgradeRefusesPropertyWhoseTypeChanged() throws Throwable {
        Long gid = pp.addPropertyGroup(type(), (ObjectPropertyGroupDescriptor) PropertyUtil.getDescriptorByClass(ChangedGroup.class));
        try (Session s = db.getSession()) {
            Transaction tx = s.beginTransaction();
            CF2Property integer = s.get(ClassPropertyGroup.class, gid).getPropertyByPropertyId(3);
            // Property 3 is turned from an integer into a string: its integer is cleared and a
            // string is set.
            integer.setIntegerValue(null);
            integer.setStringValue("семь");
            tx.commit();
        }
        EDBLogicError ex = assertThrows(EDBLogicError.class, () -> pp.tryToUpgradeGroup(PropertyUtil.getDescriptorByClass(ChangedGroup.class)));
        // The message names the group "Значения" and, through the details text, property 3, the
        // stored type String and the descriptor class it should match.
        assertEquals(error("PropertyProcessor_ChangedPropertyTypeError", "Значения",
                error("PropertyProcessor_ChangedPropertyTypeDetails", 3, "String", "CF2IntegerPropertyDescriptor")), ex.getMessage());
    }

    @Test
    void readsParameterGroupsOfAnObjectAndChildGroups() throws Throwable {
        COClass type = type();
        Parameter withType = parameter(type);
        Parameter without = parameter(type);
        Parameter withObject = parameter(type);
        CObject obj = object(type);
        // withType gets TU at type level and withObject at object level; without gets none, so it
        // must not be found.
        pp.addPropertyGroup(withType, TU);
        Long objGroup = pp.addPropertyGroup(obj, withObject, TU);

        // Only the object-level group is returned for the object and withObject.
        assertEquals(List.of(objGroup), pp.getObjectParameterPropertyGroups(obj.getId(), withObject.getId()).stream().map(PropertyGroup::getId).collect(Collectors.toList()));
        try (Session s = db.getSession()) {
            Set<Long> found = pp.getParametersByPropertyGroup(s, s.get(CObject.class, obj.getId()), TUParameter.class).stream().map(Parameter::getId).collect(Collectors.toSet());
            assertEquals(Set.of(withType.getId(), withObject.getId()), found);
        }
        // Returns the class names of the descriptors that extend ParameterPropertyGroupDescriptor;
        // the test's ValuesGroup subclasses are object-group descriptors and are not in it.
        assertEquals(Set.of(TUParameter.class.getName(), ManualInputPropertyGroupDescriptor.class.getName()), Set.copyOf(pp.getAllChildrenGroups(ParameterPropertyGroupDescriptor.class)));
    }
}
