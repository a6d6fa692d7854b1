package ca.syberia.util.collections;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list that may be iterated while other threads add and remove: each iteration sees the list as
 * it was when the iteration began.
 */
public class CopyOnAddList<T> extends CopyOnWriteArrayList<T>
{
    /**
     * Every add or remove copies the whole backing array, so the list suits lists read far more
     * often than changed.
     */
    private static final long serialVersionUID = 1L;
}
