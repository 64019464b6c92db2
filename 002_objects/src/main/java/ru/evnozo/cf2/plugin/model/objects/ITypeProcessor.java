/*
 * Declares operations on COClass types: moving, adding, deleting and updating types, hiding or
 * showing a parameter for a type, and listing a class's child classes. Adding comes in plain,
 * session and transaction forms, each with a Quickly counterpart taking identical parameters.
 * Plain forms return the new type's id and the others return the COClass.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.util.List;

import org.hibernate.Session;

public interface ITypeProcessor {

    void moveType(Long typeId, Long targetParentId) throws Throwable;

    /**
     * The onlySuffixInTagName flag is passed on at creation and can be changed later through updateType.
     */
    Long addType(String name, Long parentId, String description, String tagPrefix, boolean onlySuffixInTagName) throws Throwable;

    /**
     * Same arguments as addType, with the caller supplying the Session.
     */
    COClass addTypeInSessionContext(Session session, String name, Long parentId, String description, String tagPrefix, boolean onlySuffixInTagName) throws Throwable;

    /**
     * <p>Добавлет создаваемый тип в заданную транзакцию и добавляет все необходимые параметры условий и свойств</p>
     */
    COClass addTypeInTransactionContext(Session session, String name, Long parentId, String description, String tagPrefix, boolean onlySuffixInTagName) throws Throwable;

    void deleteType(Long typeId) throws Throwable;

    void deleteTypeInTransactionContext(Session session, Long typeId) throws Throwable;

    /**
     * Takes no parent id; moveType is the method that takes a new parent.
     */
    void updateType(Long typeId, String name, String description, String tagPrefix, boolean onlySuffixInTagName) throws Throwable;

    void hideParameter(Long typeId, Long parameterId) throws Throwable;

    /**
     * The Session comes last here, whereas the add and delete session forms take it first.
     */
    void hideParameterInSessionContext(Long typeId, Long parameterId, Session session) throws Throwable;

    void showParameter(Long typeId, Long parameterId) throws Throwable;

    void showParameterInSessionContext(Long typeId, Long parameterId, Session session) throws Throwable;

    /**
     * Declares no checked exception, unlike the mutating methods.
     */
    List<COClass> getAllChildClasses(COClass rootClass);

    Long addTypeQuickly(String name, Long parentId, String description, String tagPrefix, boolean onlySuffixInTagName) throws Throwable;

    COClass addTypeInSessionContextQuickly(Session session, String name, Long parentId, String description, String tagPrefix, boolean onlySuffixInTagName) throws Throwable;

    /**
     * <p>Добавлет создаваемый тип в заданную транзакцию</p>
     */
    COClass addTypeInTransactionContextQuickly(Session session, String name, Long parentId, String description, String tagPrefix, boolean onlySuffixInTagName) throws Throwable;
}
