/*
 * Declares the single entry point to the object-model database: connection state, installing and
 * dropping the Hibernate session factory, handing out sessions, the processors for each model
 * area, listener registration and descriptor lookups.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

import ru.evnozo.cf2.plugin.model.objects.link.LinkDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyGroupDescriptor;

public interface IDBObjects {

    boolean isConnected();

    void setSessionFactory(ISpecificDB specificDB, ConnectionParameters connectionParameters, UserDescriptor userDescriptor, SessionFactory sessionFactory);

    ConnectionParameters getConnectionParameters();

    UserDescriptor getUserDescriptor();

    void dropSessionFactory();

    /**
     * HierarchyProcessor closes every session it takes from here, so the caller owns each returned
     * session.
     */
    Session getSession();

    ITypeProcessor getTypeProcessor();

    IHierarchyProcessor getHierarchyProcessor();

    IObjectProcessor getObjectProcessor();

    IParameterProcessor getParameterProcessor();

    ILinkProcessor getLinkProcessor();

    IPropertyProcessor getPropertyProcessor();

    IVariableProcessor getVariableProcessor();

    /**
     * Connection listeners receive a single flag telling whether a connection is established.
     */
    void addConnectionStateListener(IConnectionStateListener listener);

    void removeConnectionStateListener(IConnectionStateListener listener);

    void addModelChangeListener(IModelChangedListener listener);

    void removeModelChangeListener(IModelChangedListener listener);

    /**
     * Both lookups are maps keyed by Class.
     */
    Map<Class, PropertyGroupDescriptor> getPropertyGroups();

    Map<Class, LinkDescriptor> getLinks();

    ISpecificDB getSpecificDB();
}
