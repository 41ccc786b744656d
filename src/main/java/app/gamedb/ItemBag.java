/*
 * Holds two independent counted collections. Entries (ids, counts, totalCount) are kept in
 * ascending id order; items (itemIds, itemCounts, itemTotal) are kept in the order first added.
 * Within each pair the arrays are parallel, so counts[i] belongs to ids[i], and every add, removal
 * and sort step rebuilds or shifts both arrays together to keep that pairing. Adding a known id
 * only raises its count, and a count falling to zero or below drops the slot. Entries become names
 * or PhysicsEntry objects by loading each id.
 */
package app.gamedb;

import app.menu.DrawUtil;

public class ItemBag
{
    /**
     * Running sum of the counts passed to addEntry, minus the counts passed to removeEntry for ids
     * that are present.
     */
    private int totalCount;
    private int itemTotal;

    private int[] ids;
    private int[] counts;
    private int[] itemIds;
    private int[] itemCounts;

    public ItemBag()
    {
        this.ids = new int[0];
        this.counts = new int[0];
        this.itemIds = new int[0];
        this.itemCounts = new int[0];
        this.totalCount = 0;
        this.itemTotal = 0;
    }

    public void clear()
    {
        this.ids = new int[0];
        this.counts = new int[0];
        this.itemIds = new int[0];
        this.itemCounts = new int[0];
        this.totalCount = 0;
        this.itemTotal = 0;
    }

    /**
     * Unknown ids change nothing. When a count falls to zero or below the slot goes from both
     * arrays. For example, ids [3, 7, 9] with counts [1, 2, 5] and removeEntry(7, 2) give ids [3,
     * 9] and counts [1, 5].
     */
    public void removeEntry(int entryId, int count)
    {
        for (int i = 0; i < this.ids.length; i++)
        {
            if (this.ids[i] == entryId)
            {
                this.counts[i] = this.counts[i] - count;
                this.totalCount = this.totalCount - count;

                if (this.counts[i] <= 0)
                {
                    this.removeIdAt(i);
                    // removeIdAt shrinks only ids, so counts is rebuilt here to skip the same
                    // index and stay aligned.
                    int[] prevCounts = this.counts;
                    this.counts = new int[this.ids.length];

                    for (int j = 0; j < i; j++)
                    {
                        this.counts[j] = prevCounts[j];
                    }

                    for (int j = i; j < this.counts.length; j++)
                    {
                        this.counts[j] = prevCounts[j + 1];
                    }
                }

                return;
            }
        }
    }

    public void removeEntry(int entryId)
    {
        this.removeEntry(entryId, 1);
    }

    public int getEntryCount(int entryId)
    {
        for (int i = 0; i < this.ids.length; i++)
        {
            if (this.ids[i] == entryId) return this.counts[i];
        }

        return 0;
    }

    public int getEntrySize()
    {
        return this.ids.length;
    }

    public int getTotalCount()
    {
        return this.totalCount;
    }

    /**
     * Creates a fresh PhysicsEntry per id, loaded by that id, in ascending id order.
     */
    public PhysicsEntry[] toItems()
    {
        PhysicsEntry[] items = new PhysicsEntry[this.ids.length];

        for (int i = 0; i < this.ids.length; i++)
        {
            items[i] = new PhysicsEntry();
            items[i].load(this.ids[i]);
        }

        return items;
    }

    public String[] getNames()
    {
        String[] names = new String[this.ids.length];

        for (int i = 0; i < this.ids.length; i++)
        {
            PhysicsEntry tmp = new PhysicsEntry();
            tmp.load(this.ids[i]);
            names[i] = tmp.getName();
        }

        return names;
    }

    /**
     * Returns the live array, in the same order as getCounts.
     */
    public int[] getIds()
    {
        return this.ids;
    }

    public int[] getCounts()
    {
        return this.counts;
    }

    /**
     * Loads each entry in turn and returns the getKey() value of the first whose name matches, not
     * its position; returns -1 when none match.
     */
    public int indexOfName(String name)
    {
        for (int i = 0; i < this.ids.length; i++)
        {
            PhysicsEntry tmp = new PhysicsEntry();
            tmp.load(this.ids[i]);

            if (tmp.getName().equals(name))
            {
                return tmp.getKey();
            }
        }

        return -1;
    }

    public int[] getItemIds()
    {
        return this.itemIds;
    }

    public int[] getItemCounts()
    {
        return this.itemCounts;
    }

    public int getItemCount(int itemId)
    {
        for (int i = 0; i < this.itemIds.length; i++)
        {
            if (this.itemIds[i] == itemId) return this.itemCounts[i];
        }

        return 0;
    }

    public int getItemKinds()
    {
        return this.itemIds.length;
    }

    /**
     * itemTotal grows even for an id already present. A new id goes at the end with no sorting.
     */
    public void addItem(int itemId, int count)
    {
        this.itemTotal = this.itemTotal + count;

        for (int i = 0; i < this.itemIds.length; i++)
        {
            if (this.itemIds[i] == itemId)
            {
                this.itemCounts[i] = this.itemCounts[i] + count;
                return;
            }
        }

        this.itemIds = DrawUtil.expandArray(this.itemIds, 1);
        this.itemIds[this.itemIds.length - 1] = itemId;
        int[] prevCounts = this.itemCounts;
        // Sized to the grown itemIds, so the old counts copy into the front and the last slot
        // starts at zero before the += adds the count.
        this.itemCounts = new int[this.itemIds.length];

        for (int i = 0; i < prevCounts.length; i++)
        {
            this.itemCounts[i] = prevCounts[i];
        }

        this.itemCounts[this.itemCounts.length - 1] += count;
    }

    /**
     * Mirrors removeEntry for the item pair. removeItemAt shrinks only itemIds, which is why
     * itemCounts is rebuilt around the same index.
     */
    public void removeItem(int itemId, int count)
    {
        for (int i = 0; i < this.itemIds.length; i++)
        {
            if (this.itemIds[i] == itemId)
            {
                this.itemCounts[i] -= count;
                this.itemTotal -= count;

                if (this.itemCounts[i] <= 0)
                {
                    this.removeItemAt(i);
                    int[] prevCounts = this.itemCounts;
                    this.itemCounts = new int[this.itemIds.length];

                    for (int j = 0; j < i; j++)
                    {
                        this.itemCounts[j] = prevCounts[j];
                    }

                    for (int j = i; j < this.itemCounts.length; j++)
                    {
                        this.itemCounts[j] = prevCounts[j + 1];
                    }
                }

                return;
            }
        }
    }

    public void addEntry(int entryId, int count)
    {
        // Raised before the search, so it counts both repeated and new ids.
        this.totalCount = this.totalCount + count;

        for (int i = 0; i < this.ids.length; i++)
        {
            if (this.ids[i] == entryId)
            {
                this.counts[i] = this.counts[i] + count;
                return;
            }
        }

        this.appendId(entryId);
        int[] prevCounts = this.counts;
        this.counts = new int[this.ids.length];

        for (int i = 0; i < prevCounts.length; i++)
        {
            this.counts[i] = prevCounts[i];
        }

        this.counts[this.counts.length - 1] += count;
        // Must run after counts has been extended, because insertSorted moves the last count along
        // with the last id.
        this.insertSorted();
    }

    /**
     * Expects 0 <= index < itemIds.length; an empty array is left as it is.
     */
    public void removeItemAt(int index)
    {
        int[] prev = this.itemIds;

        if (prev.length > 0)
        {
            this.itemIds = null;
            this.itemIds = new int[prev.length - 1];

            for (int i = 0; i < index; i++)
            {
                this.itemIds[i] = prev[i];
            }

            for (int i = index; i < this.itemIds.length; i++)
            {
                this.itemIds[i] = prev[i + 1];
            }
        }
    }

    public void appendId(int entryId)
    {
        int[] prev = this.ids;
        this.ids = new int[prev.length + 1];

        for (int i = 0; i < prev.length; i++)
        {
            this.ids[i] = prev[i];
        }

        this.ids[this.ids.length - 1] = entryId;
    }

    public void removeIdAt(int index)
    {
        int[] prev = this.ids;

        if (prev.length > 0)
        {
            this.ids = null;
            this.ids = new int[prev.length - 1];

            for (int i = 0; i < index; i++)
            {
                this.ids[i] = prev[i];
            }

            for (int i = index; i < this.ids.length; i++)
            {
                this.ids[i] = prev[i + 1];
            }
        }
    }

    // Moves the last appended id (and its count) into ascending id order.
    public void insertSorted()
    {
        // Example: ids [4, 8, 6] with counts [1, 1, 3] give insertIndex 1. After the shift and the
        // write, ids are [4, 6, 8] and counts are [1, 3, 1].
        int newId = this.ids[this.ids.length - 1];
        int insertIndex = -1;

        for (int i = 0; i < this.ids.length - 1; i++)
        {
            if (newId < this.ids[i])
            {
                insertIndex = i;
                break;
            }
        }

        if (insertIndex != -1)
        {
            // Saved before the shift overwrites the last count slot.
            int newCount = this.counts[this.counts.length - 1];

            for (int i = this.ids.length - 1; i > insertIndex; i--)
            {
                this.ids[i] = this.ids[i - 1];
                this.counts[i] = this.counts[i - 1];
            }

            this.ids[insertIndex] = newId;
            this.counts[insertIndex] = newCount;
        }
    }
}
