/*
 * Stores string values in a `variables` table, keyed by the class name, a colon and the variable
 * name, using plain JDBC statements run through Hibernate sessions from dbConnector. Each public
 * method opens its own session and closes it with try-with-resources. setVariable checks its
 * arguments and the connection, then calls isVariableExists to choose between insert and update.
 * names reads every row and keeps those whose name starts with the class prefix.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

import ru.g4.utils.resources.IResourceBundleWrapper;
import ru.evnozo.cf2.ResourcesStorage;

public class VariableProcessor implements IVariableProcessor{
	private IDBObjects dbConnector;
	/**
	 * Supplies the localized messages for setVariable's null-argument errors.
	 */
	private IResourceBundleWrapper resourceBundle=ResourcesStorage.getBundle(getClass());

	public VariableProcessor(IDBObjects dbConnector) {
		this.dbConnector=dbConnector;
	}

	@Override
	public boolean isVariableExists(Class variableClass, String variableName) {
		try (Session session=dbConnector.getSession()){
			String fullName=fullVariableName(variableClass, variableName);
			return session.doReturningWork(connection->{
				// Only existence matters, so the query selects a constant and the answer is
				// whether any row came back.
				try (PreparedStatement statement= connection.prepareStatement("SELECT 1 FROM variables WHERE name = ?")) {
					statement.setString(1, fullName);
					try (ResultSet resultSet=statement.executeQuery()) {
						return resultSet.next();
					}
				} catch (SQLException e) {
					throw new EDBLogicError("Failed to check variable existence: " + fullName, e);
				}
			});
		}
	}

	@Override
	public String getVariable(Class variableClass, String variableName) {
		try (Session session=dbConnector.getSession()){
			String fullName=fullVariableName(variableClass, variableName);
			return session.doReturningWork(connection->{
				try (PreparedStatement statement= connection.prepareStatement("SELECT value FROM variables WHERE name = ?")) {
					statement.setString(1, fullName);
					try (ResultSet resultSet=statement.executeQuery()) {
						// Stays null when no row matches; getString also gives null for an SQL
						// NULL value, so callers cannot tell the two cases apart.
						String result=null;
						if (resultSet.next()) {
							result=resultSet.getString(1);
						}
						return result;
					}
				} catch (SQLException e) {
					throw new EDBLogicError("Failed to get variable "+fullName, e);
				}
			});
		}
	}

	@Override
	public void setVariable(Class variableClass, String variableName, String newValue) {
		if(variableName==null)
			throw new EDBLogicError(resourceBundle.getString("VariableProcessor_VariableNameCantBeNull"));
		if(newValue==null)
			throw new EDBLogicError(resourceBundle.getString("VariableProcessor_VariableValueCantBeNull"));
		DBUtils.checkConnection(dbConnector);
		try (Session session=dbConnector.getSession()){
			session.doWork(connection -> {
				String fullName=fullVariableName(variableClass, variableName);
				// isVariableExists opens a second session through dbConnector instead of reusing
				// this connection, so the existence check and the write run on separate
				// connections.
				if (!isVariableExists(variableClass, variableName)) {
					try (PreparedStatement statement=connection.prepareStatement("insert into variables (name,value) values (?,?)"))
					{
						statement.setString(1, fullName);
						statement.setString(2, newValue);
						statement.executeUpdate();
					}
				} else {
					try (PreparedStatement statement=connection.prepareStatement("update variables set value=? where name=?")) {
						// Indexes follow the placeholder order, value first and name second, even
						// though they are set in the reverse order.
						statement.setString(2, fullName);
						statement.setString(1, newValue);
						statement.executeUpdate();
					}
				}
			});
		}catch(Throwable ex) {
			throw new EDBLogicError(ex);
		}
	}

	@Override
	public List<String> names(Class variableClass) {
		try (Session session=dbConnector.getSession()){
			List<String> result=new ArrayList<>();
			// For class com.x.Foo the prefix is "com.x.Foo:", and matched names are returned
			// whole, for example "com.x.Foo:size", not as bare variable names.
			String classPrefix=variableClass.getName()+":";
			session.doWork(connection -> {
				// No WHERE clause: every name is read and the prefix filter runs in Java.
				try (PreparedStatement preparedStatement=connection.prepareStatement("SELECT name FROM variables")) {
					try (ResultSet resultSet=preparedStatement.executeQuery()) {
						while (resultSet.next()) {
							String name=resultSet.getString(1);
							if (name.startsWith(classPrefix)) {
								result.add(name);
							}
						}
					}
				} catch (SQLException e) {
					throw new EDBLogicError("Failed to retrieve variable names", e);
				}
			});
			return result;
		}
	}

	/**
	 * Example: class com.x.Foo and name "size" give "com.x.Foo:size"; a null name gives
	 * "com.x.Foo:null".
	 */
	private String fullVariableName(Class variableClass, String variableName) {
		return variableClass.getName()+':'+variableName;
	}

}
