// Замена библиотеки ru.g4 (stand-in): вспомогательные методы журнала.
package ru.g4.utils.log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LoggingUtils {

    private LoggingUtils() {
    }

    /**
     * Стек вызовов исключения в виде строки.
     */
    public static String dumpThrowable(Throwable t) {
        if (t == null) {
            return "null";
        }
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        t.printStackTrace(writer);
        writer.flush();
        return out.toString();
    }
}
