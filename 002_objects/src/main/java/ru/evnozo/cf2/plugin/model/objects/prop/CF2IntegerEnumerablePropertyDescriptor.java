/*
 * Describes an integer property that is limited to a set of labelled choices. After the base
 * constructor stores the name, id and default, either constructor builds three views of the
 * choices: a map for lookup by integer value, an array of elements, and an array of their labels
 * in the same order. Choices given as a map are ordered by ascending key, and choices given as a
 * string array are numbered by position.
 */
package ru.evnozo.cf2.plugin.model.objects.prop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.evnozo.cf2.ResourcesStorage;

/**
 * Дескриптор свойства типа: целое с набором выбора
 */
public class CF2IntegerEnumerablePropertyDescriptor extends CF2IntegerPropertyDescriptor {

    private static final String PROPERTY_TYPE = ResourcesStorage.getBundle(CF2IntegerEnumerablePropertyDescriptor.class)
            .getString("CF2IntegerEnumProperty_Choice");

    /**
     * Набор значений
     */
    private Map<Long, IntegerEnumElement> elementsMap;

    /**
     * Набор значений массивом
     */
    private IntegerEnumElement[] elementsArray;

    /**
     * Набор значений отсортированных по возрастанию их интового значения
     */
    private String[] sortedValues;

    public CF2IntegerEnumerablePropertyDescriptor(String name, String description, int propertyId,
                                                  Long defaultValue, Map<Long, String> values) {
        super(name, description, propertyId, defaultValue);
        createMaps(values);
    }

    public CF2IntegerEnumerablePropertyDescriptor(String name, String description, int propertyId,
                                                  Long defaultValue, String[] values) {
        super(name, description, propertyId, defaultValue);
        createMaps(values);
    }


    @Override
    public String getPropertyType() {
        return PROPERTY_TYPE;
    }

    /**
     * Возвращает массив значений элементов перечисления.
     *
     * @return массив значений
     */
    public IntegerEnumElement[] getElementsArray() {
        return elementsArray;
    }

    /**
     * Возвращает список значений, отсортированных по возрастанию их интового значения
     *
     * @return массив значений
     */
    public String[] getSortedValues() {
        return sortedValues;
    }

    /**
     * Возвращает элемент перечисления для заданного значения.
     *
     * @param value значение, для которого требуется найти элемент перечисления
     * @return элемент перечисления
     */
    public IntegerEnumElement getElementByValue(Long value) {
        // Returns null for a value that is not among the choices, such as a stored number outside
        // the set.
        return elementsMap.get(value);
    }


    /**
     * Labelled choice whose map key is fixed when the element is built, so changing intValue later
     * does not change the value getElementByValue finds it under.
     */
    public class IntegerEnumElement {

        /**
         * Значение элемента.
         */
        private Long intValue;

        /**
         * Текстовое представление значения элемента.
         */
        private String text;

        public IntegerEnumElement(Long intValue, String text) {
            this.intValue = intValue;
            this.text = text;
        }

        public Long getIntValue() {
            return intValue;
        }

        public void setIntValue(Long intValue) {
            this.intValue = intValue;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            // Wraps the label in double quotes, so the label abc prints as "abc".
            return '"' + text + '"';
        }
    }


    /**
     * Sorts the keys so that index i of both arrays matches the i-th smallest key. For {5: "b", 2:
     * "a"} the elements become (2, "a"), (5, "b") and sortedValues becomes ["a", "b"], which is
     * ordered by key, not by label.
     */
    private void createMaps(Map<Long, String> values) {
        List<Long> indexes = new ArrayList<>(values.keySet());
        Collections.sort(indexes);

        elementsMap = new HashMap<>();
        elementsArray = new IntegerEnumElement[indexes.size()];
        sortedValues = new String[indexes.size()];

        //Заполняем внутренние массивы дескриптора
        for (int i = 0; i < indexes.size(); i++) {
            Long intValue = indexes.get(i);
            String strValue = values.get(intValue);

            IntegerEnumElement element = new IntegerEnumElement(intValue, strValue);
            elementsMap.put(intValue, element);

            elementsArray[i] = element;
            sortedValues[i] = strValue;
        }
    }

    private void createMaps(String[] values) {
        elementsMap = new HashMap<>();
        elementsArray = new IntegerEnumElement[values.length];
        // Keeps the caller's array itself rather than a copy, so its order also defines the
        // integer values: index 0 maps to 0L, index 1 maps to 1L, and so on.
        sortedValues = values;

        //Заполняем внутренние массивы дескриптора
        for (int i = 0; i < values.length; i++) {
            Long intValue = (long) i;
            String strValue = values[i];

            IntegerEnumElement element = new IntegerEnumElement(intValue, strValue);
            elementsMap.put(intValue, element);

            elementsArray[i] = element;
        }
    }

}
