/*
 * Linear search helper: walks the list in order and returns the first element the predicate
 * accepts, treating a null list as empty.
 */
package com.raltalix.digivents.utils;

import java.util.List;
import java.util.function.Predicate;

public class ArrayHelper {

    /** The first item of the list that matches, or null (also for a null list). */
    public static <T> T find(List<T> list, Predicate<T> predicate) {
        if (list != null) {
            for (T item : list) {
                if (predicate.test(item))
                    return item;
            }
        }
        return null;
    }
}
