/*
 * One program with its own database is started for the whole class, and the processor references
 * are taken from it once. Every test builds its own types, elements and objects under names with a
 * test-specific prefix (Т., И., ИП., О., ОП., П., ПП.), because duplicate type names are refused
 * and all tests share the database. Each operation is called in its plain, session and transaction
 * variant. Results are then re-read with get(db, ...) and compared by id. Rule tests check the
 * exact bundle message and that refused calls left the data unchanged.
 */
package ru.evnozo.cf2.plugin.model.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.evnozo.cf2.plugin.model.objects.ModelPluginRunner.*;

import java.text.MessageFormat;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import ru.evnozo.cf2.Application;
import ru.evnozo.cf2.plugin.model.objects.prop.ParameterPropertyGroupDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyUtil;
import ru.evnozo.cf2.plugin.model.objects.prop.predefined.TUParameter;

/**
 * Типы, иерархия, объекты и параметры через IDBObjects программы, подключённой к своей базе HSQLDB.
 */
class ModelProcessorsTest {
    private static Application application;
    private static IDBObjects db;
    private static ITypeProcessor types;
    private static IHierarchyProcessor hierarchy;
    private static IObjectProcessor objects;
    private static IParameterProcessor parameters;

    /**
     * Session callback that may throw Throwable, so lambdas can call processor methods that
     * declare checked exceptions, which java.util.function types do not allow.
     */
    interface InSession<T> {
        T run(Session session) throws Throwable;
    }

    @BeforeAll
    static void startProgram() throws Exception {
        // The database name differs from the one used by PropertyProcessorTest.
        application = start(newDatabase("processors"), MODEL, HSQL, PROJECT_GROUPS);
        db = dbObjects(application);
        types = db.getTypeProcessor();
        hierarchy = db.getHierarchyProcessor();
        objects = db.getObjectProcessor();
        parameters = db.getParameterProcessor();
    }

    @AfterAll
    static void exitProgram() throws Exception {
        exit(application);
    }

    /** Сессия, открытая тестом. */
    static <T> T inSession(InSession<T> work) throws Throwable {
        // try-with-resources closes the session whether work returns or throws. Entities returned
        // from it are then detached, which is why the tests use only their ids afterwards and
        // re-read state through get.
        try (Session session = db.getSession()) {
            return work.run(session);
        }
    }

    /** Транзакция, открытая и зафиксированная тестом. */
    static <T> T inTransaction(InSession<T> work) throws Throwable {
        // The commit runs only when work returns normally; if work throws, the exception leaves
        // before commit and the session is closed with the transaction still uncommitted.
        return inSession(session -> {
            Transaction tx = session.beginTransaction();
            T result = work.run(session);
            tx.commit();
            return result;
        });
    }

    static void assertError(String key, Executable action, Object... args) {
        // The expected text is the bundle pattern for key formatted with args, the same way the
        // processor is expected to build it. The call must throw EDBLogicError with exactly that
        // message; any other exception type or text fails.
        assertEquals(MessageFormat.format(bundle(key), args), assertThrows(EDBLogicError.class, action).getMessage());
    }

    static Long parameter(Long type, String name, String suffix) throws Throwable {
        // Creates an INT, IN parameter with no description and returns its id. The suffix must be
        // free along the type's inheritance chain, as the duplicate-suffix test shows.
        return parameters.addParameter(type, ParameterType.INT, ParameterOrigin.IN, name, suffix, null);
    }

    @Test
    void typesAreAddedChangedMovedListedHideParametersAndAreDeleted() throws Throwable {
        // Only base gets a description, the tag prefix "B" and the flag; the derived types pass
        // nulls and false.
        Long base = types.addType("Т.База", null, "база", "B", false);
        Long quick = types.addTypeQuickly("Т.Быстрый", base, null, null, false);
        // Both session variants share one session; the returned COClass instances are used only
        // for their ids after it closes.
        COClass[] inSession = inSession(session -> new COClass[] {
                types.addTypeInSessionContext(session, "Т.Сессия", base, null, null, false),
                types.addTypeInSessionContextQuickly(session, "Т.СессияБыстро", base, null, null, false)});
        // Transaction variants expect the caller's open transaction, which inTransaction begins
        // and commits around them.
        COClass inTx = inTransaction(session -> types.addTypeInTransactionContext(session, "Т.Транзакция", quick, null, null, false));
        COClass inTxQuick = inTransaction(session -> types.addTypeInTransactionContextQuickly(session, "Т.ТранзакцияБыстро", quick, null, null, false));

        // Argument order is name, description, tag prefix, and the flag read back by
        // getOnlySuffixInTagName.
        types.updateType(quick, "Т.Переименован", "новое", "P", true);
        // inTx leaves quick and goes under the session-created type, so inSession[0] becomes its
        // parent.
        types.moveType(inTx.getId(), inSession[0].getId());
        COClass renamed = get(db, COClass.class, quick);
        assertEquals(List.of("Т.Переименован", "новое", "P", true),
                List.of(renamed.getName(), renamed.getDescription(), renamed.getTagPrefix(), renamed.getOnlySuffixInTagName()));
        assertEquals(inSession[0].getId(), get(db, COClass.class, inTx.getId()).getParent().getId());
        // The set holds base itself and all descendants at every depth: quick and the two session
        // types directly, inTxQuick through quick, and inTx through inSession[0] after the move,
        // which makes six ids.
        assertEquals(Set.of(base, quick, inSession[0].getId(), inSession[1].getId(), inTx.getId(), inTxQuick.getId()),
                ids(types.getAllChildClasses(get(db, COClass.class, base))));

        // Declared on base, so every descendant inherits it and it is the only parameter those
        // types see.
        Long hidden = parameter(base, "Скрываемый", "H");
        types.hideParameter(quick, hidden);
        inTransaction(session -> {
            types.hideParameterInSessionContext(inTx.getId(), hidden, session);
            types.hideParameterInSessionContext(inTxQuick.getId(), hidden, session);
            return null;
        });
        // Actual parameters are the inherited ones minus the hidden ones; with `hidden` as the
        // only parameter in the chain, an empty set proves the hide took effect.
        assertEquals(Set.of(), ids(parameters.getAllClassActualParameters(get(db, COClass.class, quick))));
        assertEquals(Set.of(), ids(parameters.getAllClassActualParameters(get(db, COClass.class, inTx.getId()))));
        // Only quick and inTx are shown again; inTxQuick keeps its hidden mark, and deleting it
        // later proves the mark does not block deletion.
        types.showParameter(quick, hidden);
        inTransaction(session -> {
            types.showParameterInSessionContext(inTx.getId(), hidden, session);
            return null;
        });
        assertEquals(Set.of(hidden), ids(parameters.getAllClassActualParameters(get(db, COClass.class, quick))));
        assertEquals(Set.of(hidden), ids(parameters.getAllClassActualParameters(get(db, COClass.class, inTx.getId()))));

        types.deleteType(inTxQuick.getId());
        inTransaction(session -> {
            types.deleteTypeInTransactionContext(session, inTx.getId());
            return null;
        });
        assertNull(get(db, COClass.class, inTxQuick.getId()));
        assertNull(get(db, COClass.class, inTx.getId()));
    }

    /**
     * Each refused call must leave the tree as it was, which the checks after the errors confirm.
     */
    @Test
    void typeRulesEndInTheirErrors() throws Throwable {
        Long parent = types.addType("Т.Родитель", null, null, null, false);
        Long child = types.addType("Т.Ребёнок", parent, null, null, false);
        // Once child is used by a hierarchy element, child can no longer be deleted.
        hierarchy.addHierarchyElement(child, null);

        // parent still has the child type, so it is refused with the child rule, whose message has
        // no arguments.
        assertError("Processors_CantDeleteObjectWithChilds", () -> types.deleteType(parent));
        assertError("TypeProcessor_CantDeleteTypeHierarchyElementExists", () -> types.deleteType(child), "Т.Ребёнок");
        // Names are unique across all types, whatever the parent; a rename onto an existing name
        // is refused in the same way.
        assertError("TypeProcessor_DuplicateTypeName", () -> types.addType("Т.Ребёнок", null, null, null, false), "Т.Ребёнок");
        assertError("TypeProcessor_DuplicateTypeName", () -> types.updateType(parent, "Т.Ребёнок", null, null, false), "Т.Ребёнок");
        // -1 matches no type, and the message shows that id.
        assertError("TypeProcessor_CantFindParentType", () -> types.addType("Т.Сирота", -1L, null, null, false), -1L);
        assertError("Processors_CantMoveObjectIntoItself", () -> types.moveType(parent, parent));
        // Moving a type under its own descendant counts as moving it into itself, so the key is
        // the same as for moving it under itself.
        assertError("Processors_CantMoveObjectIntoItself", () -> types.moveType(parent, child));
        // getAllChildClasses includes the class itself, so an unchanged tree gives exactly these
        // two ids.
        assertEquals(Set.of(parent, child), ids(types.getAllChildClasses(get(db, COClass.class, parent))));
        assertEquals("Т.Родитель", get(db, COClass.class, parent).getName());
    }

    @Test
    void hierarchyElementsAreAddedMovedAndDeleted() throws Throwable {
        Long station = types.addType("И.Станция", null, null, null, false);
        Long bay = types.addType("И.Ячейка", null, null, null, false);
        Long device = types.addType("И.Устройство", null, null, null, false);
        // A null parent puts the element at top level.
        Long root = hierarchy.addHierarchyElement(station, null);
        // bay and device both go under root, through the session and the transaction variants.
        HierarchyElement bayElement = inSession(session -> hierarchy.addHierarchyElementInSessionContext(session, bay, root));
        HierarchyElement deviceElement = inTransaction(session -> hierarchy.addHierarchyElementInTransactionContext(session, device, root));
        assertEquals(Set.of(bayElement.getId(), deviceElement.getId()), ids(get(db, HierarchyElement.class, root).getChilds()));

        // After the move, root keeps only bay as a direct child, while device hangs under bay.
        hierarchy.moveHierarchyElement(deviceElement.getId(), bayElement.getId());
        assertEquals(bayElement.getId(), get(db, HierarchyElement.class, deviceElement.getId()).getParent().getId());
        assertEquals(Set.of(bayElement.getId()), ids(get(db, HierarchyElement.class, root).getChilds()));

        // device is deleted first so that bay has no child elements when it is deleted; otherwise
        // the with-children rule would refuse it.
        hierarchy.deleteHierarchyElement(deviceElement.getId());
        inTransaction(session -> {
            hierarchy.deleteHierarchyElementInTransactionContext(session, bayElement.getId());
            return null;
        });
        assertNull(get(db, HierarchyElement.class, deviceElement.getId()));
        assertEquals(Set.of(), ids(get(db, HierarchyElement.class, root).getChilds()));
    }

    @Test
    void hierarchyRulesEndInTheirErrors() throws Throwable {
        Long station = types.addType("ИП.Станция", null, null, null, false);
        Long bay = types.addType("ИП.Ячейка", null, null, null, false);
        // A separate top-level element of another type; later it is the target of a move that must
        // be refused.
        Long other = hierarchy.addHierarchyElement(types.addType("ИП.Другая", null, null, null, false), null);
        Long root = hierarchy.addHierarchyElement(station, null);
        Long bayElement = hierarchy.addHierarchyElement(bay, root);
        // The inner call creates the station object at root and returns its id, which becomes the
        // parent of the bay object at bayElement; these objects block later moves and deletes.
        objects.addObject(objects.addObject(null, root, "Станция 1", null, null), bayElement, "Ячейка 1", null, null);

        // A type may appear only once under the same parent element. The message names the type
        // and the parent's type; at top level, the HierarchyRoot bundle text takes the parent's
        // place.
        assertError("HierarchyProcessor_DuplicateHierarchyElement", () -> hierarchy.addHierarchyElement(bay, root), "ИП.Ячейка", "ИП.Станция");
        assertError("HierarchyProcessor_DuplicateHierarchyElement", () -> hierarchy.addHierarchyElement(station, null),
                "ИП.Станция", bundle("HierarchyRoot"));
        // bay may still appear at top level, since only siblings must differ, and this makes the
        // next move a top-level duplicate.
        hierarchy.addHierarchyElement(bay, null);
        assertError("HierarchyElement_DuplicateHierarchyElementAtTopLevel", () -> hierarchy.moveHierarchyElement(bayElement, null), "ИП.Ячейка");
        assertError("Processors_CantMoveObjectIntoItself", () -> hierarchy.moveHierarchyElement(root, root));
        Long top = hierarchy.addHierarchyElement(types.addType("ИП.Верх", null, null, null, false), null);
        Long under = hierarchy.addHierarchyElement(bay, top);
        // Moving top under its own child is refused like moving it into itself, and top stays at
        // top level.
        assertError("Processors_CantMoveObjectIntoItself", () -> hierarchy.moveHierarchyElement(top, under));
        assertNull(get(db, HierarchyElement.class, top).getParent());
        // bayElement carries the object 'Станция 1' > 'Ячейка 1', so moving it under another
        // structure is refused. The message lists the object path as quoted names joined by " > ".
        assertError("HierarchyElement_CantMoveObjectInvalid", () -> hierarchy.moveHierarchyElement(bayElement, other),
                "'Станция 1' > 'Ячейка 1'");
        // root still has bayElement as a child element. bayElement has no child elements but holds
        // an object, which gives the second refusal.
        assertError("Processors_CantDeleteObjectWithChilds", () -> hierarchy.deleteHierarchyElement(root));
        assertError("HierarchyProcessor_CantDeleteElementObjectsExists", () -> hierarchy.deleteHierarchyElement(bayElement));
        assertEquals(root, get(db, HierarchyElement.class, bayElement).getParent().getId());
    }

    @Test
    void objectsAreAddedChangedMovedHideParametersAndAreDeleted() throws Throwable {
        Long station = types.addType("О.Станция", null, null, null, false);
        Long bay = types.addType("О.Ячейка", null, null, null, false);
        // Two parameters on the bay type give every bay object two actual parameters to hide and
        // show.
        Long first = parameter(bay, "Первый", "P1");
        Long second = parameter(bay, "Второй", "P2");
        Long root = hierarchy.addHierarchyElement(station, null);
        Long bayElement = hierarchy.addHierarchyElement(bay, root);

        // A null parent object together with the top-level root element makes the stations
        // top-level objects.
        Long station1 = objects.addObject(null, root, "Станция 1", "С1", null);
        Long station2 = objects.addObject(null, root, "Станция 2", "С2", null);
        CObject[] bays = inSession(session -> {
            CObject bay1 = objects.addObjectInSessionContext(session, station1, bayElement, "Ячейка 1", "Я1", null);
            CObject bay2 = objects.addObjectInSessionContextQuickly(session, station1, bayElement, "Ячейка 2", "Я2", null);
            // Argument order is name, tech number, description, while the check below lists name,
            // description, tech number.
            objects.updateObjectInSession(session, bay1.getId(), "Ячейка 1а", "Я1а", "изменена");
            return new CObject[] {bay1, bay2};
        });
        // The quick variant takes loaded entities instead of ids, so they are fetched from the
        // same session.
        CObject bay3 = inTransaction(session -> objects.quicklyAddObjectInTransactionContext(session,
                session.get(CObject.class, station2), session.get(HierarchyElement.class, bayElement), "Ячейка 3", "Я3", null));
        inTransaction(session -> {
            objects.updateObjectInTransactionContext(session, bay3.getId(), "Ячейка 3а", "Я3а", null);
            return null;
        });
        objects.updateObject(bays[1].getId(), "Ячейка 2а", "Я2а", "кабельная линия, 3 км");
        // bay2 leaves station1, so station2 then holds bay2 and bay3.
        objects.moveObject(bays[1].getId(), station2);

        CObject bay1 = get(db, CObject.class, bays[0].getId());
        assertEquals(List.of("Ячейка 1а", "изменена", "Я1а", station1, bayElement), List.of(bay1.getName(), bay1.getDescription(),
                bay1.getTechNumber(), bay1.getParent().getId(), bay1.getHierarchyElement().getId()));
        CObject changed = get(db, CObject.class, bay3.getId());
        assertEquals(List.of("Ячейка 3а", "Я3а", station2), List.of(changed.getName(), changed.getTechNumber(), changed.getParent().getId()));
        assertEquals(Set.of(bays[1].getId(), bay3.getId()), ids(get(db, CObject.class, station2).getChilds()));
        CObject bay2 = get(db, CObject.class, bays[1].getId());
        assertEquals(List.of("Ячейка 2а", "Я2а", "кабельная линия, 3 км"), List.of(bay2.getName(), bay2.getTechNumber(), bay2.getDescription()));

        // Every plain, session and transaction hide variant is used once; first and second end up
        // hidden on both bay1 and bay3.
        objects.hideParameter(bay1.getId(), first);
        inSession(session -> {
            objects.hideParameterInSessionContext(session, bay3.getId(), first);
            return null;
        });
        inTransaction(session -> {
            objects.hideParameterInTransactionContext(session, bay1.getId(), second);
            objects.hideParameterInTransactionContextQuckly(session, session.get(CObject.class, bay3.getId()), session.get(Parameter.class, second));
            return null;
        });
        assertEquals(Set.of(), ids(parameters.getAllObjectActualParameters(bay1.getId())));
        assertEquals(Set.of(), ids(parameters.getAllObjectActualParameters(bay3.getId())));
        // Each object gets back only the parameter shown on it: first on bay1, second on bay3.
        objects.showParameter(bay1.getId(), first);
        inTransaction(session -> {
            objects.showParameterInSessionContext(session, bay3.getId(), second);
            return null;
        });
        assertEquals(Set.of(first), ids(parameters.getAllObjectActualParameters(bay1.getId())));
        assertEquals(Set.of(second), ids(parameters.getAllObjectActualParameters(bay3.getId())));

        // station1 still holds bay1, since bay2 has moved away; after bay1 is deleted, the same
        // deletion succeeds.
        assertError("Processors_CantDeleteObjectWithChilds", () -> objects.deleteObject(station1));
        objects.deleteObject(bay1.getId());
        inTransaction(session -> {
            objects.deleteObjectInTransactionContext(session, bay3.getId());
            return null;
        });
        objects.deleteObject(station1);
        assertNull(get(db, CObject.class, bay1.getId()));
        assertNull(get(db, CObject.class, bay3.getId()));
        assertNull(get(db, CObject.class, station1));
        // bay3 was deleted from under station2, so only the moved bay2 is left there.
        assertEquals(Set.of(bays[1].getId()), ids(get(db, CObject.class, station2).getChilds()));
    }

    @Test
    void objectRulesEndInTheirErrors() throws Throwable {
        Long station = types.addType("ОП.Станция", null, null, null, false);
        Long bay = types.addType("ОП.Ячейка", null, null, "ЯЧ", false);
        Long root = hierarchy.addHierarchyElement(station, null);
        Long bayElement = hierarchy.addHierarchyElement(bay, root);
        Long station1 = objects.addObject(null, root, "Станция 1", "С1", null);
        Long station2 = objects.addObject(null, root, "Станция 2", "С2", null);
        Long bay1 = objects.addObject(station1, bayElement, "Ячейка 1", "Я1", null);
        // The same name and tech number are accepted under a different parent; this sets up the
        // clash on the move below.
        objects.addObject(station2, bayElement, "Ячейка 1", "Я1", null);
        // A device object under bay1, with its element under bayElement. Because the substation
        // tree has no such element, the device blocks moving bay1 there until it is deleted.
        Long device = objects.addObject(bay1, hierarchy.addHierarchyElement(types.addType("ОП.Устройство", null, null, null, false), bayElement),
                "Устройство", null, null);
        Long substationRoot = hierarchy.addHierarchyElement(types.addType("ОП.Подстанция", null, null, null, false), null);
        Long substationBay = hierarchy.addHierarchyElement(bay, substationRoot);
        Long substation = objects.addObject(null, substationRoot, "Подстанция", null, null);

        // An object at a non-top-level element needs a parent object; the message names that
        // element's type.
        assertError("DBUtils_CantMoveObjectToTopLevel", () -> objects.addObject(null, bayElement, "Ячейка", "Я", null), "ОП.Ячейка");
        // A station object cannot be placed under another station object; the message names both
        // types.
        assertError("DBUtils_CantMoveObjectToAnotherObject", () -> objects.addObject(station1, root, "Станция", "С", null),
                "ОП.Станция", "ОП.Станция");
        // Tech number "Я1" is already used by Ячейка 1 under Станция 1, so it is refused though
        // the name differs. The message gives the parent path, the type, the tech number and the
        // conflicting object's path.
        assertError("ObjectProcessor_DuplicateObjectError", () -> objects.addObject(station1, bayElement, "Ячейка", "Я1", null),
                "'Станция 1'", "ОП.Ячейка", "Я1", "'Станция 1' > 'Ячейка 1'");
        // A 21-character tech number is refused.
        assertError("ObjectProcessor_TooLongTechNumber", () -> objects.updateObject(bay1, "Ячейка", "123456789012345678901", null));
        // station2 already holds a bay with tech number "Я1".
        assertError("ObjectProcessor_DuplicateObjectError", () -> objects.moveObject(bay1, station2),
                "'Станция 2'", "ОП.Ячейка", "Я1", "'Станция 2' > 'Ячейка 1'");
        assertError("DBUtils_CantMoveObjectToTopLevel", () -> objects.moveObject(bay1, null), "ОП.Ячейка");
        assertError("Processors_CantMoveObjectIntoItself", () -> objects.moveObject(bay1, bay1));
        // The substation tree has a bay element but nothing below it for bay1's device child.
        assertError("ObjectProcessor_IncompatibleStructureOfMovingObject", () -> objects.moveObject(bay1, substation));
        CObject unchanged = get(db, CObject.class, bay1);
        assertEquals(List.of("Ячейка 1", "Я1", station1, bayElement), List.of(unchanged.getName(), unchanged.getTechNumber(),
                unchanged.getParent().getId(), unchanged.getHierarchyElement().getId()));

        objects.deleteObject(device);
        objects.moveObject(bay1, substation);
        // After the move, bay1 takes the element of its type under the new parent's element,
        // substationBay, instead of keeping bayElement.
        assertEquals(substationBay, get(db, CObject.class, bay1).getHierarchyElement().getId());
    }

    @Test
    void parametersAreAddedChangedInheritedHiddenCopiedAndDeleted() throws Throwable {
        Long base = types.addType("П.База", null, null, null, false);
        Long derived = types.addType("П.Наследник", base, null, null, false);
        Long target = types.addType("П.Цель", null, null, null, false);
        // inherited comes from base. own and extra sit on derived, each with its own type and
        // origin.
        Long inherited = parameter(base, "Унаследованный", "U");
        Long own = inSession(session -> parameters.addParameterInSessionContext(session, derived, ParameterType.STR, ParameterOrigin.OUT,
                "Свой", "S", null).getId());
        Long extra = inTransaction(session -> parameters.addParameterInTransactionContext(session, derived, ParameterType.BOOL,
                ParameterOrigin.MEMORY, "Лишний", "X", null).getId());
        // target already uses suffix "S", so copying own there must clash. twin, on an unrelated
        // type, has the suffix "U" that inherited also uses.
        parameter(target, "Занятый", "S");
        Long twin = parameter(types.addType("П.Двойник", null, null, null, false), "Двойник", "U");
        // The suffix stays "S", so the suffix check passes; type, origin, name and description
        // change while the parent class stays derived.
        parameters.updateParameter(own, ParameterType.REAL, ParameterOrigin.IN_OUT, "Свой новый", "S", "описание");
        Parameter updated = get(db, Parameter.class, own);
        assertEquals(List.of(ParameterType.REAL, ParameterOrigin.IN_OUT, "Свой новый", "S", "описание", derived), List.of(updated.getType(),
                updated.getOrigin(), updated.getName(), updated.getTagSuffix(), updated.getDescription(), updated.getParentClass().getId()));
        parameters.deleteParameter(extra);
        assertNull(get(db, Parameter.class, extra));

        Long root = hierarchy.addHierarchyElement(derived, null);
        CObject object = get(db, CObject.class, objects.addObject(null, root, "Объект", null, null));
        // Compared as lists, so order counts: the base type's parameter comes before derived's
        // own. The id and entity overloads must agree.
        assertEquals(List.of(inherited, own), parameters.getAllObjectActualParameters(object.getId()).stream().map(Parameter::getId).toList());
        assertEquals(List.of(inherited, own), parameters.getAllObjectActualParameters(object).stream().map(Parameter::getId).toList());

        types.hideParameter(derived, inherited);
        objects.hideParameter(object.getId(), own);
        // One set holds both the type-level hide of inherited and the object-level hide of own.
        assertEquals(Set.of(inherited, own), ids(parameters.getObjectHiddenParameters(object)));
        assertTrue(parameters.isParameterHidden(object, get(db, Parameter.class, inherited)));
        inTransaction(session -> {
            CObject attached = session.get(CObject.class, object.getId());
            assertEquals(Set.of(inherited, own), ids(parameters.getObjectHiddenParametersInSessionContext(attached)));
            // Removes own's hidden status, so own is no longer hidden on the object, while
            // inherited stays hidden by its type.
            parameters.deleteHiddenParameterStatusInSessionContext(session, session.get(Parameter.class, own));
            return null;
        });
        inSession(session -> {
            CObject attached = session.get(CObject.class, object.getId());
            assertFalse(parameters.isParameterHiddenInSessionContext(attached, session.get(Parameter.class, own)));
            assertTrue(parameters.isParameterHiddenInSessionContext(attached, session.get(Parameter.class, inherited)));
            return null;
        });
        assertEquals(List.of(own), parameters.getAllObjectActualParameters(object.getId()).stream().map(Parameter::getId).toList());

        // Copies follow list order. inherited lands on target, taking "U". own clashes with "S",
        // already used by Занятый. twin then clashes with the copy just made, which is why its
        // message names Унаследованный, not a parameter that existed before.
        CopyParametersResult copied = parameters.copyParameters(List.of(inherited, own, twin), get(db, COClass.class, target));
        assertEquals(Set.of(own, twin), copied.getCopyErrors().keySet());
        assertEquals(MessageFormat.format(bundle("ParameterProcessor_DuplicateParameterSuffix"), "Занятый", "П.Цель"),
                copied.getCopyErrors().get(own).getMessage());
        assertEquals(MessageFormat.format(bundle("ParameterProcessor_DuplicateParameterSuffix"), "Унаследованный", "П.Цель"),
                copied.getCopyErrors().get(twin).getMessage());
        // Exactly one id was added, so iterator().next() is the copy of inherited.
        Parameter copy = get(db, Parameter.class, copied.getAddedParameterIds().iterator().next());
        assertEquals(List.of(1, "Унаследованный", "U", target), List.of(copied.getAddedParameterIds().size(), copy.getName(),
                copy.getTagSuffix(), copy.getParentClass().getId()));

        // Deleting inherited also removes its hidden mark, which leaves the hidden set empty,
        // since own was unhidden earlier.
        parameters.deleteParameter(inherited);
        assertEquals(List.of(own), parameters.getAllObjectActualParameters(object.getId()).stream().map(Parameter::getId).toList());
        assertEquals(Set.of(), ids(parameters.getObjectHiddenParameters(object)));
    }

    @Test
    void parameterRulesEndInTheirErrors() throws Throwable {
        Long base = types.addType("ПП.База", null, null, null, false);
        Long derived = types.addType("ПП.Наследник", base, null, null, false);
        parameter(base, "Базовый", "B");
        Long own = parameter(derived, "Свой", "S");

        // Suffix "B" is taken through inheritance; the message names the existing parameter and
        // the type that declares it, base, not derived.
        assertError("ParameterProcessor_DuplicateParameterSuffix", () -> parameter(derived, "Ещё", "B"), "Базовый", "ПП.База");
        assertError("ParameterProcessor_DuplicateParameterSuffix",
                () -> parameters.updateParameter(own, ParameterType.INT, ParameterOrigin.IN, "Свой", "B", null), "Базовый", "ПП.База");
        // With a TU group on own, changing its origin from IN to OUT is refused with the links
        // message.
        db.getPropertyProcessor().addPropertyGroup(get(db, Parameter.class, own),
                (ParameterPropertyGroupDescriptor) PropertyUtil.getDescriptorByClass(TUParameter.class));
        assertError("ParameterProcessor_LinksWillInvalidAfterModify",
                () -> parameters.updateParameter(own, ParameterType.INT, ParameterOrigin.OUT, "Свой", "S", null));
        // The refused update changed neither suffix nor origin.
        assertEquals(List.of("S", ParameterOrigin.IN), List.of(get(db, Parameter.class, own).getTagSuffix(), get(db, Parameter.class, own).getOrigin()));
        // The refused add created nothing, so derived still declares only own.
        assertEquals(Set.of(own), ids(get(db, COClass.class, derived).getParameters()));
    }
}
