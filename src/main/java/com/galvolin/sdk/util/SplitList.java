/*
 * Splits a list into consecutive chunks of at most maxsubListElements items, using subList views
 * that stay backed by the input list.
 */
package com.galvolin.sdk.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class SplitList {

    @NonNull
    public static <T> List<List<T>> splitList(@Nullable List<T> list, int maxsubListElements) {
        List<List<T>> partition = new ArrayList<>();
        if (list == null || list.size() == 0) {
            return partition;
        }

        int endIndex = 0;
        int startIndex = 0;
        int size = list.size();
        int subListElements;
        int iterated = 0;
        while (iterated < size) {
            // At this point endIndex still holds the previous chunk's end, so size minus endIndex
            // is the number of items left. Example: size 7 and max 3 give the ranges [0,3), [3,6)
            // and [6,7).
            subListElements = Math.min(maxsubListElements, size - endIndex);
            endIndex = startIndex + subListElements;
            List<T> sublist = list.subList(startIndex, endIndex);
            partition.add(sublist);
            iterated += sublist.size();

            startIndex = endIndex;
        }

        return partition;
    }

}
