/*
 * Applies combat outcomes to roles: basic hits, skills whose mode chooses between healing, damage,
 * revival, effect-only and full restore, and item-style buffs read from a PhysicsEntry. Results
 * are written back onto the roles, and steal results go into the shared BattleScreen fields
 * stolenItems, stolenEquips and moneyGained. Status effects are added by applyOptionalEffect,
 * which rolls the skill's chance and then has applySkillEffect set the matching stat. Later,
 * tickStatus and resolveFinished count effect turns down, and resetEffect undoes the stat before
 * the entry is removed. Every random roll is GameUtils.nextBounded(100) compared against a
 * percentage.
 */
package app.battle;

import RenroNex.DebugLog;
import RenroNex.GameUtils;

import app.gamedb.FightScreen;
import app.gamedb.LevelScene;
import app.gamedb.PhysicsEntry;

public class BattleEffects {

    /**
     * The battle screen shared with the caller: tickStatus scans its enemies array, and the steal
     * branches overwrite its steal result fields.
     */
    BattleScreen state;

    BattleEffects(BattleScreen state) {
        this.state = state;
    }

    /**
     * Base damage is attack minus defense, doubled when a roll lands under luck. For example,
     * attack 40 and defense 15 give 25, or 50 on a crit. A frozen target takes 1, and any
     * non-positive result is floored to 1.
     */
    public void applyDamage(Role attacker, Role target) {
        // Cleared first so a crit flag from an earlier hit does not carry over to this one.
        target.setCritical(false);
        int damage = attacker.getAttack() - target.getDefense();
        // Luck acts as a percent chance, so luck 100 or more makes every hit a crit.
        if (GameUtils.nextBounded(100) < attacker.getLuck()) {
            damage *= 2;
            target.setCritical(true);
        }
        // The frozen check runs after the crit doubling, so a frozen target takes 1 even when the
        // critical flag is set.
        if (target.isFrozen()) damage = 1;
        if (damage <= 0) damage = 1;
        // A sleeping target gains HP equal to the damage and gets hurtTimer 30; its state is not
        // set to 3.
        if (target.isAsleep()) {
            target.setHeal(damage);
            target.addHp(damage);
            target.hurtTimer = 30;
        } else {
            // The evade roll is made only when the target is not asleep. Evading or not, the
            // target's state still becomes 3.
            if (GameUtils.nextBounded(100) >= target.getSpeed()) {
                // Speed acts as an evade percentage: speed 25 means rolls 25 to 99 hit, which is
                // 75 in 100.
                target.addHp(-damage);
                target.setDamage(-damage);
                target.setLastDamage(-damage);
            } else {
                // An evaded hit records 0 in both the damage and the last-damage values, so later
                // poison or bleed setup would read 0.
                DebugLog.logMessage(target.getName() + " 闪避");
                target.setDamage(0);
                target.setLastDamage(0);
            }
            target.setState(3);
        }
    }

    /**
     * Dispatches on the skill's mode, and modes without a case do nothing. Mode 1 heals by a
     * percentage of max HP, 2 deals damage and may steal, 3 restores HP and MP, 7 rolls the
     * attacker's paused flag, 4 only tries the status effect, and 5 clears effects and adds max
     * HP.
     */
    public void applyAction(Role attacker, Role target) {
        target.setCritical(false);
        LevelScene skill = attacker.getSkill();
        switch (skill.getMode()) {
        case 1: {
            // A target in state 7 is skipped here; only mode 3 takes a target out of state 7.
            if (target.getState() == 7) return;
            // Integer percentage of max HP: max HP 300 and power 25 give 75.
            int damage = target.getMaxHp() * skill.getPower() / 100;
            target.setHeal(damage);
            target.addHp(damage);
            break;
        }
        case 2: {
            if (skill.getStatusKind() == 1) {
                // This defDown is set before the damage is computed and reset to 0 right after it,
                // so it exists only during this one calculation.
                target.setDefDown(target.getMaxHp() * skill.getChance() / 100);
            } else if (skill.getStatusKind() == 8) {
                int chance = GameUtils.nextBounded(100);
                // The cast requires the attacker to be a FightScreen; any other Role throws
                // ClassCastException here.
                FightScreen self = (FightScreen) attacker;
                // A steal needs a roll under the chance while the attacker is not ready. Any
                // other outcome clears ready, so a successful steal blocks the next attempt by the
                // same attacker.
                if (chance < skill.getChance() && !self.isReady()) {
                    Fighter enemy = (Fighter) target;
                    self.setReady(true);
                    // Fresh one-slot arrays are made only on a successful steal, so a failed roll
                    // leaves the previous results in place.
                    state.stolenItems = new int[1];
                    state.stolenEquips = new int[1];
                    state.moneyGained = 0;
                    // Steal an item, else equipment, else money
                    if (GameUtils.nextBounded(100) < enemy.getItemChance()) {
                        state.stolenItems[0] = enemy.getItemDrop();
                        enemy.setItemChance(0);
                    } else if (GameUtils.nextBounded(100) < enemy.getEquipChance()) {
                        state.stolenEquips[0] = enemy.getEquipDrop();
                        enemy.setEquipChance(0);
                    } else {
                        state.moneyGained += enemy.getMoney();
                    }
                } else {
                    self.setReady(false);
                }
            }
            // Only intellect is scaled by the power: attack 50, intellect 30, power 150,
            // defense 10 gives 50 + 45 - 10 = 85.
            int damage = attacker.getAttack()
                    + attacker.getIntellect() * skill.getPower() / 100 - target.getDefense();
            if (skill.getStatusKind() == 1) {
                target.setDefDown(0);
            }
            if (target.isFrozen()) damage = 1;
            // Kind 16 replaces the damage after the frozen check, so freezing does not hold it
            // at 1. Only the floor below still applies.
            if (skill.getStatusKind() == 16) {
                // Kind 16 brings HP down to (100 - power)% of max. With HP 400, max 500 and power
                // 30, the damage is 400 - 350 = 50. If HP is already at or below that level, the
                // floor makes the damage 1.
                damage = target.getHp() - target.getMaxHp() * (100 - skill.getPower()) / 100;
            }
            if (damage <= 0) damage = 1;
            // As with a basic hit, a sleeping target is healed by the damage instead.
            if (target.isAsleep()) {
                target.setHeal(damage);
                target.addHp(damage);
            } else {
                target.setDamage(-damage);
                target.setLastDamage(-damage);
                target.addHp(-damage);
                target.setState(3);
            }
            // Runs after the damage so that poison and bleed setup in applySkillEffect read the
            // last-damage value just stored. A sleeping target does not update it, so the older
            // value is used.
            applyOptionalEffect(target, skill);
            break;
        }
        case 3: {
            // Mode 3 first clears state 7, then adds power% of both max HP and max MP. For
            // example, power 50 and max MP 80 add 40 MP.
            if (target.getState() == 7) target.setState(0);
            int damage = target.getMaxHp() * skill.getPower() / 100;
            int mp = target.getMaxMp() * skill.getPower() / 100;
            target.addHp(damage);
            target.addMp(mp);
            break;
        }
        case 7: {
            // Requires the attacker to be a FightScreen.
            FightScreen buffer = (FightScreen) attacker;
            // Every call overwrites the paused flag with the outcome of a new roll against
            // the chance.
            if (GameUtils.nextBounded(100) < skill.getChance()) {
                buffer.setPaused(true);
            } else {
                buffer.setPaused(false);
            }
            break;
        }
        case 4: {
            applyOptionalEffect(target, skill);
            break;
        }
        case 5: {
            // Effects are cleared even for a state 7 target, but HP is added only when the target
            // is not in state 7.
            target.clearEffects();
            if (target.getState() == 7) break;
            target.addHp(target.getMaxHp());
            break;
        }
        }
    }

    /**
     * The multi-target form of applyAction: null slots are skipped, mode 7 is absent, and status
     * kind 15 takes the place of kind 16.
     */
    public void applyActionToAll(Role attacker, Role[] targets) {
        LevelScene skill = attacker.getSkill();
        int mode = skill.getMode();
        for (int i = 0; i < targets.length; i++) {
            if (targets[i] == null) continue;
            targets[i].setCritical(false);
            switch (mode) {
            case 1: {
                // The continue skips only the current target; the loop goes on with the next slot.
                if (targets[i].getState() == 7) continue;
                int damage = targets[i].getMaxHp() * skill.getPower() / 100;
                targets[i].setHeal(damage);
                targets[i].addHp(damage);
                break;
            }
            case 2: {
                if (skill.getStatusKind() == 1) {
                    targets[i].setDefDown(targets[i].getMaxHp() * skill.getChance() / 100);
                } else if (skill.getStatusKind() == 8) {
                    int chance = GameUtils.nextBounded(100);
                    FightScreen self = (FightScreen) attacker;
                    // Unlike the single-target steal, a failed roll leaves ready unchanged; when
                    // ready is already set, this target only clears it.
                    if (!self.isReady()) {
                        if (chance < skill.getChance()) {
                            self.setReady(true);
                            // The arrays are sized to the target array so index j matches the
                            // target's slot; null slots keep 0.
                            state.stolenItems = new int[targets.length];
                            state.stolenEquips = new int[targets.length];
                            state.moneyGained = 0;
                            // Steal from every target: an item, else equipment, else money
                            for (int j = 0; j < targets.length; j++) {
                                if (targets[j] == null) continue;
                                if (GameUtils.nextBounded(100) < ((Fighter) targets[j]).getItemChance()) {
                                    state.stolenItems[j] = ((Fighter) targets[j]).getItemDrop();
                                    ((Fighter) targets[j]).setItemChance(0);
                                } else if (GameUtils.nextBounded(100) < ((Fighter) targets[j]).getEquipChance()) {
                                    state.stolenEquips[j] = ((Fighter) targets[j]).getEquipDrop();
                                    ((Fighter) targets[j]).setEquipChance(0);
                                } else {
                                    state.moneyGained += ((Fighter) targets[j]).getMoney();
                                }
                            }
                        }
                    } else {
                        self.setReady(false);
                    }
                }
                int damage = attacker.getAttack()
                        + attacker.getIntellect() * skill.getPower() / 100
                        - targets[i].getDefense();
                if (skill.getStatusKind() == 1) {
                    targets[i].setDefDown(0);
                }
                if (targets[i].isFrozen()) damage = 1;
                if (skill.getStatusKind() == 15) {
                    // Kind 15 brings HP down to 1% of max by integer division: max HP 250 gives 2,
                    // so HP 100 takes 98 damage. MP is cut to 1% of max the same way, and if it is
                    // already below that level the difference is negative and MP rises to it.
                    int leech = targets[i].getMaxHp() * 1 / 100;
                    damage = targets[i].getHp() - leech;
                    int manaLeech = targets[i].getMp() - targets[i].getMaxMp() * 1 / 100;
                    targets[i].addMp(-manaLeech);
                }
                if (damage <= 0) damage = 1;
                if (targets[i].isAsleep()) {
                    targets[i].setHeal(damage);
                    targets[i].addHp(damage);
                } else {
                    targets[i].setDamage(-damage);
                    targets[i].setLastDamage(-damage);
                    targets[i].addHp(-damage);
                    targets[i].setState(3);
                }
                applyOptionalEffect(targets[i], skill);
                break;
            }
            case 3: {
                if (targets[i].getState() == 7) targets[i].setState(0);
                int damage = targets[i].getMaxHp() * skill.getPower() / 100;
                int mp = targets[i].getMaxMp() * skill.getPower() / 100;
                targets[i].addHp(damage);
                targets[i].addMp(mp);
                break;
            }
            case 4: {
                applyOptionalEffect(targets[i], skill);
                break;
            }
            case 5: {
                targets[i].clearEffects();
                if (targets[i].getState() == 7) break;
                targets[i].addHp(targets[i].getMaxHp());
                break;
            }
            }
        }
    }

    /**
     * Records the kind as the last effect and then changes the stat for that kind. Kinds without a
     * case, such as 8, 15 and 16, only record the last effect.
     */
    private void applySkillEffect(Role target, LevelScene skill) {
        int type = skill.getStatusKind();
        int power = skill.getPower();
        target.setLastEffect(type);
        switch (type) {
        case 9:
            target.setStun();
            break;
        case 3:
            // The damage branches store last damage as the negated hit, so after an 80-point hit
            // this passes -80.
            target.setPoison(target.getLastDamage());
            break;
        case 2:
            target.setBleed(target.getLastDamage());
            break;
        case 12:
            target.setSealed(false);
            break;
        case 13:
            // Kind 13 cuts speed, defense and attack by 20% each, so speed 45 loses 9.
            target.reduceSpeed(target.getSpeed() * 20 / 100);
            // Defense changes here and in cases 6 and 7 are computed from max HP, not from a
            // defense value.
            target.setDefDown(target.getMaxHp() * 20 / 100);
            target.setAtkDown(target.getAtkValue() * 20 / 100);
            break;
        case 14:
            target.setFrozen(true);
            break;
        case 4:
            target.setAtkUp(target.getAtkValue() * power / 100);
            break;
        case 5:
            target.setAtkDown(target.getAtkValue() * power / 100);
            break;
        case 6:
            target.setDefUp(target.getMaxHp() * power / 100);
            break;
        case 7:
            target.setDefDown(target.getMaxHp() * power / 100);
            break;
        case 10:
            target.boostSpeed(target.getSpeed() * power / 100);
            break;
        case 11:
            target.reduceSpeed(target.getSpeed() * power / 100);
            break;
        case 17:
            target.setSleep(true);
            break;
        }
    }

    /**
     * Last effect is set to 0 first, so it reads 0 when the roll fails or the kind is 0 or 1. Kind
     * 1 is handled only by the temporary defDown in the damage branches and is never added as an
     * effect.
     */
    private void applyOptionalEffect(Role target, LevelScene skill) {
        target.setLastEffect(0);
        if (skill.getStatusKind() != 1 && skill.getStatusKind() != 0) {
            if (GameUtils.nextBounded(100) < skill.getChance()) {
                target.addEffect(skill.getStatusKind(), skill.getDuration(), skill.getPower());
                applySkillEffect(target, skill);
            }
        }
    }

    /**
     * When no enemy remains, the bleed and poison bases are zeroed first. Then each effect with at
     * least one turn left applies its tick and is counted down, and an effect at zero turns is
     * undone and removed.
     */
    public void tickStatus(Role target) {
        boolean anyEnemy = false;
        // A null slot or an enemy with HP at or below 0 counts as absent.
        for (int i = 0; i < state.enemies.length; i++) {
            if (state.enemies[i] != null && state.enemies[i].getHp() > 0) {
                anyEnemy = true;
            }
        }
        if (!anyEnemy) {
            target.setBleed(0);
            target.setPoison(0);
        }
        int damage;
        for (int i = 0; i < target.getEffectCount(); i++) {
            if (target.getEffectTurns(i) >= 1) {
                switch (target.getEffectType(i)) {
                case 3:
                    // Poison damage grows as turns run down: poison damage 120 with 3 turns left
                    // deals 120 / 4 = 30, and with 1 turn left deals 60.
                    damage = target.getPoisonDamage() / (1 + target.getEffectTurns(i));
                    target.setDamage(damage);
                    target.addHp(damage);
                    break;
                case 2:
                    // Bleed divides by two plus the turns left: a bleed base of 120 with 2 turns
                    // left gives 120 / 4 = 30.
                    damage = target.getBleedDamage() / (2 + target.getEffectTurns(i));
                    target.setDamage(damage);
                    target.addHp(damage);
                    break;
                }
                // Checked after every effect, not only damaging ones; a side-2 role at 0 HP or
                // below gets state 8.
                if (target.getSide() == 2 && target.getHp() <= 0) {
                    ((Fighter) target).setState(8);
                }
                // The count drops after the tick, so an effect with 3 turns ticks at 3, 2 and 1
                // and is removed on the fourth call.
                target.addEffectTurns(i, -1);
            } else {
                // Expired effect is removed, so the same index is checked again
                resetEffect(target, i);
                i--;
            }
        }
    }

    /**
     * Handles only kind 9, removing it when 1 or fewer turns remain. Kind 9 entries are also
     * counted down by tickStatus, so when both run, an entry loses two turns per round.
     */
    public void resolveFinished(Role target) {
        for (int i = 0; i < target.getEffectCount(); i++) {
            if (target.getEffectType(i) == 9) {
                if (target.getEffectTurns(i) > 1) {
                    target.addEffectTurns(i, -1);
                } else {
                    resetEffect(target, i);
                    // The removal shifts the next effect into this index, so it is checked again.
                    i--;
                }
            }
        }
    }

    /**
     * Reverses the stat that applySkillEffect set for the entry's kind, then removes it. Kind 12
     * is reset to sealed true, the opposite of the false set on apply.
     */
    private void resetEffect(Role target, int idx) {
        switch (target.getEffectType(idx)) {
        case 17:
            target.setSleep(false);
            break;
        case 11:
            target.reduceSpeed(0);
            break;
        case 10:
            target.boostSpeed(0);
            break;
        case 13:
            target.reduceSpeed(0);
            target.setDefDown(0);
            target.setAtkDown(0);
            break;
        case 14:
            target.setFrozen(false);
            break;
        case 9:
            target.clearStun();
            break;
        case 12:
            target.setSealed(true);
            break;
        case 3:
            target.setPoison(0);
            break;
        case 2:
            target.setBleed(0);
            break;
        case 4:
            target.setAtkUp(0);
            break;
        case 5:
            target.setAtkDown(0);
            break;
        case 6:
            target.setDefUp(0);
            break;
        case 7:
            target.setDefDown(0);
            break;
        }
        // Removal must come after the kind is read at this index; callers step their index back
        // because later entries shift down.
        target.removeEffect(idx);
    }

    /**
     * The source's pending entry supplies the buff: cost selects the kind, width is a percentage
     * and height a flat amount. For example, cost 0 with max HP 200, width 10 and height 30 heals
     * 50. Cost 1 and unlisted costs do nothing.
     */
    public void applyBuff(FightScreen source, FightScreen target) {
        PhysicsEntry skill = source.getPendingAction();
        switch (skill.getCost()) {
        case 0:
            if (target.getState() != 7) {
                int damage = target.getMaxHp() * skill.getWidth() / 100 + skill.getHeight();
                target.setHeal(damage);
                target.addHp(damage);
            }
            break;
        case 2:
            if (target.getState() != 7) {
                int mp = target.getMaxMp() * skill.getWidth() / 100 + skill.getHeight();
                target.setHeal(mp);
                target.addMp(mp);
            }
            break;
        case 3: {
            // Cost 3 clears state 7 and uses width as the HP percentage and height as the MP
            // percentage, with no flat bonus.
            if (target.getState() == 7) target.setState(0);
            int damage = target.getMaxHp() * skill.getWidth() / 100;
            int mp = target.getMaxMp() * skill.getHeight() / 100;
            target.addHp(damage);
            target.addMp(mp);
            break;
        }
        case 4:
            if (target.getState() != 7) {
                int damage = target.getMaxHp() * skill.getWidth() / 100 + skill.getHeight();
                // Cost 4 applies the same width% plus height formula to both HP and MP, but only
                // the HP amount is shown as heal.
                int mp = target.getMaxMp() * skill.getWidth() / 100 + skill.getHeight();
                target.setHeal(damage);
                target.addHp(damage);
                target.addMp(mp);
            }
            break;
        case 5:
            // The cure codes follow the effect kinds: 2 is bleed and 3 is poison.
            target.cureStatus(2);
            break;
        case 6:
            target.cureStatus(3);
            break;
        case 7:
            // Curing kind 9 alone is followed by clearStun so the stun flag set on apply is also
            // dropped.
            target.cureStatus(9);
            target.clearStun();
            break;
        case 8:
            target.clearEffects();
            break;
        }
    }

    /**
     * Only cost 9 has an effect: the cost 0 heal formula applied to every non-null target not in
     * state 7.
     */
    public void applyBuffToAll(FightScreen source, FightScreen[] targets) {
        PhysicsEntry skill = source.getPendingAction();
        int mode = skill.getCost();
        for (int i = 0; i < targets.length; i++) {
            if (targets[i] == null) continue;
            switch (mode) {
            case 9:
                if (targets[i].getState() != 7) {
                    int damage = targets[i].getMaxHp() * skill.getWidth() / 100 + skill.getHeight();
                    targets[i].setHeal(damage);
                    targets[i].addHp(damage);
                }
                break;
            }
        }
    }

    /**
     * Returns null for kinds with no label, including 1, 8, 14, 15, 16 and 17, so callers get no
     * text for sleep or freeze.
     */
    public String getStatusName(int status) {
        String name = null;
        switch (status) {
        case 2:
            name = "失血";
            break;
        case 3:
            name = "中毒";
            break;
        case 4:
            name = "攻击上升";
            break;
        case 5:
            name = "攻击下降";
            break;
        case 6:
            name = "防御上升";
            break;
        case 7:
            name = "防御下降";
            break;
        case 9:
            name = "中了定身";
            break;
        case 10:
            name = "速度上升";
            break;
        case 11:
            name = "速度下降";
            break;
        case 12:
            name = "禁魔";
            break;
        case 13:
            name = "全状态下降";
            break;
        }
        return name;
    }
}
