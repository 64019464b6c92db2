/*
 * Declares operations on Parameter entities: adding, updating and deleting a class's parameters,
 * listing the actual parameters of a class or object, copying parameters to another class, and
 * querying which parameters an object hides. Mutating methods declare checked exceptions, while
 * the list and query methods declare none.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;

public interface IParameterProcessor {

    /**
     * Returns the new parameter's id; the Session-taking forms below return the Parameter entity
     * instead.
     */
    Long addParameter(Long classId, ParameterType parameterType, ParameterOrigin origin, String name, String suffix, String description) throws Throwable;

    Parameter addParameterInSessionContext(Session session, Long classId, ParameterType parameterType, ParameterOrigin origin, String name, String suffix, String description) throws Throwable;

    Parameter addParameterInTransactionContext(Session session, Long classId, ParameterType parameterType, ParameterOrigin origin, String name, String suffix, String description) throws Throwable;

    void updateParameter(Long parameterId, ParameterType parameterType, ParameterOrigin origin, String name, String suffix, String description) throws Throwable;

    void deleteParameter(Long parameterId) throws Throwable;

    void deleteHiddenParameterStatusInSessionContext(Session session, Parameter parameter) throws SQLException;

    List<Parameter> getAllClassActualParameters(COClass coClass);

    /**
     * Overloaded on the object id or an already-loaded CObject.
     */
    List<Parameter> getAllObjectActualParameters(Long objectId);

    List<Parameter> getAllObjectActualParameters(CObject object);

    CopyParametersResult copyParameters(Collection<Long> parameterIds, COClass targetType);

    Set<Parameter> getObjectHiddenParameters(CObject object);

    Set<Parameter> getObjectHiddenParametersInSessionContext(CObject object);

    boolean isParameterHidden(CObject object, Parameter parameter);

    boolean isParameterHiddenInSessionContext(CObject object, Parameter parameter);
}
