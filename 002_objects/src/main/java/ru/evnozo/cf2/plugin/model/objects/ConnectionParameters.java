package ru.evnozo.cf2.plugin.model.objects;

/**
 * Параметры соединения с базой
 */
public class ConnectionParameters {

    /**
     * Адрес базы (JDBC URL), с которым установлено соединение
     */
    private final String url;

    /**
     * Имя пользователя соединения
     */
    private final String userName;

    public ConnectionParameters(String url, String userName) {
        this.url = url;
        this.userName = userName;
    }

    public String getUrl() {
        return url;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Возвращает копию параметров
     */
    public ConnectionParameters makeCopy() {
        // Both fields are final strings, so the copy holds the same values.
        return new ConnectionParameters(url, userName);
    }
}
