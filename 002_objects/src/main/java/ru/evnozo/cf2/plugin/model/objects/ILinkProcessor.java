/*
 * Declares link management between model objects for three link kinds, object to object (O2O),
 * object to parameter (O2P) and parameter to parameter (P2P), each typed by its own descriptor
 * class. Links are added, deleted, looked up, matched against templates and updated. Link
 * properties are set through an Integer-keyed map or per property id. Operations come as
 * standalone forms and as forms taking the caller's Session. Deprecated overloads taking CObject
 * or raw ids sit beside replacements taking DBObject.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

import ru.evnozo.cf2.plugin.model.objects.link.Link;
import ru.evnozo.cf2.plugin.model.objects.link.LinkDescriptor;
import ru.evnozo.cf2.plugin.model.objects.link.O2OLink;
import ru.evnozo.cf2.plugin.model.objects.link.O2OLinkDescriptor;
import ru.evnozo.cf2.plugin.model.objects.link.O2PLink;
import ru.evnozo.cf2.plugin.model.objects.link.O2PLinkDescriptor;
import ru.evnozo.cf2.plugin.model.objects.link.P2PLink;
import ru.evnozo.cf2.plugin.model.objects.link.P2PLinkDescriptor;

public interface ILinkProcessor {

    /**
     * The deprecated CObject form; the DBObject overload also takes the descriptor as a class and
     * returns the new link's id.
     */
    @Deprecated
    Long addObjectToObjectLink(CObject fromObject, CObject toObject, Class<? extends O2OLinkDescriptor> descriptorClass) throws Throwable;

    Long addObjectToObjectLink(DBObject fromObject, DBObject toObject, Class<? extends O2OLinkDescriptor> descriptorClass) throws Throwable;

    /**
     * The session-context form takes a descriptor instance rather than a class, plus properties
     * keyed by Integer, and returns the link itself instead of its id.
     */
    O2OLink addO2OLinkInSessionContext(CObject fromObject, CObject toObject, O2OLinkDescriptor descriptor, Map<Integer, Object> properties, Session session) throws Throwable;

    void deleteObjectToObjectLink(Long linkId) throws Throwable;

    void deleteO2OLinkInSessionContext(Session session, Long linkId) throws Throwable;

    @Deprecated
    Long addObjectToParameterLink(CObject fromObject, CObject toObject, Parameter parameter, Class<? extends O2PLinkDescriptor> descriptorClass) throws Throwable;

    Long addObjectToParameterLink(DBObject fromObject, DBObject toObject, Parameter parameter, Class<? extends O2PLinkDescriptor> descriptorClass) throws Throwable;

    /**
     * Follows the same pattern for object-to-parameter links, with the Parameter placed between
     * the objects and the descriptor.
     */
    O2PLink addO2PLinkInSessionContext(CObject fromObject, CObject toObject, Parameter parameter, O2PLinkDescriptor descriptor, Map<Integer, Object> properties, Session session) throws Throwable;

    void deleteObjectToParameterLink(Long linkId) throws Throwable;

    /**
     * Unlike deleteO2OLinkInSessionContext, the link id comes before the session here. Swapping
     * them does not compile, since Long and Session are unrelated types.
     */
    void deleteO2PLinkInSessionContext(Long linkId, Session session) throws Throwable;

    /**
     * The deprecated id-based lookup; the DBObject and Parameter overload replaces it, and each
     * comes with and without a caller's Session.
     */
    @Deprecated
    List<O2PLink> getO2PLinks(Long objectId, Long parameterId);

    List<O2PLink> getO2PLinks(DBObject object, Parameter parameter);

    @Deprecated
    List<O2PLink> getO2PLinks(Session session, Long objectId, Long parameterId);

    List<O2PLink> getO2PLinks(Session session, DBObject object, Parameter parameter);

    @Deprecated
    Long addParameterToParameterLink(CObject fromObject, Parameter fromParameter, CObject toObject, Parameter toParameter, Class<? extends P2PLinkDescriptor> descriptorClass) throws Throwable;

    Long addParameterToParameterLink(DBObject fromObject, Parameter fromParameter, DBObject toObject, Parameter toParameter, Class<? extends P2PLinkDescriptor> descriptorClass) throws Throwable;

    P2PLink addP2PLinkInSessionContext(CObject fromObject, Parameter fromParameter, CObject toObject, Parameter toParameter, P2PLinkDescriptor descriptor, Map<Integer, Object> properties, Session session) throws Throwable;

    /**
     * Generic form that takes the class, object and parameter ids of both ends, for any link kind.
     */
    Link addLinkInSessionContext(Long fromClassId, Long fromObjectId, Long fromParameterId, Long toClassId, Long toObjectId, Long toParameterId, LinkDescriptor descriptor, Map<Integer, Object> properties, Session session) throws Throwable;

    void deleteParameterToParameterLink(Long linkId) throws Throwable;

    void deleteP2PLinkInSessionContext(Long linkId, Session session) throws Throwable;

    /**
     * Parameter-to-parameter lookups are split by direction. The To and From variants each come in
     * deprecated id-based and DBObject-based forms, with and without a caller's Session.
     */
    @Deprecated
    List<P2PLink> getP2PToLinks(Session session, Long objectId, Long parameterId);

    List<P2PLink> getP2PToLinks(Session session, DBObject object, Parameter parameter);

    @Deprecated
    List<P2PLink> getP2PFromLinks(Session session, Long objectId, Long parameterId);

    List<P2PLink> getP2PFromLinks(Session session, DBObject object, Parameter parameter);

    @Deprecated
    List<P2PLink> getP2PFromLinks(Long objectId, Long parameterId);

    List<P2PLink> getP2PFromLinks(DBObject object, Parameter parameter);

    @Deprecated
    List<P2PLink> getP2PToLinks(Long objectId, Long parameterId);

    List<P2PLink> getP2PToLinks(DBObject object, Parameter parameter);

    /**
     * The properties map is keyed by Integer. This method takes the session but declares no
     * checked exception.
     */
    void setLinkProperties(Link link, Map<Integer, Object> properties, Session session);

    /**
     * The overload is chosen by the static type of the value, so a Double argument picks the
     * Double form. A bare null literal matches all four overloads and does not compile without a
     * cast.
     */
    void setPropertyValue(Long propertyId, Boolean value) throws Throwable;

    void setPropertyValue(Long propertyId, Double value) throws Throwable;

    void setPropertyValue(Long propertyId, Long value) throws Throwable;


    void setPropertyValue(Long propertyId, String value) throws Throwable;

    /**
     * The transaction-context counterparts put the Session first and the property id second.
     */
    void setPropertyValueInTransactionContext(Session session, Long propertyId, Long value) throws Throwable;

    void setPropertyValueInTransactionContext(Session session, Long propertyId, String value) throws Throwable;

    void setPropertyValueInTransactionContext(Session session, Long propertyId, Boolean value) throws Throwable;

    void setPropertyValueInTransactionContext(Session session, Long propertyId, Double value) throws Throwable;

    /**
     * Declared to return a Set of DBObject, so the result holds no duplicate entries by equals.
     */
    Set<DBObject> deleteAllLinks(LinkDescriptor descriptor) throws Throwable;

    /**
     * Each template add has a Quickly twin with an identical parameter list, and the three kinds
     * differ only in end and descriptor types. The session comes first here, unlike the
     * session-context adds, which take it last.
     */
    O2OLink addLinkByTemplateInTransaction(Session session, CObject fromObject, CObject toObject, O2OLinkDescriptor descriptor, Map<Integer, Object> properties) throws Throwable;

    O2OLink addLinkByTemplateInTransactionQuickly(Session session, CObject fromObject, CObject toObject, O2OLinkDescriptor descriptor, Map<Integer, Object> properties) throws Throwable;

    O2PLink addLinkByTemplateInTransaction(Session session, CObject fromObject, CObject toObject, Parameter parameter, O2PLinkDescriptor descriptor, Map<Integer, Object> properties) throws Throwable;

    O2PLink addLinkByTemplateInTransactionQuickly(Session session, CObject fromObject, CObject toObject, Parameter parameter, O2PLinkDescriptor descriptor, Map<Integer, Object> properties) throws Throwable;

    P2PLink addLinkByTemplateInTransaction(Session session, CObject fromObject, Parameter fromParameter, CObject toObject, Parameter toParameter, P2PLinkDescriptor descriptor, Map<Integer, Object> properties) throws Throwable;

    P2PLink addLinkByTemplateInTransactionQuickly(Session session, CObject fromObject, Parameter fromParameter, CObject toObject, Parameter toParameter, P2PLinkDescriptor descriptor, Map<Integer, Object> properties) throws Throwable;

    /**
     * Accepts the base Link type, so one method serves all three kinds within the caller's
     * transaction.
     */
    void deleteLinkInTransactionContext(Session session, Link link) throws Throwable;

    /**
     * The template lookups take the template first and the session last, and return sets of the
     * matching kind.
     */
    Set<O2OLink> findAllO2OLinksByTemplate(O2OLink template, Session session) throws Throwable;

    Set<O2PLink> findAllO2PLinksByTemplate(O2PLink template, Session session) throws Throwable;

    Set<P2PLink> findAllP2PLinksByTemplate(P2PLink template, Session session) throws Throwable;

    /**
     * The update methods take the link as the base type Link plus its new ends. The P2P form lists
     * both objects before both parameters, unlike addP2PLinkInSessionContext, where each parameter
     * follows its object.
     */
    void updateO2OLinkInTransactionContext(Session session, Link link, CObject fromObject, CObject toObject) throws Throwable;

    void updateO2PLinkInTransactionContext(Session session, Link link, CObject fromObject, CObject toObject, Parameter parameter) throws Throwable;

    void updateP2PLinkInTransactionContext(Session session, Link link, CObject fromObject, CObject toObject, Parameter fromParameter, Parameter toParameter) throws Throwable;
}
