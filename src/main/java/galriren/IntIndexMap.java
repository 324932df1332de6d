package galriren;

import java.util.HashMap;

/**
 * Maps int keys to int values; an absent key gives 0.
 */
public final class IntIndexMap {

    private final HashMap<Integer, Integer> map;

    /**
     * Number of keys held.
     */
    public int size;

    public IntIndexMap(int capacity) {
        map = new HashMap<Integer, Integer>(capacity);
    }

    public final int get(int key) {
        Integer value = map.get(key);
        return value == null ? 0 : value;
    }

    public final void put(int key, int value) {
        map.put(key, value);
        size = map.size();
    }
}
