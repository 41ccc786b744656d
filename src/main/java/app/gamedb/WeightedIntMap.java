/*
 * A growable map from int keys to int amounts, kept in two parallel arrays with the keys in
 * ascending order and a running total of the amounts. add either raises an existing key's value or
 * appends a new pair and lets sortLastKey move it into place. subtract lowers a value and removes
 * the pair once it reaches zero or below. Every change reallocates the arrays, so keys and values
 * must be resized together, and the type and slot queries classify each key through
 * EquipmentRecord and return matches in key order.
 */
package app.gamedb;

/**
 *
 * <p>key-value映射<br>
 * <p>容量无限，自动排序插入的key
 *
 */
public class WeightedIntMap {
    /**
     * keys[i] pairs with values[i]; after add or subtract both arrays have the same length.
     */
    private int[] keys = new int[0];
    private int[] values = new int[0];
    /**
     * The sum of every amount given to add, minus every amount given to subtract for a key that is
     * present. It is kept separately and never recomputed from values.
     */
    private int total = 0;

    public void clear() {
        keys = new int[0];
        values = new int[0];
        total = 0;
    }

    public void add(int key, int value) {
        // total grows before the lookup, for both new and existing keys.
        total += value;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == key) {
                values[i] += value;
                return;
            }
        }
        // For a new key, keys grows by one and values is copied into an array of the same length,
        // whose last slot (0) takes the amount. The pair is then moved into sorted position.
        appendKey(key);
        int[] tmpValues = values;
        values = new int[keys.length];
        for (int j = 0; j < tmpValues.length; j++)
            values[j] = tmpValues[j];
        values[values.length - 1] += value;
        sortLastKey();
    }

    /**
     * Grows only keys, so the caller must grow values to match, as add does.
     */
    public void appendKey(int key) {
        int[] tmpKeys = keys;
        keys = new int[tmpKeys.length + 1];
        for (int j = 0; j < tmpKeys.length; j++)
            keys[j] = tmpKeys[j];
        keys[keys.length - 1] = key;
    }

    /**
     * Removes only from keys, and subtract rebuilds values itself. index must lie within
     * 0..length-1.
     */
    public void removeKeyAt(int index) {
        int[] tmpKeys = keys;
        if (tmpKeys.length > 0) {
            keys = null;
            keys = new int[tmpKeys.length - 1];
            for (int j = 0; j < index; j++)
                keys[j] = tmpKeys[j];
            for (int j = index; j < keys.length; j++)
                keys[j] = tmpKeys[j + 1];
        }
        tmpKeys = null;
    }

    public void subtract(int key, int value) {
        // A key of -1 is ignored and leaves total unchanged.
        if (key == -1) {
            return;
        }
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == key) {
                values[i] -= value;
                // The full amount comes off total even when it is larger than the stored value.
                // For example, a value of 3 with 5 subtracted lowers total by 5 and removes the
                // pair.
                total -= value;
                if (values[i] <= 0) {
                    removeKeyAt(i);
                    int[] tmpValues = values;
                    values = new int[keys.length];
                    for (int j = 0; j < i; j++)
                        values[j] = tmpValues[j];
                    for (int j = i; j < values.length; j++)
                        values[j] = tmpValues[j + 1];
                    tmpValues = null;
                }
                // A key that is not present changes nothing.
                return;
            }
        }
    }

    public int getTotal() {
        return total;
    }

    public int getValue(int key) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == key) {
                return values[i];
            }
        }
        // Returns 0 for a key that is not present.
        return 0;
    }

    public int size() {
        return keys.length;
    }

    public EquipmentRecord[] getRewards() {
        EquipmentRecord[] equipments = new EquipmentRecord[keys.length];
        for (int i = 0; i < keys.length; i++) {
            equipments[i] = new EquipmentRecord();
            equipments[i].loadItem(keys[i]);
        }
        return equipments;
    }

    public String[] getRewardNames() {
        String[] names = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            names[i] = EquipmentRecord.nameOf(keys[i]);
        }
        return names;
    }

    /**
     * Both getters return the stored arrays themselves, so a caller's writes change the map.
     */
    public int[] getKeys() {
        return keys;
    }

    public int[] getValues() {
        return values;
    }

    /**
     * Grows the result by one for each match, keeping the keys in ascending order.
     */
    public int[] keysOfType(int type) {
        int[] array = new int[0];
        for (int i = 0; i < keys.length; i++)
            if (EquipmentRecord.typeOf(keys[i]) == type) {
                int[] tmpArray = array;
                array = new int[tmpArray.length + 1];
                for (int j = 0; j < tmpArray.length; j++)
                    array[j] = tmpArray[j];
                array[tmpArray.length] = keys[i];
            }
        return array;
    }

    /**
     * Results line up index by index with keysOfType for the same type.
     */
    public int[] valuesOfType(int type) {
        int[] array = new int[0];
        for (int i = 0; i < keys.length; i++)
            if (EquipmentRecord.typeOf(keys[i]) == type) {
                int[] tmpArray = array;
                array = new int[tmpArray.length + 1];
                for (int j = 0; j < tmpArray.length; j++)
                    array[j] = tmpArray[j];
                array[tmpArray.length] = values[i];
            }
        return array;
    }

    /**
     * A key is kept only when both its slot type and its type match.
     */
    public int[] keysOfSlotAndType(int slotType, int type) {
        int[] array = new int[0];
        for (int i = 0; i < keys.length; i++)
            if (EquipmentRecord.slotTypeOf(keys[i]) == slotType
                    && EquipmentRecord.typeOf(keys[i]) == type) {
                int[] tmpArray = array;
                array = new int[tmpArray.length + 1];
                for (int j = 0; j < tmpArray.length; j++)
                    array[j] = tmpArray[j];
                array[tmpArray.length] = keys[i];
            }
        return array;
    }

    public int[] valuesOfSlotAndType(int slotType, int type) {
        int[] array = new int[0];
        for (int i = 0; i < keys.length; i++)
            if (EquipmentRecord.slotTypeOf(keys[i]) == slotType
                    && EquipmentRecord.typeOf(keys[i]) == type) {
                int[] tmpArray = array;
                array = new int[tmpArray.length + 1];
                for (int j = 0; j < tmpArray.length; j++)
                    array[j] = tmpArray[j];
                array[tmpArray.length] = values[i];
            }
        return array;
    }

    /**
     * Returns the key itself, not its position, for the first key whose loaded item name equals
     * name, or -1 when none matches.
     */
    public int indexOfName(String name) {
        for (int i = 0; i < keys.length; i++) {
            EquipmentRecord item = new EquipmentRecord();
            item.loadItem(keys[i]);
            if (item.getName().equals(name))
                return keys[i];
        }
        return -1;
    }

    public boolean contains(int id) {
        for (int i = 0; i < keys.length; i++)
            if (keys[i] == id)
                return true;
        return false;
    }

    /**
     * Finds the first key larger than the newly appended last one and shifts the pairs from there
     * one place right. For example, keys [3,8,5] give index 1 and become [3,5,8]. This assumes
     * keys is non-empty and sorted except for its last entry.
     */
    public void sortLastKey() {
        int newKey = keys[keys.length - 1];
        int index = -1;
        for (int i = 0; i < keys.length; i++)
            if (newKey < keys[i]) {
                index = i;
                break;
            }
        // When no key is larger, the new key is already the largest and stays at the end.
        if (index == (-1))
            return;
        int newValue = values[values.length - 1];
        for (int i = keys.length - 1; i > index; i--) {
            keys[i] = keys[i - 1];
            values[i] = values[i - 1];
        }
        keys[index] = newKey;
        values[index] = newValue;
    }

}
