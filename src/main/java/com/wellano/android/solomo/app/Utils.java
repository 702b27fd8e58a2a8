package com.wellano.android.solomo.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Utils {

    /**
     * A shuffled copy of the list; the list itself is left in its order. Null gives an empty list.
     */
    public static <T> List<T> shuffleList(List<T> list) {
        List<T> shuffled = list == null ? new ArrayList<T>() : new ArrayList<T>(list);
        // Collections.shuffle uses its own random source, so each call can give a different order.
        Collections.shuffle(shuffled);
        return shuffled;
    }
}
