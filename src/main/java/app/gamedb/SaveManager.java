/*
 * Keeps a small profile record that describes three save slots (a level, a map name and the play
 * time for each) and writes or reads a full game snapshot for each slot. saveSlot first calls save
 * to refresh the profile. It then writes the team, items, tasks, music, volume, battle images and
 * portrait key into a record named rmsKey plus the slot, and loadSlot reads the same fields back
 * in the same order. Every write/read pair must therefore stay aligned field for field. A second
 * small record per slot holds only the team's charges. Play time is counted in seconds from
 * GameMain.lastTick, and slot index 3 stands for a game that has not been saved yet.
 */
package app.gamedb;

import app.battle.BattleScreen;
import app.battle.FightPanel;
import app.menu.GameMain;
import app.task.TaskItem;
import app.task.TaskManager;
import java.io.IOException;

/**
 *
 * <p> 存档读档管理类
 * <p> 负责游戏存档读档及部分游戏状态数据的存储
 *
 */
public class SaveManager {
    GameMain game;

    /**
     * Indexed by slot 0..2. A level of 0 marks an empty slot, and getLevels shows it as an empty
     * string.
     */
    int[] levels = {0, 0, 0};  //记录各个存档的等级
    String[] names = {"", "", ""};  //记录各个存档的主角名
    /**
     * Seconds of play per slot. The fourth entry belongs to currentSlot 3 and is never stored in
     * the profile, so it starts at 0 in every session.
     */
    int[] times = new int[4];   //记录各个存档所花时间
    /**
     * Stays 3 until the first save or load, which makes times[3] the running total for an unsaved
     * game; after that it is 0..2.
     */
    public int currentSlot;  //当前使用存档

    public SaveManager(GameMain gameMain) {
        game = gameMain;
        load();
        // Set after load, so a new session always starts on the unsaved-game entry 3.
        currentSlot = 3;
    }

    //读取存档信息
    public void load() {
        RenroNex.RecordFile file = new RenroNex.RecordFile();
        // If the profile record cannot be opened, the defaults stay: level 0, empty names and 0
        // seconds.
        if (file.open(GameMain.tollGateKey, 1)) {
            // An IOException part way through leaves the fields already read in place and skips
            // the close.
            try {
                for (int i = 0; i < levels.length; i++)
                    levels[i] = file.readInt();
                for (int i = 0; i < names.length; i++)
                    names[i] = file.readUTF();
                for (int i = 0; i < 3; i++)
                    times[i] = file.readInt();
                file.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * slot must be 0..2; there is no range check, so any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getName(int slot) {
        return names[slot];
    }

    //存档
    public void save(int slot) {
        //取得指定角色的等级
        for (int i = 0; i < game.roles.length; i++)
            if (game.roles[i] != null && game.roles[i].getKind() == FightScreen.KIND_HP) {
                // Only the first role of kind KIND_HP counts. If there is none, the slot keeps its
                // previous level.
                levels[slot] = game.roles[i].getLevel();
                break;
            }
        // The slot's label is the current map name, not a role name.
        names[slot] = game.getMapName();
        // Whole seconds since the last save or load, with the fraction dropped; for example,
        // 125400 ms gives 125.
        int t = (int) ((System.currentTimeMillis() - GameMain.lastTick) / 1000);
        // Time carries on from the slot being played. For example, with times[0] = 3600 after
        // loading slot 0 and 120 s played, saving to slot 1 gives times[1] = 3720.
        times[slot] = times[currentSlot];
        times[slot] += t;
        // Moving lastTick forward stops the same seconds from being counted again by the next
        // save.
        GameMain.lastTick = System.currentTimeMillis();
        // A fresh game's time now belongs to the slot; the next new game starts again from 0.
        if (currentSlot == 3)
            times[currentSlot] = 0;
        currentSlot = slot;
        //写入profile
        RenroNex.RecordFile file = new RenroNex.RecordFile();
        // The old record is deleted and reopened, so the profile holds a single copy of the 3
        // levels, 3 names and 3 times, in the order load reads them.
        RenroNex.RecordFile.delete(GameMain.tollGateKey);//删除旧记录
        file.open(GameMain.tollGateKey, 6);
        try {
            for (int i = 0; i < levels.length; i++)
                file.writeInt(levels[i]);
            for (int i = 0; i < names.length; i++)
                file.writeUTF(names[i]);
            for (int i = 0; i < 3; i++)
                file.writeInt(times[i]);
            file.close();
        } catch (IOException e) {
        }
    }

    //获取所有存档等级
    public String[] getLevels() {
        // For example, level 7 gives "7级" and level 0 gives "".
        String[] str = new String[levels.length];
        for (int i = 0; i < str.length; i++)
            if (levels[i] != 0)
                str[i] = "" + String.valueOf(levels[i]) + "级";
            else
                str[i] = "";
        return str;
    }

    //获取所有存档时间
    public String[] getTimes() {
        // The array has length 4, but the loop fills only indices 0..2, so the fourth entry stays
        // null.
        String[] str = new String[times.length];
        for (int i = 0; i < 3; i++) {
            if (times[i] != 0) {
                // For example, 3725 s gives hour 1 and minute 2, shown as "1时2分". Leftover seconds
                // are dropped, so a slot holding 40 s shows "0时0分".
                int hour = times[i] / 60 / 60;
                int minute = times[i] / 60 % 60;
                str[i] = String.valueOf(hour) + "时"
                        + minute + "分";
            } else
                str[i] = "";
        }
        return str;
    }

    //获取存档主角名字
    public String[] getNames() {
        // Returns the stored array itself, so a caller's changes alter the slot names.
        return names;
    }

    //保存队伍状态
    public void writeState(RenroNex.RecordFile file) {//保存角色状态
        try {
            // Layout for each non-null role: kind, 14 stats, 5 equipment slots, then the skill
            // count and ids. Null positions are skipped, so the roles are written packed together.
            for (int i = 0; i < game.roles.length; i++) {
                if (game.roles[i] != null) {
                    //写角色的类型
                    file.writeInt(game.roles[i].getKind());
                    //写角色的状态
                    file.writeInt(game.roles[i].getLevel());
                    file.writeInt(game.roles[i].getHp());
                    file.writeInt(game.roles[i].getMp());
                    file.writeInt(game.roles[i].getAttack());
                    file.writeInt(game.roles[i].getDefense());
                    file.writeInt(game.roles[i].getSpeed());
                    file.writeInt(game.roles[i].getLuck());
                    file.writeInt(game.roles[i].getIntellect());
                    file.writeInt(game.roles[i].getMaxHp());
                    file.writeInt(game.roles[i].getMaxMp());
                    file.writeInt(game.roles[i].getAgility());
                    file.writeInt(game.roles[i].getExp());
                    file.writeInt(game.roles[i].getExtra());
                    file.writeInt(game.roles[i].getCharges());
                    //写装备
                    for (int j = 0; j < 5; j++)
                        file.writeInt(game.roles[i].getEquipSlots()[j]);
                    //写技能
                    int n = game.roles[i].getStats().size();
                    file.writeInt(n);
                    for (int j = 0; j < n; j++)
                        file.writeInt(game.roles[i].getStats().getIds()[j]);
                }
            }
            // The end marker is written even after three roles; readState and the read of the item
            // data that follows both depend on this.
            file.writeInt(-222222);//队伍结束标识
        } catch (IOException e) {
        }
    }

    //读取队伍状态
    public void readState(RenroNex.RecordFile file) {
        try {
            //清空现有队伍
            for (int i = 0; i < game.roles.length; i++)
                if (game.roles[i] != null)
                    game.roles[i].dispose();
            // Always three positions, whatever length the old team array had.
            game.roles = new FightScreen[3];
            //载入队伍
            for (int i = 0; i < game.roles.length; i++) {
                // Roles are filled into positions 0, 1, 2 in reading order, so any gap left by
                // writeState closes up here.
                int kind = file.readInt();
                if (kind == (-222222))
                    break;
                game.roles[i] = new FightScreen();
                //加载角色种类
                game.roles[i].setUnitInfo(kind);
                //初始化位置
                game.roles[i].setFormation(i);
                //加载角色状态
                game.roles[i].setLevel(file.readInt());
                game.roles[i].setHp(file.readInt());
                game.roles[i].setMp(file.readInt());
                game.roles[i].setAttack(file.readInt());
                game.roles[i].setDefense(file.readInt());
                game.roles[i].setSpeed(file.readInt());
                game.roles[i].setLuck(file.readInt());
                game.roles[i].setIntellect(file.readInt());
                game.roles[i].setMaxHp(file.readInt());
                game.roles[i].setMaxMp(file.readInt());
                game.roles[i].setAgility(file.readInt());
                game.roles[i].setExp(file.readInt());
                game.roles[i].setExtra(file.readInt());
                game.roles[i].setCharges(file.readInt());
                //载入装备
                for (int j = 0; j < 5; j++)
                    game.roles[i].setSlot(j, file.readInt());
                //读取技能
                int n = file.readInt();
                for (int j = 0; j < n; j++)
                    game.roles[i].getStats().addId(file.readInt());
                // With a full team the loop stops before it reaches the end marker, so the marker
                // is consumed here. This leaves the file positioned at the item data that
                // readItems reads next.
                if(i==2){
                    file.readInt();
                }
            }
        } catch (IOException e) {
        }
    }


    //存档--参数选择存档位置0，1，2
    public void saveSlot(int slot) {
        // The profile is updated first, and this also moves currentSlot to the chosen slot.
        this.save(slot);
        RenroNex.RecordFile file = new RenroNex.RecordFile();
        // The record name is rmsKey followed by the slot number; for example, slot 2 gives rmsKey
        // + "2".
        String name = GameMain.rmsKey + slot;
        RenroNex.RecordFile.delete(name);
        file.open(name, 6);
        // The order of these writes is the file format. loadSlot reads the team, items, tasks,
        // music name, volume, the two battle image names and the portrait key in the same
        // sequence.
        try {
            //保存队伍状态
            writeState(file);
            //保存物品
            writeItems(file);
            //保存任务事件
            writeEvents(file);
            //保存音乐名（通过地图）
            file.writeUTF(game.getBgm());
            //保存音量
            file.writeInt(GameMain.soundVolume);
            //保存战斗界面背景
            file.writeUTF(FightPanel.FRAME_IMAGE);
            //保存战斗背景
            file.writeUTF(FightPanel.SHIWAI_IMAGE);
            //保存头像信息
            file.writeUTF(GameMain.roleKey);
            file.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //保存充能
    public void saveProgress(int slot) {
        RenroNex.RecordFile file = new RenroNex.RecordFile();
        // A separate record, rmsKey + "jiu" + slot, stores charges without touching the full save.
        String name = GameMain.rmsKey + "jiu" + slot;
        RenroNex.RecordFile.delete(name);
        file.open(name, 6);
        try {
            //保存队伍充能
            for (int j = 0; j < game.roles.length; j++)
                if (game.roles[j] != null) {
                    //写角色的类型
                    file.writeInt(game.roles[j].getKind());
                    //写角色的充能
                    file.writeInt(game.roles[j].getCharges());
                }
            // After three roles this marker still follows, and loadProgress reads past it at
            // position 2.
            file.writeInt(-222222);//队伍结束标识
            file.close();
        } catch (IOException e) {
        }
    }

    //保存任务事件
    public void writeEvents(RenroNex.RecordFile file) {
        try {
            TaskManager tasks = GameMain.taskSystem;
            // Only the first count entries of getTasks() are written.
            int count = tasks.taskCount();
            //保存任务事件数量
            file.writeInt(count);
            //保存所有任务事件
            for (int i = 0; i < count; i++) {
                TaskItem task = tasks.getTasks()[i];
                file.writeInt(task.getId());
                file.writeUTF(task.getName());
                file.writeUTF(task.getNpc());
                file.writeUTF(task.getDetail());
                file.writeUTF(task.getDescription());
                file.writeUTF(task.getRequirement());
                // Kind and index are packed into one int; for example, kind 2 and index 5 give
                // 205. readEvents passes this packed value to setTaskDetails without splitting it.
                file.writeInt(task.getKind() * 100 + task.getIndex());
                file.writeInt(task.getCount());
                file.writeUTF(task.getReward());
                file.writeInt(task.getProgress());
                // The finished flag and the aims (task_setIsFinish, task_setTaskAim) go too.
                file.writeBoolean(task.isFinished());
                // The aims are written length first, so readEvents can size its array before
                // reading them.
                file.writeInt(task.getAims().length);
                for (int j = 0; j < task.getAims().length; j++)
                    file.writeInt(task.getAims()[j]);
            }
        } catch (IOException e) {
        }
    }

    //保存物品
    public void writeItems(RenroNex.RecordFile file) {
        try {
            // The two static counters come before the item data, and readItems restores them
            // first.
            file.writeInt(FightScreen.hitCount);
            file.writeInt(BattleScreen.turnMode);
            ItemBag roleItems = GameMain.roleItems;
            WeightedIntMap items = GameMain.equipItems;
            //保存物品包
            int n = items.size();
            file.writeInt(n);
            for (int i = 0; i < n; i++) {
                file.writeInt(items.getKeys()[i]);
                file.writeInt(items.getValues()[i]);
            }
            //保存散装装备
            n = roleItems.getEntrySize();
            file.writeInt(n);
            for (int i = 0; i < n; i++) {
                file.writeInt(roleItems.getIds()[i]);
                file.writeInt(roleItems.getCounts()[i]);
            }
            //保存道具数量
            n = roleItems.getItemKinds();
            file.writeInt(n);
            for (int i = 0; i < n; i++) {
                file.writeInt(roleItems.getItemIds()[i]);
                file.writeInt(roleItems.getItemCounts()[i]);
            }
        } catch (IOException e) {
        }
    }

    //读取任务事件
    public void readEvents(RenroNex.RecordFile file) {
        try {
            //读取任务事件
            TaskManager tasks = GameMain.taskSystem;
            // Existing tasks are dropped first, so the saved list replaces the current one instead
            // of merging with it.
            tasks.clear();
            int count = file.readInt();
            for (int i = 0; i < count; i++) {
                TaskItem task = new TaskItem();
                task.setId(file.readInt());
                task.setName(file.readUTF());
                // Java evaluates arguments left to right. These reads therefore follow the write
                // order in writeEvents: npc, detail, description, then requirement, kind * 100 +
                // index, count, reward.
                task.setInfo(file.readUTF(), file.readUTF(), file.readUTF());
                task.setTaskDetails(file.readUTF(), file.readInt(),
                        file.readInt(), file.readUTF());
                task.setProgress(file.readInt());
                task.setFinished(file.readBoolean());
                // The length is read first, matching the order used in writeEvents.
                int[] aims = new int[file.readInt()];
                for (int j = 0; j < aims.length; j++)
                    aims[j] = file.readInt();
                task.setAims(aims);
                tasks.putTask(task);
            }
        } catch (IOException e) {
        }
    }

    //读取物品
    public void readItems(RenroNex.RecordFile file) {
        try {
            // Read in the same order writeItems wrote them.
            FightScreen.hitCount = file.readInt();
            BattleScreen.turnMode = file.readInt();
            ItemBag roleItems = GameMain.roleItems;
            WeightedIntMap items = GameMain.equipItems;
            //读取物品
            items.clear();
            int n = file.readInt();
            // Keys arrive in ascending order, so sortLastKey leaves each new key at the end.
            for (int i = 0; i < n; i++)
                items.add(file.readInt(), file.readInt());
            //读取散装装备
            roleItems.clear();
            n = file.readInt();
            for (int i = 0; i < n; i++)
                roleItems.addEntry(file.readInt(), file.readInt());

            n = file.readInt();
            for (int i = 0; i < n; i++)
                roleItems.addItem(file.readInt(), file.readInt());
        } catch (IOException e) {
        }
    }

    //读取存档--参数存档位置（0，1，2）
    public void loadSlot(int slot) {
        // The clock and currentSlot change before the open, so they are set even when the record
        // is missing and the method returns early.
        GameMain.lastTick = System.currentTimeMillis();
        this.currentSlot = slot;
        RenroNex.RecordFile file = new RenroNex.RecordFile();
        String name = GameMain.rmsKey + slot;
        if (!file.open(name, 1)) {
            System.out.println("读取失败");
            return;
        }
        // If reading fails part way, the sections already read stay applied; the exception is
        // printed and the rest is skipped.
        try {
            //读取队伍状态
            readState(file);
            //读取物品
            readItems(file);
            //读取任务事件
            readEvents(file);
            //读取音乐名（通过地图）
            int vol;
            game.playBgm(file.readUTF());
            vol = file.readInt();//读取音量
            // Music on with a stored volume: that volume is used. Music on with a stored 0: the
            // volume is set to 50. Music off: soundVolume becomes 0.
            if (GameMain.musicEnabled && vol != 0)
                game.setVolume(vol);
            else if (GameMain.musicEnabled && vol == 0)
                game.setVolume(50);
            else {
                GameMain.soundVolume = 0;
            }
            //载入战斗界面背景,更新
            FightPanel.FRAME_IMAGE = file.readUTF();
            FightPanel.SHIWAI_IMAGE = file.readUTF();
            //载入头像信息
            GameMain.roleKey = file.readUTF();
            file.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //读取充能
    public void loadProgress(int slot) {
        RenroNex.RecordFile file = new RenroNex.RecordFile();
        String name = GameMain.rmsKey + "jiu" + slot;
        if (!file.open(name, 1)) {
            System.out.println("读取失败");
            return;
        }
        try {
            //加载队伍充能
            for (int j = 0; j < game.roles.length; j++) {
                // The kind is only compared with the end marker. Charges go to game.roles[j] by
                // position, so a role must exist at every position that is read.
                int kind = file.readInt();
                if (kind == (-222222))
                    break;
                game.roles[j].setCharges(file.readInt());
                // As in readState, the end marker after a full team is consumed here.
                if(j==2){
                    file.readInt();
                }
            }
            file.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
