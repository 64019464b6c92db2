/*
 * Orders objects by their full path from DBUtils.fullObjectPath, ignoring case; a null first
 * argument sorts first.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.util.Comparator;

public class CObjectComparator implements Comparator<CObject> {

    @Override
    public int compare(CObject o1, CObject o2) {
        if (o1 == null) {
            return -1;
        }
        if (o2 == null) {
            return 1;
        }

        String fullPath1 = DBUtils.fullObjectPath(o1);
        String fullPath2 = DBUtils.fullObjectPath(o2);
        return fullPath1.compareToIgnoreCase(fullPath2);
    }

}
