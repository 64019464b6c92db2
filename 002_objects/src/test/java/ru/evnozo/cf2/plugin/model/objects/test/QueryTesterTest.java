/*
 * Starts the program with the model, HSQL and project-group plugins and checks that its configured
 * database file resolves to ../db/ko/ko. It then exits the program and runs QueryTester.main with
 * System.out captured. The test does not check exact values. It only checks the shape of the first
 * four non-blank output lines: a session-opened line, two numeric lines and a query-time line.
 */
package ru.evnozo.cf2.plugin.model.objects.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.evnozo.cf2.plugin.model.objects.ModelPluginRunner.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import ru.evnozo.cf2.Application;

class QueryTesterTest {

    @Test
    void runsFromBinAgainstTheProgramsDatabaseAndPrintsCounts() throws Exception {
        // программа с адресом базы из конфигурации (../db/ko/ko) создаёт базу и закрывает её при выходе
        Application application = start(null, MODEL, HSQL, PROJECT_GROUPS);
        // Strips the JDBC prefix and compares canonical files, so that relative forms such as
        // "../db/ko/ko" and an absolute path compare as equal.
        assertEquals(new File("../db/ko/ko").getCanonicalFile(),
                new File(dbObjects(application).getConnectionParameters().getUrl().substring("jdbc:hsqldb:file:".length())).getCanonicalFile());
        exit(application);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Autoflush is on and the charset is UTF-8, so the captured bytes decode back with the
        // same charset below.
        System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
        try {
            QueryTester.main(new String[0]);
        } finally {
            // Restored in finally so that a throwing main cannot leave System.out redirected for
            // later tests.
            System.setOut(out);
        }
        // Splits on any line break (\R) and drops blank lines, so indexes 0 to 3 refer to
        // non-empty lines only. Each assertion uses lines.toString() as its message, which shows
        // the whole output on failure.
        List<String> lines = Arrays.stream(output.toString(StandardCharsets.UTF_8).split("\\R"))
                .filter(line -> !line.isBlank()).collect(Collectors.toList());
        assertEquals("Сессия открыта", lines.get(0), lines.toString());
        assertTrue(lines.get(1).matches("\\d+"), lines.toString());
        assertTrue(lines.get(2).matches("\\d+"), lines.toString());
        assertTrue(lines.get(3).startsWith("Время выполнения запроса = "), lines.toString());
    }
}
