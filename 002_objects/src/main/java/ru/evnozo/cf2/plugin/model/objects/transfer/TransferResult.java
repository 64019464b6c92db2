/*
 * Holds the database object a paste produced, if any, and the error text gathered along the way;
 * it counts as an error exactly when that text is non-empty.
 */
package ru.evnozo.cf2.plugin.model.objects.transfer;

import ru.evnozo.cf2.plugin.model.objects.DBObject;

public class TransferResult {
    private DBObject result = null;
    private StringBuffer errors = new StringBuffer();

    public TransferResult() {
    }

    public TransferResult(DBObject object) {
        this.result = object;
    }

    public void setResult(DBObject result) {
        this.result = result;
    }

    public DBObject getResult() {
        return result;
    }

    public Long getResultID() {
        return result == null ? null : result.getId();
    }

    /**
     * Null or blank messages are dropped, and each kept one is trimmed and ended with a line
     * separator. getErrors trims off the last separator, so appending " a " and then "b" yields
     * "a" and "b" on two lines.
     */
    public void appendError(String errstr) {
        if (errstr != null && !"".equals(errstr.trim()))
            errors.append(errstr.trim()).append(System.lineSeparator());
    }

    public boolean isError() {
        return !getErrors().isEmpty();
    }

    public String getErrors() {
        return errors.toString().trim();
    }

    @Override
    public String toString() {
        String error = getErrors();
        if ("".equals(error))
            return "SUCCESS: result ID = " + getResultID();
        else
            return "WARNINGS: " + error;
    }
}
