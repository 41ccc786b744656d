/*
 * Holds one quest entry: its display texts, an id, a target given as a kind plus an index, a
 * required count, a list of aim ids, a progress value and a finished flag. setTaskDetails splits
 * one combined code into kind and index. getTargetName, getHeldCount and heldCountOf then branch
 * on kind to look the target up in the item, equipment, role or event tables, or in the player
 * inventories held by GameMain.
 */
package app.task;

import app.battle.Role;

import app.gamedb.EquipmentRecord;
import app.gamedb.PhysicsEntry;

import app.menu.GameMain;

public class TaskItem
{
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_EQUIPMENT = 1;
    public static final int STATUS_OPEN = 0;
    public static final int STATUS_DONE = 1;
    public static final int TYPE_EVENT = 3;
    public static final int TYPE_PLACE = 2;
    private int id;
    /**
     * These placeholder texts are what the getters return until setInfo or setTaskDetails replace
     * them.
     */
    private String name = "名称";
    private String description = "任务说明";
    private String npc = "NPC";
    private String detail = "给王才带回去一对天烈鸟的羽翼";
    private String requirement = "要求";
    private String reward = "奖励";
    /**
     * Set by setTaskDetails to one of the TYPE_ values. Any other value makes getTargetName return
     * an empty string and the count lookups return 0.
     */
    private int kind;
    private int index;
    /**
     * Starts as an empty array rather than null, so getAims on a task that has no aims yet returns
     * a zero-length array.
     */
    private int[] aimIds = new int[]
    {};
    private String needText;
    private int count;
    private int progress;
    private boolean finished;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public boolean isFinished()
    {
        return finished;
    }

    public void setFinished(boolean finished)
    {
        this.finished = finished;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getNpc()
    {
        return npc;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * The parameter names do not match the fields: info is stored as detail, and description is
     * stored as description.
     */
    public void setInfo(String npc, String info, String description)
    {
        this.npc = npc;
        this.detail = info;
        this.description = description;


    }
    public String getDetail()
    {
        return detail;
    }

    public void setTaskDetails(String requirement, int type, int count, String reward)
    {
        this.requirement = requirement;
        // Example: type 105 gives kind 1 (TYPE_EQUIPMENT) and index 5, so index is limited to 0..99.
        this.kind = type / 100;
        this.index = type % 100;
        this.count = count;
        this.reward = reward;
    }
    public String getRequirement()
    {
        return requirement;
    }

    public int getIndex()
    {
        return index;
    }

    public void setAims(int[] aims)
    {
        // Stores the caller's array itself, so later changes the caller makes to it show through
        // getAims.
        this.aimIds = aims;
    }

    public int[] getAims()
    {
        return aimIds;
    }

    /** 目标名（按 kind 查）。 */
    public String getTargetName()
    {
        // Example: kind 1 with index 4 returns EquipmentRecord's name for 4. Kinds outside 0..3
        // fall through to an empty string.
        if (kind == TYPE_ITEM)
            return PhysicsEntry.getPhysicName(index);
        if (kind == TYPE_EQUIPMENT)
            return EquipmentRecord.nameOf(index);
        if (kind == TYPE_PLACE)
            return Role.roleDataPath(index);
        if (kind == TYPE_EVENT)
            return PhysicsEntry.getTaskField1(index);
        return "";
    }

    /** 目标持有数（按 kind 查，无持有数返回 0）。 */
    public int getHeldCount()
    {
        // Same mapping as heldCountOf. TYPE_PLACE and unknown kinds have no count and give 0.
        if (kind == TYPE_ITEM)
            return GameMain.roleItems.getEntryCount(index);
        if (kind == TYPE_EQUIPMENT)
            return GameMain.equipItems.getValue(index);
        if (kind == TYPE_PLACE)
            return 0;
        if (kind == TYPE_EVENT)
            return GameMain.roleItems.getItemCount(index);
        return 0;
    }
	
	 /** 按 kind/index 查目标持有数。 */
    public static int heldCountOf(int kind, int index)
    {
        // Static form for callers that hold only a kind and an index, with no TaskItem.
        if (kind == TYPE_ITEM)
            return GameMain.roleItems.getEntryCount(index);
        if (kind == TYPE_EQUIPMENT)
            return GameMain.equipItems.getValue(index);
        if (kind == TYPE_PLACE)
            return 0;
        if (kind == TYPE_EVENT)
            return GameMain.roleItems.getItemCount(index);
        return 0;
    }
    public int getCount()
    {
        return count;
    }
    public int getKind() {
        return kind;
    }

    //  获取奖励说明
    public String getReward()
    {
        return reward;
    }

    /**
     * Only stored. There is no range check, and nothing here ties progress to count or to the
     * finished flag.
     */
    public void setProgress(int progress)
    {
        this.progress = progress;
    }

    public int getProgress()
    {
        return progress;
    }
}
