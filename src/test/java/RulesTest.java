/*
 * Checks, on the same shared game, the numbers that the gameplay tests lean on, mostly by calling
 * GameCanvas methods directly, either on the test thread or through Play.run. Each test makes a
 * fresh role with GameplayTest.newGame and reads results from the player Actor and GameCanvas
 * statics. The equipment and attribute tests still go through the menus, so they depend on the
 * same key paths as GameplayTest.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The rules that play rests on: scripts, experience, items, equipment, skills and collisions.
public class RulesTest
{
    static GameCanvas game=Play.start();

    @Test
    public void scriptVariablesAndConditions()
    {
        GameplayTest.newGame("gina");
        Play.run(() ->
        {
            // Command 7 declares gate as 3 and command 8 sets it to 0. Reading it as GATE still
            // finds it, so names match regardless of case.
            game.executeScriptLine("7gate,3");
            game.executeScriptLine("8gate,0");
        });
        assertEquals(0,game.getVarValue("GATE"));
        // With gate at 0, the conditions < 1 and = 0 hold, while > 0, ! 0 (not equal) and the bare
        // name all fail.
        assertTrue(game.evaluateCondition("gate<1"));
        assertTrue(game.evaluateCondition("gate=0"));
        assertFalse(game.evaluateCondition("gate>0"));
        assertFalse(game.evaluateCondition("gate!0"));
        assertFalse(game.evaluateCondition("gate"));
        // A set line ending in a colon returns true but leaves gate at 0.
        assertTrue(game.executeScriptLine("8gate,5:"));
        assertEquals(0,game.getVarValue("gate"));
    }

    @Test
    public void experienceThresholdsAndLevelUpGains()
    {
        Actor player=GameplayTest.newGame("hana");
        // Level 1 needs 400 exp. Each levelUp raises max hp by 3% and refills hp, e.g. 100 becomes
        // 103.
        assertEquals(400,game.calcExpRequired());
        int maxHp=player.maxHp;
        Play.run(() -> game.levelUp());
        assertEquals(2,player.level);
        assertEquals(maxHp*103/100,player.hp);
        // Level 2 needs 1000 exp and level 3 needs 1000*200/105, which is 1904 in integer
        // division.
        assertEquals(1000,game.calcExpRequired());
        Play.run(() -> game.levelUp());
        assertEquals(1000*200/105,game.calcExpRequired());
        // Each level-up gives 5 attribute points and 1 skill point.
        assertEquals(10,player.statPoints);
        assertEquals(2,player.skillPoints);
    }

    @Test
    public void itemStatsGrowWithQuality()
    {
        GameplayTest.newGame("iris");
        // Stat 6 of item 21 for qualities 0 to 4; the steps are uneven: +2, +5, +1, +12.
        int[] attack={40,42,47,48,60};
        for(int quality=0;quality<5;quality++)
        {
            assertEquals(attack[quality],GameCanvas.getItemStat(21,6,quality));
        }
    }

    @Test
    public void equippingOverAnItemTradesBonusesOfTheirOwnQualities()
    {
        Actor player=GameplayTest.newGame("jade");
        player.level=5;
        int attack=player.attack;
        GameCanvas.bagItems[0]=16;
        // Item 16 with quality flag 3 gives +6 attack, one more than the +5 it gives at quality 0
        // in GameplayTest.
        GameCanvas.bagItemFlags[0]=3;
        GameCanvas.bagItems[1]=18;
        Play.press(Play.RSOFT,Play.RIGHT,Play.FIRE,Play.FIRE,Play.FIRE);
        assertEquals(attack+6,player.attack);
        // Equipping item 18 over it swaps the bonuses to +18 attack, and item 16 returns to the
        // bag with its flag 3 kept.
        Play.press(Play.RIGHT,Play.FIRE,Play.FIRE);
        assertEquals(attack+18,player.attack);
        assertEquals(16,GameCanvas.bagItems[1]);
        assertEquals(3,GameCanvas.bagItemFlags[1]);
        // Unequipping item 18 through the equipped list returns attack to its base value.
        Play.press(Play.LEFT,Play.LEFT,Play.DOWN,Play.DOWN,Play.DOWN,Play.FIRE,Play.DOWN,Play.FIRE);
        assertEquals(-1,GameCanvas.equippedItems[3]);
        assertEquals(attack,player.attack);
    }

    @Test
    public void vitalityAndAgilityPointsRaiseTheirStats()
    {
        Actor player=GameplayTest.newGame("kate");
        player.statPoints=2;
        player.hitRate=100;
        int maxHp=player.maxHp;
        // The third attribute, reached with two DOWN presses, raises max hp by 4% (e.g. 100 to
        // 104); the second, reached with UP, spends the last point but leaves hitRate at 100.
        Play.press(Play.RSOFT,Play.FIRE,Play.LSOFT,Play.DOWN,Play.DOWN,Play.FIRE);
        assertEquals(maxHp*104/100,player.maxHp);
        Play.press(Play.UP,Play.FIRE);
        assertEquals(100,player.hitRate);
        assertEquals(0,player.statPoints);
    }

    @Test
    public void skillsSpendManaHealDamageAndKeepTheirLimits()
    {
        Actor player=GameplayTest.newGame("lena");
        player.hp=50;
        // Key '1' heals 30 hp (50 to 80) and leaves about 50 mana once the action ends.
        Play.press('1');
        assertEquals(80,player.hp);
        Play.waitFor(() -> player.actionState==0);
        assertEquals(50,player.mana,2);
        // Key '4' in town, and key '8' on the field with skill 7 at level 1, both leave
        // actionState 0, so neither skill starts.
        Play.press('4');
        assertEquals(0,player.actionState);
        Play.toField();
        GameCanvas.skillLevels[7]=1;
        Play.press('8');
        assertEquals(0,player.actionState);
        GameCanvas.skillLevels[3]=1;
        Actor enemy=GameplayTest.enemyAtRight(1);
        enemy.hp=100;
        // With skill 3 at level 1 and hitRate 0, key '4' still takes the enemy from 100 to 75 hp
        // for about 12 mana.
        player.hitRate=0;
        int mana=player.mana;
        Play.press('4');
        Play.waitFor(() -> enemy.hp<100);
        assertEquals(75,enemy.hp);
        assertEquals(mana-12,player.mana,2);
    }

    @Test
    public void theShieldCutsDamageToAFifth()
    {
        Actor player=GameplayTest.newGame("mona");
        Play.toField();
        Actor enemy=GameplayTest.enemyAtRight(1);
        // Four pixels closer and turned toward the player, the enemy is in reach while skillIndex
        // 1, the shield, is chosen.
        enemy.worldX-=4;
        enemy.setDirection(2);
        player.skillIndex=1;
        int hp=player.hp;
        Play.waitFor(() ->
        {
            // attack is called again on every poll until one blow lowers hp.
            Play.run(() -> game.attack(enemy));
            return player.hp<hp;
        });
        // Damage is (enemy attack - defense/3)/5, e.g. attack 40 and defense 15 give (40-5)/5 = 7.
        assertEquals(hp-(enemy.attack-player.defense/3)/5,player.hp);
    }

    @Test
    public void wallsAndActorsBlockAndOnlyFloorIsWalkable()
    {
        Actor player=GameplayTest.newGame("nora");
        // Cell (1,1) has a wall to its left: holding LEFT does not move the player, and canMove
        // reports terrain as the cause.
        Play.place(1,1);
        int x=player.worldX;
        Play.hold(Play.LEFT,2);
        assertEquals(x,player.worldX);
        assertFalse(game.canMove(player));
        assertTrue(game.blockedByTerrain);
        // Tile 13 is walkable, but tile 0 and -1 are not.
        assertFalse(game.isWalkable(0));
        assertTrue(game.isWalkable(13));
        assertFalse(game.isWalkable(-1));
        Play.toField();
        // On the field, an enemy to the right blocks the player without terrain and is named as
        // actor 1; after setDirection(1) the player can move again.
        GameplayTest.enemyAtRight(1);
        assertFalse(game.canMove(player));
        assertFalse(game.blockedByTerrain);
        assertEquals(1,game.collidedActorId);
        player.setDirection(1);
        assertTrue(game.canMove(player));
    }
}
