/*
 * Reads equipment rows from the "/gamedb/equip.db" store through lookupField, which asks
 * RecordUtil for one numbered field of the row keyed by the item id. The static xxxOf methods each
 * fetch and parse a single field on demand. loadItem instead copies every field into an instance,
 * and the getters then serve those values without further lookups. Both paths use the same field
 * numbers: 1 name, 2 type, 3 attack, 4 defense, 5 packed slot type and level, 6 weight, 7 price, 8
 * durability, 9 rarity, 10 to 12 requirements, 13 sockets, 14 effect codes, 15 description, 16
 * extra stat.
 */
package app.gamedb;

import RenroNex.DataPair;
import app.menu.RecordUtil;

public class EquipmentRecord
{
    public static final int KIND_0 = 0;
    public static final int KIND_1 = 1;
    public static final int KIND_2 = 2;
    public static final int KIND_3 = 3;
    public static final int KIND_4 = 4;

    private String name;
    private int itemId;
    /**
     * Changed only by enable and disable; loadItem leaves it as it was.
     */
    private boolean enabled;
    private int type;
    private int attack;
    private int defense;
    private int minLevel;
    private int reqStrength;
    private int reqAgility;
    private int reqIntellect;
    private int weight;
    private int value;
    private int slotType;
    private int extraValue;
    private int maxDurability;
    private int rarity;
    private int socketCount;
    /**
     * Filled by loadItem from field 14, with one entry per two-character pair.
     */
    private int[] effectCodes;
    private String description;
    DataPair loader;
    private int extraStat;

    /**
     * Unlike most lookups here, this method and defenseOf parse the field directly, so a null
     * field reaches Integer.parseInt, which throws NumberFormatException.
     */
    public static int attackOf(int itemId)
    {
        return Integer.parseInt(lookupField(String.valueOf(itemId), 3));
    }

    public static int defenseOf(int itemId)
    {
        return Integer.parseInt(lookupField(String.valueOf(itemId), 4));
    }

    /**
     * Returns -1 when lookupField yields null, while a non-numeric field still throws
     * NumberFormatException; the per-field getters that follow use the same pattern.
     */
    public static int maxDurabilityOf(int itemId)
    {
        String raw = lookupField(String.valueOf(itemId), 8);
        int value = -1;

        if (raw != null)
        {
            value = Integer.parseInt(raw);
        }

        return value;
    }

    public static int rarityOf(int itemId)
    {
        String raw = lookupField(String.valueOf(itemId), 9);
        int value = -1;

        if (raw != null)
        {
            value = Integer.parseInt(raw);
        }

        return value;
    }

    public static int reqStrengthOf(int itemId)
    {
        String raw = lookupField(String.valueOf(itemId), 10);
        int value = -1;

        if (raw != null)
        {
            value = Integer.parseInt(raw);
        }

        return value;
    }

    public static int reqAgilityOf(int itemId)
    {
        String raw = lookupField(String.valueOf(itemId), 11);
        int value = -1;

        if (raw != null)
        {
            value = Integer.parseInt(raw);
        }

        return value;
    }

    public static int reqIntellectOf(int itemId)
    {
        String raw = lookupField(String.valueOf(itemId), 12);
        int value = -1;

        if (raw != null)
        {
            value = Integer.parseInt(raw);
        }

        return value;
    }

    public static int reqIntellectAlt(int itemId)
    {
        String raw = lookupField(String.valueOf(itemId), 12);
        int value = -1;

        if (raw != null)
        {
            value = Integer.parseInt(raw);
        }

        return value;
    }

    public static int socketCountOf(int itemId)
    {
        String raw = lookupField(String.valueOf(itemId), 13);
        int value = -1;

        if (raw != null)
        {
            value = Integer.parseInt(raw);
        }

        return value;
    }

    public static int weightOf(int itemId)
    {
        String raw = lookupField(String.valueOf(itemId), 6);
        int value = -1;

        if (raw != null)
        {
            value = Integer.parseInt(raw);
        }

        return value;
    }

    public static int priceOf(int itemId)
    {
        String raw = lookupField(String.valueOf(itemId), 7);
        int value = -1;

        if (raw != null)
        {
            value = Integer.parseInt(raw);
        }

        return value;
    }

    public static int typeOf(int itemId)
    {
        String raw = lookupField(String.valueOf(itemId), 2);

        if (raw != null)
        {
            return Integer.parseInt(raw);
        }

        return -1;
    }

    /**
     * Returns the raw field with no parsing, and passes null through unchanged.
     */
    public static String descriptionOf(int itemId)
    {
        return lookupField(String.valueOf(itemId), 15);
    }

    /**
     * Falls back to an empty string rather than null.
     */
    public static String nameOf(int itemId)
    {
        String raw = lookupField(String.valueOf(itemId), 1);

        if (raw != null)
        {
            return raw;
        }

        return "";
    }

    /**
     * The last two decimal digits of field 5 are the minimum level, so a stored 312 gives 312 %
     * 100 = 12.
     */
    public static int minLevelOf(int itemId)
    {
        String raw = lookupField(String.valueOf(itemId), 5);

        if (raw != null)
        {
            return Integer.parseInt(raw) % 100;
        }

        return -1;
    }

    /**
     * Keeps what lies above the last two digits of field 5: 312 / 100 gives slot type 3, and 1207
     * gives 12.
     */
    public static int slotTypeOf(int itemId)
    {
        String raw = lookupField(String.valueOf(itemId), 5);

        if (raw != null)
        {
            return Integer.parseInt(raw) / 100;
        }

        return -1;
    }

    /**
     * Parses the whole effect string as one number, so "0305" gives 305; loadItem splits the same
     * field into pairs instead.
     */
    public static int effectCodesOf(int itemId)
    {
        String raw = lookupField(String.valueOf(itemId), 14);

        if (raw != null)
        {
            return Integer.parseInt(raw);
        }

        return -1;
    }

    /**
     * Defaults to 0 rather than -1 when the field is null, so loadItem receives 0 there instead of
     * an exception.
     */
    public static int extraStatOf(int itemId)
    {
        String raw = lookupField(String.valueOf(itemId), 16);

        if (raw != null)
        {
            return Integer.parseInt(raw);
        }

        return 0;
    }

    /**
     * Fields 2 to 13 must parse as integers and field 14 must be non-null. If they don't, an
     * exception stops the method part way: the fields set so far are already overwritten, the rest
     * keep their previous values, and closeCachedStore is never reached.
     */
    public void loadItem(int itemId)
    {
        String key = String.valueOf(itemId);
        this.itemId = itemId;
        this.name = lookupField(key, 1);
        this.type = Integer.parseInt(lookupField(key, 2));
        this.attack = Integer.parseInt(lookupField(key, 3));
        this.defense = Integer.parseInt(lookupField(key, 4));
        // Field 5 packs the slot type (hundreds) and the minimum level (last two digits).
        this.minLevel = Integer.parseInt(lookupField(key, 5)) % 100;
        this.slotType = Integer.parseInt(lookupField(key, 5)) / 100;
        this.weight = Integer.parseInt(lookupField(key, 6));
        this.value = Integer.parseInt(lookupField(key, 7));
        this.maxDurability = Integer.parseInt(lookupField(key, 8));
        this.rarity = Integer.parseInt(lookupField(key, 9));
        this.reqStrength = Integer.parseInt(lookupField(key, 10));
        this.reqAgility = Integer.parseInt(lookupField(key, 11));
        this.reqIntellect = Integer.parseInt(lookupField(key, 12));
        this.socketCount = Integer.parseInt(lookupField(key, 13));
        // Effect codes are stored as consecutive two-digit numbers.
        String rawEffects = lookupField(key, 14);
        // Integer division drops an odd trailing character. "03051" yields two codes, 3 and 5, and
        // an empty string yields an empty array.
        this.effectCodes = new int[rawEffects.length() / 2];

        for (int i = 0; i < this.effectCodes.length; i++)
        {
            this.effectCodes[i] = Integer.parseInt(rawEffects.substring(i * 2, i * 2 + 2));
        }

        this.description = lookupField(key, 15);
        // Goes through extraStatOf so that a null field 16 becomes 0 instead of throwing.
        this.extraStat = extraStatOf(itemId);
        // Placed after the last lookup, including the one inside extraStatOf, so this method reads
        // nothing from the store after the call.
        RecordUtil.closeCachedStore();
    }

    /**
     * Every read in the class passes through here, with the key being the item id as a decimal
     * string, e.g. item 42 becomes "42".
     */
    public static String lookupField(String key, int field)
    {
        return RecordUtil.getCachedField("/gamedb/equip.db", key, field);
    }

    public void enable()
    {
        this.enabled = true;
    }

    public void disable()
    {
        this.enabled = false;
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    public String getName()
    {
        return this.name;
    }

    public int getAttack()
    {
        return this.attack;
    }

    public int getMinLevel()
    {
        return this.minLevel;
    }

    public int getDefense()
    {
        return this.defense;
    }

    public int getWeight()
    {
        return this.weight;
    }

    public int getReqIntellect()
    {
        return this.reqIntellect;
    }

    public int getValue()
    {
        return this.value;
    }

    public int getItemId()
    {
        return this.itemId;
    }

    public int getType()
    {
        return this.type;
    }

    public int getSlotType()
    {
        return this.slotType;
    }

    public int getExtraStat()
    {
        return this.extraStat;
    }

    public int getReqAgility()
    {
        return this.reqAgility;
    }

    public int getReqStrength()
    {
        return this.reqStrength;
    }

    public int getSocketCount()
    {
        return this.socketCount;
    }

    public int getRarity()
    {
        return this.rarity;
    }

    public int getMaxDurability()
    {
        return this.maxDurability;
    }

    public String getDescription()
    {
        return this.description;
    }

    /**
     * Returns the stored array itself, so a caller's changes to it show in this record.
     */
    public int[] getEffectCodes()
    {
        return this.effectCodes;
    }

    public int getExtraValue()
    {
        return this.extraValue;
    }
}
