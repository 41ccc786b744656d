/*
 * Keeps int ids in ascending order in a plain array that is rebuilt on every change. addId appends
 * the new id with appendId and then calls insertSorted to shift it into place. The order holds
 * only for ids added through addId, because appendId and insertSorted are public and can be called
 * on their own. getNames maps each id through LevelScene.nameOf, in the same order.
 */
package app.gamedb;

public class IdList
{
    private int[] ids;

    public IdList()
    {
        this.ids = new int[0];
    }

    public void clear()
    {
        this.ids = new int[0];
    }

    /**
     * Linear scan: a value equal to a stored id, or -1 met while the scan runs, leaves the list
     * unchanged.
     */
    public void addId(int value)
    {
        boolean found = false;
        int i = 0;

        while (i < this.ids.length && !found)
        {
            if (this.ids[i] == value || value == -1)
            {
                found = true;
            }

            i++;
        }

        if (!found)
        {
            this.appendId(value);
            this.insertSorted();
        }
    }

    /**
     * Removes only the first match; an absent value changes nothing.
     */
    public void removeId(int value)
    {
        for (int i = 0; i < this.ids.length; i++)
        {
            if (this.ids[i] == value)
            {
                this.removeIdAt(i);
                break;
            }
        }
    }

    public int size()
    {
        return this.ids.length;
    }

    public String[] getNames()
    {
        String[] names = new String[this.ids.length];

        for (int i = 0; i < this.ids.length; i++)
        {
            names[i] = LevelScene.nameOf(this.ids[i]);
        }

        return names;
    }

    /**
     * Returns the internal array, not a copy.
     */
    public int[] getIds()
    {
        return this.ids;
    }

    public void appendId(int value)
    {
        int[] oldIds = this.ids;
        this.ids = new int[oldIds.length + 1];

        for (int i = 0; i < oldIds.length; i++)
        {
            this.ids[i] = oldIds[i];
        }

        this.ids[this.ids.length - 1] = value;
    }

    /**
     * Expects 0 <= index < size(); an empty list is left as it is.
     */
    public void removeIdAt(int index)
    {
        int[] oldIds = this.ids;

        if (oldIds.length > 0)
        {
            this.ids = new int[oldIds.length - 1];

            for (int i = 0; i < index; i++)
            {
                this.ids[i] = oldIds[i];
            }

            for (int i = index; i < this.ids.length; i++)
            {
                this.ids[i] = oldIds[i + 1];
            }
        }
    }

    // Moves the last appended id into ascending order.
    public void insertSorted()
    {
        // Example: ids [2, 5, 9, 4] give insertIndex 1. The shift turns the array into [2, 5, 5,
        // 9], and the write makes it [2, 4, 5, 9]. If no stored id is larger, the new id is
        // already last and nothing moves.
        int newId = this.ids[this.ids.length - 1];
        int insertIndex = -1;

        for (int i = 0; i < this.ids.length; i++)
        {
            if (newId < this.ids[i])
            {
                insertIndex = i;
                break;
            }
        }

        if (insertIndex != -1)
        {
            for (int i = this.ids.length - 1; i > insertIndex; i--)
            {
                this.ids[i] = this.ids[i - 1];
            }

            this.ids[insertIndex] = newId;
        }
    }
}
