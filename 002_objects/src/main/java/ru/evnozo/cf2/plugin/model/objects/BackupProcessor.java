/*
 * Dumps a database table to a Java object stream and loads such a dump back with inserts, both on
 * the JDBC connection of a Hibernate session via doWork. backup writes a header (column count,
 * then each column's name and a type code from the static map), then every row's values as
 * consecutive objects. No row count or terminator follows. restore reads that header, builds an
 * insert in the same column order, and binds values until the stream ends. The two methods share
 * only these type codes and this layout, so a change on one side must be mirrored on the other.
 * Every failure is logged and rethrown wrapped in SQLException.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.io.EOFException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupProcessor {

    private final static Logger LOG = LoggerFactory.getLogger("db.backup.processor");
    /**
     * Maps a database type name to a file type code. backup matches by case-insensitive substring
     * and takes the first hit in HashMap iteration order. A key contained in another key, such as
     * CHAR in VARCHAR or INT in BIGINT, must therefore carry the same code, or the result would
     * depend on iteration order.
     */
    private final static Map<String, Integer> typeName2typeCode = new HashMap<>();
    /**
     * Supplies the JDBC connection through doWork; nothing else of it is used.
     */
    private final Session session;


    // коды типов в файле резервной копии: 1 - строка, 3 - целое число, 4 - дробное число, 5 - дата
    static {
        typeName2typeCode.put("VARCHAR", 1);
        typeName2typeCode.put("CHAR", 1);
        typeName2typeCode.put("MEDIUMTEXT", 1);
        typeName2typeCode.put("LONGTEXT", 1);
        typeName2typeCode.put("TEXT", 1);
        typeName2typeCode.put("BLOB", 1);
        typeName2typeCode.put("JSONB", 1);
        typeName2typeCode.put("BINARY", 1);

        typeName2typeCode.put("NUMBER", 3);
        typeName2typeCode.put("INTEGER", 3);
        typeName2typeCode.put("TINYINT", 3);
        typeName2typeCode.put("BOOLEAN", 3);
        typeName2typeCode.put("BIGINT", 3);
        typeName2typeCode.put("DOUBLE", 4);
        typeName2typeCode.put("INT8", 3);
        typeName2typeCode.put("INT4", 3);
        typeName2typeCode.put("INT UNSIGNED", 3);
        typeName2typeCode.put("INTEGER UNSIGNED", 3);
        typeName2typeCode.put("INT", 3);
        typeName2typeCode.put("SMALLINT", 3);
        typeName2typeCode.put("SMALLINT UNSIGNED", 3);
        typeName2typeCode.put("MEDIUMINT", 3);
        typeName2typeCode.put("MEDIUMINT UNSIGNED", 3);
        typeName2typeCode.put("BOOL", 3);

        typeName2typeCode.put("BIT", 3);
        typeName2typeCode.put("FLOAT4", 4);
        typeName2typeCode.put("FLOAT8", 4);

        typeName2typeCode.put("DATE", 5);
        typeName2typeCode.put("TIMESTAMP", 5);
    }


    public BackupProcessor(Session session) {
        this.session = session;
    }

    /**
     * Writes every row of tableName to destination and closes destination afterwards. With
     * idColumnName null, rows go out in query order. Otherwise idOrder must name each row id
     * exactly once and fixes the output order. The table named journal always goes out in query
     * order, whatever the other arguments.
     */
    public void backup(String tableName, String idColumnName, List<Long> idOrder, OutputStream destination) throws Throwable {
        session.doWork(connection -> {
            try {
                // An id column without an order list cannot be honoured, so the call is rejected
                // before anything is written.
                if ((idColumnName != null) && (idOrder == null)) {
                    throw new Error("( idColumnName != null ) && (idOrder == null )");
                }
                final Statement stmt = connection.createStatement();
                // Constructing the ObjectOutputStream writes the serialization stream header at
                // once, which the ObjectInputStream constructor in restore expects to read first.
                final ObjectOutput oos = new ObjectOutputStream(destination);
                int rowCount = 0;
                try {
                    final ResultSet rs = stmt.executeQuery("select * from " + tableName);
                    final ResultSetMetaData rsm = rs.getMetaData();
                    final int columnCount = rsm.getColumnCount();
                    // Header layout: column count, then per column a UTF name and one type-code
                    // byte; restore reads exactly this sequence.
                    oos.writeInt(columnCount);
                    int idColumnNumber = -1;
                    for (int i = 1; i <= columnCount; i++) {
                        oos.writeUTF(rsm.getColumnName(i));
                        final String columnTypeName = rsm.getColumnTypeName(i);
                        int typeCode = -1;
                        for (Map.Entry<String, Integer> entry : typeName2typeCode.entrySet()) {
                            // Example: "varchar" contains both "varchar" and "char", which both
                            // give code 1; "timestamptz" contains "timestamp" and gets 5.
                            if (columnTypeName.toLowerCase().contains(entry.getKey().toLowerCase())) {
                                typeCode = entry.getValue();
                                break;
                            }
                        }
                        // An unmatched type aborts the backup after part of the header is written
                        // but before any row.
                        if (typeCode == -1) {
                            throw new Error("Не могу найти код типа для " + columnTypeName);
                        }
                        // A numeric type with a nonzero scale is recorded as 4 instead of 3; for
                        // example, NUMBER(10,2) has scale 2 and becomes 4, while NUMBER(10,0)
                        // stays 3.
                        if (typeCode == 3) { // дополнительно уточняем для числовых типов
                            if (rsm.getScale(i) != 0) {
                                typeCode = 4;
                            }
                        }
                        oos.writeByte(typeCode);
                        LOG.info("col #{}|{}| type: {} {} N{}.{} typecode: {}", i, rsm.getColumnName(i), rsm.getColumnType(i), columnTypeName, rsm.getPrecision(i), rsm.getScale(i), typeCode);
                        // equalsIgnoreCase returns false for a null argument, so with no id column
                        // this never matches and idColumnNumber stays -1.
                        if (rsm.getColumnName(i).equalsIgnoreCase(idColumnName)) {
                            idColumnNumber = i;
                            LOG.info("id column name: {} #{}", idColumnName, idColumnNumber);
                        }
                    }
                    // Returning from inside the try still runs the finally block that closes the
                    // streams, but it skips the row-count log after it.
                    if (tableName.equals("journal")) { // для журнала сохраняем все строки без учёта idOrder
                        while (rs.next()) {
                            rowCount++;
                            final List<Object> row = new ArrayList<>(columnCount);
                            for (int i = 1; i <= columnCount; i++) {
                                row.add(rs.getObject(i));
                            }
                            for (Object value : row) {
                                oos.writeObject(value);
                            }
                        }
                        return;
                    }
                    // Values are written as the driver's getObject returns them, so the dump holds
                    // whatever Java classes the driver produces, and restore's deserialization
                    // filter must accept those classes.
                    if (idColumnName == null) { // выводим строки без особого порядка
                        while (rs.next()) {
                            rowCount++;
                            for (int i = 1; i <= columnCount; i++) {
                                oos.writeObject(rs.getObject(i));
                            }
                        }
                    } else {
                        if (idColumnNumber == -1) {
                            throw new Error("Не найден ключевой столбец: " + idColumnName);
                        }
                        // All rows are buffered in memory, keyed by id. getLong yields 0 for an
                        // SQL NULL id. If two rows share an id, the later one replaces the
                        // earlier, though both are counted in rowCount.
                        final Map<Long, List<Object>> rows = new HashMap<>();
                        while (rs.next()) {
                            rowCount++;
                            final List<Object> row = new ArrayList<>(columnCount);
                            for (int i = 1; i <= columnCount; i++) {
                                row.add(rs.getObject(i));
                            }
                            rows.put(rs.getLong(idColumnNumber), row);
                        }
                        // Example: the table has ids 1, 2, 3 and idOrder is [3, 1]. Rows 3 and 1
                        // are written, then the leftover {2} raises the error below. An id listed
                        // twice is found missing on its second remove.
                        for (Long id : idOrder) { // порядок следования ID задан в idOrder
                            final List<Object> row = rows.remove(id);
                            if (row == null) {
                                throw new Error("В базе нет Id из списка idOrder " + id);
                            }
                            for(Object value : row) {
                                oos.writeObject(value);
                            }
                        }
                        if (!rows.isEmpty()) {
                            throw new Error("В idOrder были перечислены не все id\nОставшиеся id: " + rows.keySet());
                        }
                    }
                } finally {
                    stmt.close();
                    oos.close();
                    destination.close();
                }
                LOG.info("Finished backup. RowCount={}", rowCount);
            } catch (Throwable ex) {
                LOG.error(ex.toString());
                throw new SQLException(ex);
            }
        });
    }

    /**
     * Устанавливаем значения колонок таким образом, чтобы при необходимости можно было преобразовывать типы данных в таблице и в файле, не меняя parameterIndex
     * Проверяет тип в файле и тип колонки в текущей версии базы и приводит к типу колонки.
     */
    public void restore(String tableName, InputStream source) throws Throwable {
        // Runs on the session's JDBC connection. The table must already have every column named in
        // the dump, and source is closed when done.
        session.doWork(connection -> {
            try {
                int updateCount = 0;
                // Reads the stream header written by the ObjectOutputStream in backup; a source
                // without it fails here.
                final ObjectInputStream objectStream = new ObjectInputStream(source);
                // Only classes from the listed packages, plus java.util.Date and PGobject, may be
                // deserialized. The trailing !* rejects every other class, so a dump holding
                // another value type fails during readObject.
                objectStream.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                        "java.lang.*;java.math.*;java.sql.*;java.util.Date;java.time.*;org.postgresql.util.PGobject;!*"));
                final ObjectInput ois = objectStream;
                try {
                    final int columnCount = ois.readInt();
                    final StringBuilder expr = new StringBuilder("insert into " + tableName + " (");
                    final StringBuilder selectExpr = new StringBuilder("select ");
                    final List<Integer> columnTypes = new ArrayList<>();
                    final List<String> columnNames = new ArrayList<>();
                    for (int i = 0; i < columnCount; i++) {
                        final String columnName = ois.readUTF();
                        // Column names are spliced into SQL text, so only word characters are
                        // accepted: "name" passes, while "a b" or "x;y" abort the restore.
                        if (!columnName.matches("\\w+")) {
                            throw new Error("Недопустимое имя столбца в резервной копии: " + columnName);
                        }
                        columnNames.add(columnName);
                        // Masking reads the byte as 0 to 255, matching the small positive codes
                        // backup writes with writeByte.
                        columnTypes.add(ois.readByte() & 0xFF);
                        expr.append(columnName);
                        selectExpr.append(columnName);
                        if (i < columnCount - 1) {
                            expr.append(',');
                            selectExpr.append(',');
                        }
                    }
                    expr.append(") values (");
                    selectExpr.append(" from ");
                    selectExpr.append(tableName);
                    // One placeholder per column; for example, three columns a, b, c give "insert
                    // into t (a,b,c) values (?,?,?)".
                    for (int i = 0; i < columnCount; i++) {
                        expr.append('?');
                        if (i < columnCount - 1) {
                            expr.append(",");
                        }
                    }
                    expr.append(")");
                    LOG.info(selectExpr.toString()); // запрос нужен для получения мета-информации (типы колонок)
                    final Statement statement = connection.createStatement();
                    // The select lists the same columns in file order, so dbColumnTypes index i-1
                    // lines up with file column i. Only its metadata is used, and no rows are
                    // read.
                    final ResultSet resultSet = statement.executeQuery(selectExpr.toString());
                    final ResultSetMetaData metaData = resultSet.getMetaData();
                    final int selectColumnCount = metaData.getColumnCount();
                    final List<Integer> dbColumnTypes = new ArrayList<>();
                    LOG.info("Колонки в БД:");
                    for (int i = 1; i <= selectColumnCount; i++) {
                        final int columnType = metaData.getColumnType(i);
                        LOG.info("Column # {}: \"{}\" {} {}", i, metaData.getColumnName(i), columnType, metaData.getColumnTypeName(i));
                        dbColumnTypes.add(columnType);
                    }
                    // Closing the statement also closes its result set, as JDBC requires; the
                    // metadata values were already copied into dbColumnTypes.
                    statement.close();
                    LOG.info(expr.toString());
                    final PreparedStatement prs = connection.prepareStatement(expr.toString());
                    boolean logColumnTypes = false;
                    try {
                        // The file stores no row count, so the loop ends only when readObject
                        // throws EOFException at the end of the stream. EOF in the middle of a row
                        // also ends it, and that partial row is not inserted.
                        while (true) {
                            final StringBuilder lineDump = new StringBuilder();
                            // Clearing means a column that gets no set call below is left unbound,
                            // rather than silently keeping the previous row's value.
                            prs.clearParameters();
                            if (!logColumnTypes) {
                                LOG.info("Колонки в файле резервной копии:");
                            }
                            for (int i = 1; i <= columnCount; i++) {
                                final Object obj = ois.readObject();
                                final int typeCode = columnTypes.get(i - 1);
                                final int dbColumnType = dbColumnTypes.get(i - 1);
                                // logColumnTypes becomes true after the first row, so the
                                // per-column type log covers that row only.
                                if (!logColumnTypes) {
                                    final String typeName;
                                    if (obj == null) {
                                        typeName = "NULL (" + typeCode + ')';
                                    } else {
                                        typeName = obj.getClass().getSimpleName();
                                    }
                                    LOG.info("Column #{} \"{}\" type: {} ({})", i, columnNames.get(i - 1), typeName, typeCode);
                                }
                                if (obj != null) {
                                    // Any nonzero number is true. intValue truncates first, so 2
                                    // becomes true, while 0 and 0.5 both become false.
                                    if (dbColumnType == Types.BIT && obj instanceof Number) { // меняем Number на Boolean
                                        prs.setBoolean(i, ((Number) obj).intValue() != 0);
                                        LOG.trace("Поменяли Number на BIT для колонки {}", columnNames.get(i - 1));
                                    } else
                                    if ((dbColumnType == Types.BIT || dbColumnType == Types.BOOLEAN) && obj instanceof String) { // меняем String на Boolean
                                        final String objStr = (String) obj;
                                        final boolean boolValue = "1".equals(objStr) || "true".equals(objStr);
                                        prs.setBoolean(i,  boolValue);
                                        LOG.trace("Поменяли String на BIT для колонки {}", columnNames.get(i - 1));
                                    } else
                                    if (dbColumnType == Types.CHAR && obj instanceof Number) { // меняем Number на Boolean
                                        prs.setBoolean(i, ((Number) obj).intValue() != 0);
                                        LOG.trace("Поменяли Number на Char для колонки {}", columnNames.get(i - 1));
                                    } else
                                    if (dbColumnType == Types.CHAR && obj instanceof String) { // меняем String на Boolean
                                        final String objStr = (String) obj;
                                        final boolean boolValue = "1".equals(objStr) || "true".equals(objStr);
                                        prs.setBoolean(i,  boolValue);
                                        LOG.trace("Поменяли String ({}) на Char ({}) для колонки {}", objStr, boolValue, columnNames.get(i - 1));
                                    } else
                                    if (dbColumnType == Types.NUMERIC && obj instanceof String) { // меняем String на Number
                                        final String objStr = (String) obj;
                                        final int intValue = ("1".equals(objStr) || "true".equals(objStr)) ? 1 : 0;
                                        prs.setInt(i,  intValue);
                                        LOG.trace("Поменяли Boolean ({}) на Number ({}) для колонки {}", objStr, intValue, columnNames.get(i - 1));
                                    } else {
                                        // All other values go to the driver exactly as
                                        // deserialized.
                                        prs.setObject(i, obj);
                                    }
                                } else { //obj == null
                                    // The SQL type for setNull comes from the file code, refined
                                    // by the column's database type. Code 5 uses the database type
                                    // directly. A code outside 1, 3, 4 and 5 sets nothing, leaving
                                    // the parameter unbound.
                                    if (typeCode == 1 && dbColumnType == Types.BIT) {
                                        prs.setNull(i, Types.BIT);
                                    } else if (typeCode == 1) {
                                        prs.setNull(i, Types.VARCHAR);
                                    } else if (typeCode == 3 || typeCode == 4) {
                                        if (dbColumnType == Types.BIT) { // меняем Number на Bit
                                            prs.setNull(i, Types.BIT);
                                        } else {
                                            prs.setNull(i, Types.NUMERIC);
                                        }
                                    } else if (typeCode == 5) {
                                        prs.setNull(i, dbColumnType);
                                    }
                                }
                                // Collects name=value pairs so that a row the database rejects can
                                // be logged in full before the exception propagates.
                                lineDump.append(columnNames.get(i-1));
                                lineDump.append('=');
                                lineDump.append(obj);
                                lineDump.append(' ');
                            }
                            logColumnTypes = true;
                            try {
                                // Sums the driver's update counts, which is one per successfully
                                // inserted row for a plain insert.
                                updateCount += prs.executeUpdate();
                            } catch (SQLException ex) {
                                LOG.error("Ошибка SQL для строки: {}", lineDump);
                                throw ex;
                            }
                        }
                    } catch (EOFException ignore) {
                    } finally {
                        // The prepared statement is closed both after the EOF end and after a
                        // failing row.
                        prs.close();
                    }
                } finally {
                    // Closing the ObjectInputStream also closes source.
                    ois.close();
                }
                LOG.info("Restore finished: upd.Count={}", updateCount);
            } catch (Throwable ex) {
                // Same wrapping as in backup: any Throwable becomes an SQLException for doWork.
                LOG.error(ex.toString());
                throw new SQLException(ex);
            }
        });
    }

}
