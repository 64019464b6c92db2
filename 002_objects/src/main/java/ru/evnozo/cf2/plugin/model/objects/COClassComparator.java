/*
 * Orders classes by their full path from DBUtils.fullClassPath, ignoring case; a null first
 * argument sorts first.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.util.Comparator;

public class COClassComparator implements Comparator<COClass> {

    @Override
    public int compare(COClass o1, COClass o2) {

        if (o1 == null) {
            return -1;
        }
        if (o2 == null) {
            return 1;
        }

        // Compares the full class paths built by DBUtils, ignoring case.
        String fullPath1 = DBUtils.fullClassPath(o1);
        String fullPath2 = DBUtils.fullClassPath(o2);
        return fullPath1.compareToIgnoreCase(fullPath2);
    }

}
