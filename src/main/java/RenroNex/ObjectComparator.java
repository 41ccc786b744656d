package RenroNex;

/**
 * Orders two objects for GameUtils.sortObjects: negative, zero or positive as a sorts before, with
 * or after b by the given key, reversed when descending is true.
 */
public interface ObjectComparator {
   int compare(Object a, Object b, int key, boolean descending);
}
