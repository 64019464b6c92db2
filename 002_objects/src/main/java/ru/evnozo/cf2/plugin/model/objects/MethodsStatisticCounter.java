/*
 * Times code sections with System.nanoTime and keeps, per name, the call count plus minimum,
 * maximum and total duration. markMethodStart and markMethodStop are meant to be called in matched
 * pairs. Nested pairs only move a depth counter, so only the outermost section is timed. getStat
 * renders the gathered figures as text lines and a grand total.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Класс для сбора статистики выполнения участков кода</p>
 */
public class MethodsStatisticCounter {

    private Map<String, StatContainer> stat = new HashMap<>();

    private String currentMethodName;

    private long currentMethodStart;

    /**
     * Number of starts not yet matched by a stop; the clock starts only on the move from 0 to 1
     * and is read only on the move from 1 to 0.
     */
    private int callStackDepth = 0;

    public void markMethodStart(String methodName) {
        callStackDepth++;
        if (callStackDepth != 1) {
            // Вызовы идут вглубь, но мы учитываем только самый верхний вызов.
            // Пока просто увеличиваем глубину стэка и выходим.
            return;
        }
        if (currentMethodName != null) {
            throw new Error("Ошибка разработки. Забыли вызвать markMethodStop() для " + currentMethodName);
        }
        currentMethodName = methodName;
        currentMethodStart = System.nanoTime();
    }

    public void markMethodStop(String methodName) {
        callStackDepth--;
        if (callStackDepth != 0) {
            // Мы еще не дошли обратно до самого первого вызова, поэтому еще не выполняем остановку
            //   а просто уменьшаем глубину стека и выходим.
            return;
        }
        // The name passed to this stop call, not the one stored at start, selects the entry that
        // receives the duration.
        long workTime = System.nanoTime() - currentMethodStart;
        if (methodName == null) {
            throw new Error("Ошибка разработки. Забыли вызвать markMethodStart() для " + methodName);
        }
        StatContainer cnt = stat.get(methodName);
        // A new entry's minTime starts at Long.MAX_VALUE, so its first duration always becomes the
        // minimum.
        if (cnt == null) {
            cnt = new StatContainer();
            cnt.methodName = methodName;
            stat.put(methodName, cnt);
        }
        cnt.totalTime += workTime;
        if (cnt.minTime > workTime) {
            cnt.minTime = workTime;
        }
        if (cnt.maxTime < workTime) {
            cnt.maxTime = workTime;
        }
        cnt.count++;
        currentMethodName = null;
    }

    public String getStat() {
        StringBuffer sb = new StringBuffer();
        long totalSum = 0;
        // HashMap iteration order is unspecified, so entry lines come out in no fixed order.
        for (StatContainer st : stat.values()) {
            sb.append(st.methodName).append(" - ");
            sb.append("вызовов: ");
            sb.append(st.count).append("  ");
            sb.append("макс.: ");
            sb.append(dumpTime(st.maxTime)).append("  ");
            sb.append("мин.: ");
            sb.append(dumpTime(st.minTime)).append("  ");
            sb.append("всего: ");
            sb.append(dumpTime(st.totalTime)).append("  ");
            sb.append(System.lineSeparator());
            totalSum += st.totalTime;
        }
        sb.append("По всем методам полное время работы: ");
        sb.append(dumpTime(totalSum));
        sb.append(System.lineSeparator());

        return sb.toString();
    }

    /**
     * Integer division truncates: 1,999,999 ns prints as 1мс and anything below 1,000,000 ns as
     * 0мс.
     */
    private Object dumpTime(long time) {
        return (time / (1000 * 1000)) + "мс";   // Переводим в миллисекунды
    }

    static class StatContainer {
        String methodName;
        long count;
        long minTime = Long.MAX_VALUE;
        long maxTime = 0;
        long totalTime;
    }
}
