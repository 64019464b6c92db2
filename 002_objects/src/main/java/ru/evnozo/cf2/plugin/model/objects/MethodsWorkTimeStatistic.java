/*
 * Measures how long named calls take, using a stack of start marks that markMethodStart pushes and
 * markMethodStop pops, so nested calls must stop in the reverse order of their starts. Each stop
 * adds the elapsed nanoseconds to a per-name container holding count, minimum, maximum and total.
 * getStat then prints every container, sorted by name, in milliseconds with labels from the
 * resource bundle.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import ru.g4.utils.Pair;
import ru.g4.utils.resources.IResourceBundleWrapper;
import ru.evnozo.cf2.ResourcesStorage;

/**
 * Счетчик общего времени работы вызываемых методов. Фиксирует каждый вызов метода markMethodStart/markMethodStop
 * и складывает полученное время в нужные контейнеры.
 */
public class MethodsWorkTimeStatistic {

    private IResourceBundleWrapper resourceBundle = ResourcesStorage.getBundle(getClass());

    /**
     * Pairs of method name and start time from System.nanoTime; the top entry is the innermost
     * call still open.
     */
    private Stack<Pair<String,Long>> currentMethods = new Stack<>();


    private Map<String, StatContainer> stat = new HashMap<>();

    public void markMethodStart(String methodName)
    {
        currentMethods.add(new Pair<>(methodName, System.nanoTime()));
    }

    public void markMethodStop(String methodName)
    {
        Pair<String,Long> pop;
        try {
            // An empty stack means a stop arrived with no matching start, so the message is
            // printed and nothing is recorded.
            pop = currentMethods.pop();
        } catch (EmptyStackException ex)
        {
            System.err.println("Некорректное состояние. Пришло завершение "+methodName+" при пустом стеке");
            return;
        }
        // Time is measured from the popped start even when the names differ.
        long workTime = System.nanoTime() - pop.getCDR();
        // By this point the start mark has already been popped, so an Error thrown here also drops
        // that mark.
        if (methodName == null) {
            throw new Error(resourceBundle.getString("ModelView_TimeIndecators_DevelopmentError") + "\n" + MessageFormat.format(resourceBundle.getString("ModelView_TimeIndicators_MarkStartMissed"), methodName));
        }
        // A name mismatch is only reported, and the time is still charged to methodName rather
        // than to the popped name.
        if (!methodName.equals(pop.getCAR())) {
            System.err.println("Некорректное состояние. Текущий метод = "+pop.getCAR()+", а пришло завершение  "+methodName);
        }
        // A container is created on the first stop for each name.
        StatContainer cnt = stat.get(methodName);
        if (cnt == null) {
            cnt = new StatContainer();
            cnt.methodName = methodName;
            stat.put(methodName, cnt);
        }
        cnt.totalTime += workTime;
        // Stops of 5 ms and then 3 ms give minimum 3, maximum 5, total 8 and count 2.
        if (cnt.minTime > workTime)
            cnt.minTime = workTime;
        if (cnt.maxTime < workTime)
            cnt.maxTime = workTime;
        cnt.count += 1;
    }

    public String getStat()
    {
        StringBuffer sb = new StringBuffer();
        List<String> methods = new ArrayList<>(stat.keySet());
        // Sorting by name keeps the output order stable from one call to the next.
        Collections.sort(methods);
        for (String methodName : methods) {
            StatContainer st = stat.get(methodName);
            sb.append(st.methodName).append(" - ");
            sb.append(resourceBundle.getString("ModelView_TimeIndecators_MethodCallCount"));
            sb.append(": ").append(st.count).append("  ");
            sb.append(resourceBundle.getString("ModelView_TimeIndecators_MethodMaxWorkTime"));
            sb.append(": ").append(dumpTime(st.maxTime)).append("  ");
            sb.append(resourceBundle.getString("ModelView_TimeIndecators_MethodMinWorkTime"));
            sb.append(": ").append(dumpTime(st.minTime)).append("  ");
            sb.append(resourceBundle.getString("ModelView_TimeIndecators_MethodTotalWorkTime"));
            sb.append(": ").append(dumpTime(st.totalTime)).append("  ");
            sb.append("\n");
        }

        return sb.toString();
    }

    private Object dumpTime(long time) {
        // Integer division truncates, so 1999999 ns prints as 1 ms.
        return (time / 1000000) + resourceBundle.getString("ModelView_TimeIndecators_Milliseconds");
    }

    static class StatContainer
    {
        String methodName;
        long count;
        /**
         * Starting at Long.MAX_VALUE lets the first measurement always become the minimum.
         */
        long minTime = Long.MAX_VALUE;
        long maxTime = 0L;
        long totalTime;
    }
}
