/*
 * Null-tolerant list helpers that splice a second list into a first at a clamped position, copy
 * lists, and test or default null collections. Splices build a new ArrayList and leave both inputs
 * unchanged, but when either side is null or empty an input list may be returned as it is.
 */
package com.xiaomi.channel.commonutils.misc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CollectionUtils {
    //for list
    public static <T> List<T> appendFromPosition(List<T> list, List<T> list2, int i) {
        if (list == null || list.isEmpty()) {
            List<T> arrayList = new ArrayList();
            if (list2 != null) {
                arrayList.addAll(list2);
            }
            return arrayList;
        } else if (list2 == null || list2.isEmpty()) {
            return list;
        } else {
            // Clamp so that an over-large position appends at the end instead of throwing from
            // addAll.
            if (i > list.size()) {
                i = list.size();
            }
            List<T> arrayList2 = new ArrayList(list);
            arrayList2.addAll(i, list2);
            return arrayList2;
        }
    }

    public static <T> ArrayList<T> copyFrom(List<T> list) {
        return list == null ? null : new ArrayList(list);
    }

    public static <T> boolean isEmpty(Collection<T> collection) {
        return collection == null || collection.isEmpty();
    }

    public static <T> List<T> notNull(List<T> list) {
        return list == null ? Collections.emptyList() : list;
    }

    public static <T> List<T> replaceFromPosition(List<T> list, List<T> list2, int i) {
        if (list == null || list.isEmpty()) {
            return list2;
        }
        if (list2 == null || list2.isEmpty()) {
            return list;
        }
        if (i > list.size()) {
            i = list.size();
        }
        List<T> arrayList = new ArrayList(list);
        int size = list2.size() + i;
        arrayList.addAll(i, list2);
        // Trims everything after the inserted block, so the result is the first i items followed
        // by list2; e.g. [a,b,c,d], [x,y], i=1 gives [a,x,y].
        while (arrayList.size() > size) {
            arrayList.remove(arrayList.size() - 1);
        }
        return arrayList;
    }
}
