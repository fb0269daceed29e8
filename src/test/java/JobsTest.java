import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

// One test a job of the game, played through its keys.
public class JobsTest
{
    static GameCanvas game=Play.start();

    static String[] roles()
    {
        return game.characterSelectMenu.items;
    }

    static boolean listed(String name)
    {
        for(String role : roles())
        {
            if(GameCanvas.getField(role,1," ").equals(name))
            {
                return true;
            }
        }
        return false;
    }

    // A new role entered in town, with the first visit's message over.
    static Actor newGame(String name)
    {
        Play.newRole(name);
        Play.enter(name);
        return GameCanvas.player;
    }

    @Test
    public void startShowsTheTitleWithMusic()
    {
        Play.roleList();
        Play.press(Play.RSOFT,Play.RSOFT);
        assertEquals(101,GameCanvas.state);
        assertNotNull(game.titleImage);
        assertNotNull(game.adImage);
        assertNotNull(game.music);
    }

    @Test
    public void mainMenuOpensHelpThatScrollsAndGoesBack()
    {
        Play.roleList();
        Play.press(Play.RSOFT,Play.DOWN,Play.FIRE);
        assertEquals(102,GameCanvas.state);
        Play.waitFor(() -> game.storyDialog.scrollOffset>0);
        Play.press(Play.RSOFT);
        assertEquals(104,GameCanvas.state);
    }

    @Test
    public void newRoleIsAddedOnceAndNeverEmpty()
    {
        Play.newRole("nina");
        assertTrue(listed("nina"));
        int count=roles().length;
        Play.newRole("nina");
        Play.newRole("  ");
        Play.roleList();
        assertEquals(count,roles().length);
    }

    @Test
    public void roleListIsNewestFirstAndDeleteRemovesTheSave()
    {
        newGame("olga");
        Play.newRole("pete");
        assertEquals("pete",roles()[1]);
        assertTrue(Play.hasRecord("Solga"));
        assertTrue(Play.hasRecord("SCENEolga"));
        Play.roleList();
        int index=java.util.Arrays.asList(roles()).indexOf("olga 1\u7ea7");
        for(int i=0;i<index;i++)
        {
            Play.press(Play.DOWN);
        }
        Play.press(Play.FIRE,Play.DOWN,Play.FIRE);
        assertFalse(listed("olga"));
        assertFalse(Play.hasRecord("Solga"));
        assertFalse(Play.hasRecord("SCENEolga"));
    }

    @Test
    public void enteringRolesStartsInTownOrContinuesTheSave()
    {
        Actor player=newGame("quin");
        assertEquals("/ma.pak",game.mapName);
        assertEquals("/1a.s",game.currentScript);
        Play.toField();
        Play.hold(Play.DOWN,4);
        player.gold=777;
        GameCanvas.bagItems[3]=16;
        int x=player.worldX;
        int y=player.worldY;
        Play.run(() -> game.saveGame());
        Play.enter("quin");
        player=GameCanvas.player;
        assertEquals("/fb.pak",game.mapName);
        assertEquals(x,player.worldX);
        assertEquals(y,player.worldY);
        assertEquals(777,player.gold);
        assertEquals(16,GameCanvas.bagItems[3]);
    }

    @Test
    public void walkingMovesScrollsIsBlockedAndTakesExits()
    {
        Actor player=newGame("rosa");
        int stamina=player.stamina;
        Play.hold(Play.UP,12);
        assertEquals(3,player.facing);
        assertTrue(player.stamina<stamina);
        int top=player.worldY;
        Play.hold(Play.UP,4);
        assertEquals(top,player.worldY);
        Play.hold(Play.RIGHT,4);
        assertTrue(game.mapOffsetX<0);
        assertEquals(player.screenX-game.mapOffsetX,player.worldX);
        Play.toField();
        assertEquals("/1b.s",game.currentScript);
    }

    @Test
    public void walkingIntoTheShopkeeperOpensTheShop()
    {
        newGame("sara");
        Play.place(6,4);
        Play.hold(Play.UP,10);
        Play.waitFor(() -> GameCanvas.state==24);
        assertTrue(game.inShop);
        assertTrue(game.shopItemsMenu.hasFocus());
    }

    // Puts an enemy at the player's right, close enough for a blow, and turns the player to it.
    static Actor enemyAtRight(int id)
    {
        Actor player=GameCanvas.player;
        Actor enemy=game.findActor(id);
        enemy.active=false;
        enemy.worldX=player.worldX+20;
        enemy.worldY=player.worldY+12;
        Play.hold(Play.RIGHT,2);
        return enemy;
    }

    @Test
    public void fightingKillsForExpAndLevelsUpWhileEnemiesHitBack()
    {
        Actor player=newGame("tara");
        Play.toField();
        assertFalse(GameCanvas.dialogOpen);
        Actor enemy=enemyAtRight(1);
        assertEquals(4,player.facing);
        enemy.hp=1;
        player.hitRate=100;
        player.exp=399;
        Play.press(Play.FIRE);
        Play.waitFor(() -> game.findActor(1)==null);
        assertEquals(441,player.exp);
        assertEquals(1,GameCanvas.effects.size());
        Play.waitFor(() -> GameCanvas.state==14);
        assertEquals(2,player.level);
        assertEquals(5,player.statPoints);
        assertEquals(1,player.skillPoints);
        Play.waitPlayable();
        Actor biter=enemyAtRight(2);
        biter.active=true;
        biter.setDirection(2);
        int hp=player.hp;
        Play.waitFor(() -> player.hp<hp);
    }

    @Test
    public void potionsAreDrunkFromTheBagWithStarAndPound()
    {
        Actor player=newGame("ulla");
        GameCanvas.bagItems[4]=0;
        GameCanvas.bagItems[7]=2;
        Play.run(() -> game.updateQuickSlots());
        player.hp=10;
        player.mana=0;
        Play.press(Play.STAR);
        assertEquals(60,player.hp);
        assertEquals(-1,GameCanvas.bagItems[4]);
        Play.press(Play.POUND);
        assertEquals(40,player.mana);
        assertEquals(-1,GameCanvas.bagItems[7]);
        assertEquals(-1,game.leftQuickSlot);
    }

    @Test
    public void characterTabSpendsAttributePoints()
    {
        Actor player=newGame("vera");
        player.statPoints=1;
        Play.press(Play.RSOFT,Play.FIRE);
        assertEquals(17,GameCanvas.state);
        Play.press(Play.LSOFT,Play.FIRE);
        assertEquals(6,player.strength);
        assertEquals(0,player.statPoints);
        assertEquals(GameCanvas.statNames[0]+" - 6",game.statAllocMenu.items[0]);
        Play.press(Play.RSOFT,Play.RSOFT);
        assertEquals(11,GameCanvas.state);
    }

    @Test
    public void bagTabEquipsChecksLevelUnequipsAndGoesHome()
    {
        Actor player=newGame("wera");
        int attack=player.attack;
        GameCanvas.bagItems[0]=16;
        GameCanvas.bagItems[1]=17;
        GameCanvas.bagItems[2]=5;
        Play.press(Play.RSOFT,Play.RIGHT,Play.FIRE);
        assertEquals(24,GameCanvas.state);
        Play.press(Play.FIRE,Play.FIRE);
        assertEquals(16,GameCanvas.equippedItems[3]);
        assertEquals(attack+5,player.attack);
        Play.press(Play.RIGHT,Play.FIRE,Play.FIRE);
        assertEquals(14,GameCanvas.state);
        assertEquals(17,GameCanvas.bagItems[1]);
        Play.waitFor(() -> GameCanvas.state==24);
        Play.press(Play.LEFT,Play.LEFT);
        assertTrue(game.equippedMenu.hasFocus());
        Play.press(Play.DOWN,Play.DOWN,Play.DOWN,Play.FIRE,Play.FIRE);
        assertEquals(-1,GameCanvas.equippedItems[3]);
        assertEquals(attack,player.attack);
        assertEquals(16,GameCanvas.bagItems[0]);
        Play.press(Play.RSOFT);
        Play.toField();
        Play.press(Play.RSOFT,Play.RIGHT,Play.FIRE,Play.RIGHT,Play.RIGHT,Play.FIRE,Play.FIRE);
        Play.waitFor(() -> "/ma.pak".equals(game.mapName));
        Play.waitPlayable();
        assertEquals(-1,GameCanvas.bagItems[2]);
    }

    @Test
    public void skillTabUpgradesWithASkillPoint()
    {
        Actor player=newGame("xena");
        player.skillPoints=1;
        Play.press(Play.RSOFT,Play.RIGHT,Play.RIGHT,Play.FIRE);
        assertEquals(28,GameCanvas.state);
        Play.press(Play.FIRE);
        assertEquals(GameCanvas.upgradeTexts[0],game.skillDetailMenu.items[0]);
        Play.press(Play.FIRE);
        assertEquals(2,GameCanvas.skillLevels[0]);
        assertEquals(0,player.skillPoints);
        Play.press(Play.RSOFT,Play.RSOFT);
        assertEquals(11,GameCanvas.state);
    }
}
