/*
 * Plays the game as a user would, one JUnit test per feature, through the Play helpers that press
 * keys on the single headless GameCanvas it shares with RulesTest. Each test first reaches the
 * role list and makes or enters a role under its own name, so the tests do not depend on running
 * in any order. Results are read from GameCanvas's static state number and fields. Some tests
 * write those fields directly, such as bag slots, gold or hit rate, to set up a case quickly.
 * Everything that touches the game runs on the emulator's event thread through Play.run, press or
 * hold.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

// One test for each thing the game lets a player do, played through its keys.
public class GameplayTest
{
    /**
     * Play.start launches the MIDlet only once, so this is the same instance RulesTest gets.
     */
    static GameCanvas game=Play.start();

    static String[] roles()
    {
        // Entry 0 opens the new-role form and the roles follow it, with the newest at index 1.
        return game.characterSelectMenu.items;
    }

    static boolean listed(String name)
    {
        for(String role : roles())
        {
            // Matches on the field getField returns for index 1 with a space separator, which is
            // the name, so a level shown after the name does not matter.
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
        // From the role list (38), one right soft key backs out to the start menu (104) and a
        // second one backs out to the title (101).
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
        // Back on the start menu, the second entry opens help (102).
        Play.press(Play.RSOFT,Play.DOWN,Play.FIRE);
        assertEquals(102,GameCanvas.state);
        // The scroll offset grows while no key is pressed, so the story dialog scrolls by itself.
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
        // A repeated name and a blank one must both be refused; roleList rebuilds the list from
        // the saves before the count is compared.
        Play.newRole("nina");
        Play.newRole("  ");
        Play.roleList();
        assertEquals(count,roles().length);
    }

    @Test
    public void roleListIsNewestFirstAndDeleteRemovesTheSave()
    {
        // Entering olga creates its save stores, named S and SCENE followed by the role name.
        newGame("olga");
        Play.newRole("pete");
        // pete was made last, so it is the first entry after entry 0.
        assertEquals("pete",roles()[1]);
        assertTrue(Play.hasRecord("Solga"));
        assertTrue(Play.hasRecord("SCENEolga"));
        Play.roleList();
        // An entered role is listed with its level after the name, so olga is found by its full
        // entry text.
        int index=Arrays.asList(roles()).indexOf("olga 1\u7ea7");
        for(int i=0;i<index;i++)
        {
            Play.press(Play.DOWN);
        }
        // FIRE opens the role's action menu, and DOWN then FIRE picks its second action, which
        // deletes the role together with both stores.
        Play.press(Play.FIRE,Play.DOWN,Play.FIRE);
        assertFalse(listed("olga"));
        assertFalse(Play.hasRecord("Solga"));
        assertFalse(Play.hasRecord("SCENEolga"));
    }

    @Test
    public void enteringRolesStartsInTownOrContinuesTheSave()
    {
        Actor player=newGame("quin");
        // A new role starts on the town map with script /1a.s.
        assertEquals("/ma.pak",game.mapName);
        assertEquals("/1a.s",game.currentScript);
        Play.toField();
        Play.hold(Play.DOWN,4);
        // Gold and bag slot 3 are changed just before saving so that the reload can be told apart
        // from a fresh role.
        player.gold=777;
        GameCanvas.bagItems[3]=16;
        int x=player.worldX;
        int y=player.worldY;
        // Saving runs on the event thread, where key events and paints are also handled, so the
        // saved position is the one read just above.
        Play.run(() -> game.saveGame());
        Play.enter("quin");
        player=GameCanvas.player;
        // A saved role resumes on the field map where it was saved, not in town.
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
        // Twelve frames of UP turn the player to facing 3 and cost stamina.
        Play.hold(Play.UP,12);
        assertEquals(3,player.facing);
        assertTrue(player.stamina<stamina);
        int top=player.worldY;
        // The player is now at the top limit, so four more frames of UP do not move it.
        Play.hold(Play.UP,4);
        assertEquals(top,player.worldY);
        Play.hold(Play.RIGHT,4);
        // Moving right scrolls the map: the offset goes negative and world x is screen x minus the
        // offset, e.g. screen x 100 at offset -16 is world x 116.
        assertTrue(game.mapOffsetX<0);
        assertEquals(player.screenX-game.mapOffsetX,player.worldX);
        Play.toField();
        // The field map runs its own script, /1b.s.
        assertEquals("/1b.s",game.currentScript);
    }

    @Test
    public void walkingIntoTheShopkeeperOpensTheShop()
    {
        newGame("sara");
        // The shopkeeper stands above cell (6,4); walking up into him switches, some frames later,
        // to the shop (24) with its item list focused.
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
        // While inactive, the enemy does not act on its own, so it stays where it is put.
        enemy.active=false;
        enemy.worldX=player.worldX+20;
        enemy.worldY=player.worldY+12;
        // Offsets are world pixels; two frames of RIGHT only turn the player, because the enemy
        // blocks the way.
        Play.hold(Play.RIGHT,2);
        return enemy;
    }

    @Test
    public void fightingKillsForExpAndLevelsUpWhileEnemiesHitBack()
    {
        // The skill an earlier role chose last is not the new role's.
        newGame("tina");
        Play.press('4');
        Actor player=newGame("tara");
        Play.toField();
        assertFalse(GameCanvas.dialogOpen);
        Actor enemy=enemyAtRight(1);
        assertEquals(4,player.facing);
        // With 1 hp and hitRate 100 a single blow kills, and exp 399 is one short of the 400 that
        // level 1 needs.
        enemy.hp=1;
        player.hitRate=100;
        player.exp=399;
        Play.press(Play.FIRE);
        Play.waitFor(() -> game.findActor(1)==null);
        // 399 plus the 42 this kill gives is 441, past 400, so a level-up (state 14) follows.
        assertEquals(441,player.exp);
        assertEquals(1,GameCanvas.effects.size());
        Play.waitFor(() -> GameCanvas.state==14);
        // The level-up grants 5 attribute points and 1 skill point.
        assertEquals(2,player.level);
        assertEquals(5,player.statPoints);
        assertEquals(1,player.skillPoints);
        Play.waitPlayable();
        // A second enemy, made active and turned with setDirection(2), attacks until the player's
        // hp drops.
        Actor biter=enemyAtRight(2);
        biter.active=true;
        biter.setDirection(2);
        int hp=player.hp;
        Play.waitFor(() -> player.hp<hp);
        // From level 20 kills drop rare and epic items too; the options menu stills the field meanwhile.
        Play.press(Play.LSOFT);
        // An array so that the lambda run on the event thread can set the flag.
        boolean[] rare={false};
        Play.run(() ->
        {
            // Drops are random, so up to 400 kills are tried. Each try puts the biter back in
            // actors, because a kill removes it, resets level and exp, and empties slot 0 so that
            // a drop can be read from it.
            for(int i=0;i<400&&!rare[0];i++)
            {
                GameCanvas.actors.addElement(biter);
                player.level=20;
                player.exp=0;
                GameCanvas.bagItems[0]=-1;
                game.killEnemy(biter,2);
                for(byte item : game.rareDrops)
                {
                    rare[0]|=GameCanvas.bagItems[0]==item;
                }
                for(byte item : game.epicDrops)
                {
                    rare[0]|=GameCanvas.bagItems[0]==item;
                }
            }
            // Clears the effects that the kills queued.
            GameCanvas.effects.removeAllElements();
        });
        assertTrue(rare[0]);
    }

    @Test
    public void potionsAreDrunkFromTheBagWithStarAndPound()
    {
        Actor player=newGame("ulla");
        // Item 0 in slot 4 and item 2 in slot 7 are the potions, and updateQuickSlots assigns them
        // to the quick keys.
        GameCanvas.bagItems[4]=0;
        GameCanvas.bagItems[7]=2;
        Play.run(() -> game.updateQuickSlots());
        player.hp=10;
        player.mana=0;
        Play.press(Play.STAR);
        // hp 10 becomes 60 and mana 0 becomes 40, and each potion leaves its slot empty (-1).
        assertEquals(60,player.hp);
        assertEquals(-1,GameCanvas.bagItems[4]);
        Play.press(Play.POUND);
        assertEquals(40,player.mana);
        assertEquals(-1,GameCanvas.bagItems[7]);
        // With both potions gone, leftQuickSlot is -1 as well.
        assertEquals(-1,game.leftQuickSlot);
    }

    @Test
    public void characterTabSpendsAttributePoints()
    {
        Actor player=newGame("vera");
        player.statPoints=1;
        // RSOFT opens the tabs, and FIRE on the first tab opens the character tab (17).
        Play.press(Play.RSOFT,Play.FIRE);
        assertEquals(17,GameCanvas.state);
        // LSOFT then FIRE spends the one point on the first attribute, strength, taking it from 5
        // to 6 and relabelling its menu line.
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
        // The second tab is the bag (24), holding item 16 in slot 0, item 17 in slot 1 and item 5
        // in slot 2.
        Play.press(Play.RSOFT,Play.RIGHT,Play.FIRE);
        assertEquals(24,GameCanvas.state);
        // FIRE twice equips item 16 into equipped slot 3, adding 5 attack.
        Play.press(Play.FIRE,Play.FIRE);
        assertEquals(16,GameCanvas.equippedItems[3]);
        assertEquals(attack+5,player.attack);
        // Choosing item 17 shows a notice (14) instead, and the item stays in the bag.
        Play.press(Play.RIGHT,Play.FIRE,Play.FIRE);
        assertEquals(14,GameCanvas.state);
        assertEquals(17,GameCanvas.bagItems[1]);
        Play.waitFor(() -> GameCanvas.state==24);
        // Two LEFT presses move focus to the equipped list; three DOWN presses reach slot 3, and
        // FIRE twice takes the item off and puts it back in bag slot 0.
        Play.press(Play.LEFT,Play.LEFT);
        assertTrue(game.equippedMenu.hasFocus());
        Play.press(Play.DOWN,Play.DOWN,Play.DOWN,Play.FIRE,Play.FIRE);
        assertEquals(-1,GameCanvas.equippedItems[3]);
        assertEquals(attack,player.attack);
        assertEquals(16,GameCanvas.bagItems[0]);
        Play.press(Play.RSOFT);
        Play.toField();
        // On the field, using bag slot 2's item 5 takes the player back to the town map and uses
        // the item up.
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
        // The third tab is skills (28). FIRE shows the first skill's details, headed by its
        // upgrade text, and FIRE again spends the point to raise the skill from 1 to 2.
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

    static Form shownForm()
    {
        // The form becomes current asynchronously, so the helper waits for it and then runs an
        // empty action so that pending event-thread work finishes before the form is read.
        Play.waitFor(() -> MidletHost.display.getCurrent() instanceof Form);
        Play.run(() -> {});
        return (Form)MidletHost.display.getCurrent();
    }

    static String line(Form form,int index)
    {
        return ((StringItem)form.get(index)).getText().trim();
    }

    @Test
    public void forumTabShowsTheNewestPostsOrThatItCannotBeReached() throws Exception
    {
        newGame("yoko");
        // The fifth tab opens the forum form, titled tabNames[4].
        Play.press(Play.RSOFT,Play.RIGHT,Play.RIGHT,Play.RIGHT,Play.RIGHT,Play.FIRE);
        Form form=shownForm();
        assertEquals(GameCanvas.tabNames[4],form.getTitle());
        // No server is listening yet, so the first line changes to the text the game shows when it
        // cannot connect.
        Play.waitFor(() -> line(form,0).equals("\u65e0\u6cd5\u8fde\u63a5\u8bba\u575b\u670d\u52a1\u5668"));
        // The form's command hands back to the canvas in state 16.
        Play.run(() -> game.forum.commandAction(null,form));
        Play.waitFor(() -> MidletHost.display.getCurrent()==game);
        assertEquals(16,GameCanvas.state);
        // Seven posts, with p7 last and so newest, are served on port 8765.
        File posts=File.createTempFile("posts",".txt");
        Files.write(posts.toPath(),Arrays.asList("p1","p2","p3","p4","p5","p6","p7"));
        ForumServer.main(new String[]{"8765",posts.getPath()});
        // FIRE asks again. Five lines come back, newest first, from p7 down to p3, so p1 and p2
        // are left out.
        Play.press(Play.FIRE);
        Form newest=shownForm();
        Play.waitFor(() -> newest.size()==5);
        assertEquals("p7",line(newest,0));
        assertEquals("p3",line(newest,4));
    }

    @Test
    public void shopBuysWithGoldSellsForHalfAndOffersSmsWhenShort()
    {
        Actor player=newGame("zack");
        // Key '0' opens the shop.
        Play.press('0');
        assertTrue(game.inShop);
        // Buying the first item leaves 90 gold and puts item 0 in slot 0; selling it back earns 5,
        // half of its 10 price.
        Play.press(Play.FIRE,Play.FIRE);
        assertEquals(90,player.gold);
        assertEquals(0,GameCanvas.bagItems[0]);
        Play.press(Play.RIGHT,Play.RIGHT,Play.RIGHT,Play.LEFT);
        assertTrue(game.bagMenu.hasFocus());
        Play.press(Play.FIRE,Play.FIRE);
        assertEquals(95,player.gold);
        assertEquals(-1,GameCanvas.bagItems[0]);
        // With no gold, buying again opens the payment prompt (26). STAR fails while
        // Connection.paid is false, so nothing is bought, and POUND returns to the shop list.
        player.gold=0;
        Play.press(Play.LEFT,Play.FIRE,Play.FIRE);
        assertEquals(26,GameCanvas.state);
        Play.press(Play.STAR);
        assertEquals(26,GameCanvas.state);
        assertEquals(-1,GameCanvas.bagItems[0]);
        Play.press(Play.POUND);
        assertEquals(24,GameCanvas.state);
        assertTrue(game.shopItemsMenu.hasFocus());
    }

    static int count(int item)
    {
        // Counts how many bag slots hold the given item.
        int n=0;
        for(byte b : GameCanvas.bagItems)
        {
            n+=b==item?1:0;
        }
        return n;
    }

    @Test
    public void smsShopGivesItsOffersOnlyWhenPaid()
    {
        newGame("abby");
        // Key '9' opens the SMS shop (25) with three offers; unpaid, the first offer gives
        // nothing.
        Play.press('9');
        assertEquals(25,GameCanvas.state);
        assertEquals(3,game.smsShopMenu.items.length);
        Play.press(Play.FIRE);
        assertEquals(0,count(1));
        // Setting the paid flag makes the next send succeed; finally clears it again so later
        // tests still see sends fail.
        org.microemu.cldc.sms.Connection.paid=true;
        try
        {
            Play.press(Play.FIRE);
        }
        finally
        {
            org.microemu.cldc.sms.Connection.paid=false;
        }
        // Once paid, the first offer puts three of item 1 in the bag.
        assertEquals(3,count(1));
    }

    @Test
    public void deathOffersReviveOrTownWithAThirdOfTheGoldLost()
    {
        Actor player=newGame("bert");
        Play.toField();
        // With 90 gold and 1 hp, the active enemy's next blow kills the player.
        player.gold=90;
        player.hp=1;
        Actor biter=enemyAtRight(1);
        biter.active=true;
        biter.setDirection(2);
        Play.waitFor(() -> GameCanvas.state==26);
        // Death brings the payment prompt with paymentState 2. STAR fails while unpaid, and POUND
        // sends the player to town.
        assertEquals(2,game.paymentState);
        Play.press(Play.STAR);
        assertEquals(26,GameCanvas.state);
        Play.press(Play.POUND);
        Play.waitFor(() -> "/ma.pak".equals(game.mapName));
        Play.waitPlayable();
        // A third of 90 is lost (90 - 30 = 60), and the player comes back alive.
        assertEquals(60,player.gold);
        assertTrue(player.hp>0);
    }

    // MicroEmulator also hides the canvas that a form hands back to: leave the pause it shows.
    static void backToGame()
    {
        Play.waitFor(() -> MidletHost.display.getCurrent()==game);
        // Two empty actions let the notifications queued by the display switch run first.
        Play.run(() -> {});
        Play.run(() -> {});
        // In state 52, RSOFT goes to the options (18), and another RSOFT goes back to play (11).
        if(GameCanvas.state==52)
        {
            Play.press(Play.RSOFT);
        }
        if(GameCanvas.state==18)
        {
            Play.press(Play.RSOFT);
        }
    }

    @Test
    public void paidLevelAsksToPayAndOnlyAPaymentLetsThePlayerIn() throws Exception
    {
        newGame("cara");
        Play.toField();
        // Stepping right from field cell (13,13) brings up a form asking the player to pay.
        Play.place(13,13);
        Play.run(() -> game.keyPressed(Play.RIGHT));
        Form form=shownForm();
        Play.run(() -> game.keyReleased(Play.RIGHT));
        Play.waitPlayable();
        // Confirming while unpaid puts the player back at the title (101).
        Play.run(() -> game.commandAction(game.confirmCommand,form));
        backToGame();
        assertEquals(101,GameCanvas.state);
        // Entering the role again shows the payment form at once.
        Play.enter("cara");
        Form again=shownForm();
        org.microemu.cldc.sms.Connection.paid=true;
        try
        {
            Play.run(() -> game.commandAction(game.confirmCommand,again));
        }
        finally
        {
            org.microemu.cldc.sms.Connection.paid=false;
        }
        backToGame();
        assertEquals(11,GameCanvas.state);
        // After paying, the test expects byte 10 of record 1 in store YL to be 1.
        RecordStore paid=RecordStore.openRecordStore("YL",false);
        assertEquals(1,paid.getRecord(1)[10]);
        paid.closeRecordStore();
    }

    static byte soundSetting() throws Exception
    {
        // Reads the sound setting straight from RMS: byte 0 of record 1 in store ST.
        RecordStore store=RecordStore.openRecordStore("ST",false);
        byte sound=store.getRecord(1)[0];
        store.closeRecordStore();
        return sound;
    }

    @Test
    public void optionsSwitchTheSoundKeptInRmsAndSaveAndQuit() throws Exception
    {
        Actor player=newGame("dora");
        Play.press(Play.LSOFT);
        assertEquals(18,GameCanvas.state);
        // LSOFT opens the options (18), where the second entry switches sound to 0 both in memory
        // and in RMS; FIRE again sets it back to 1.
        Play.press(Play.DOWN,Play.FIRE);
        assertEquals(0,GameCanvas.settings[0]);
        assertEquals(0,soundSetting());
        // While the setting is 0, the entry's label is its name followed by onOffTexts[1].
        assertEquals(GameCanvas.pauseMenuItems[1]+GameCanvas.onOffTexts[1],game.optionsMenu.items[1]);
        Play.press(Play.FIRE);
        assertEquals(1,soundSetting());
        player.gold=321;
        // The fourth entry saves and quits to the title; re-entering shows that the 321 gold was
        // kept.
        Play.press(Play.DOWN,Play.DOWN,Play.FIRE);
        assertEquals(101,GameCanvas.state);
        Play.enter("dora");
        assertEquals(321,GameCanvas.player.gold);
    }

    @Test
    public void hidingTheGamePausesItUntilRightSoft()
    {
        newGame("emma");
        // hideNotify pauses the game (52), and arrow keys then change nothing.
        Play.run(() -> game.hideNotify());
        assertEquals(52,GameCanvas.state);
        Play.hold(Play.UP,3);
        assertEquals(52,GameCanvas.state);
        Play.press(Play.RSOFT);
        assertEquals(18,GameCanvas.state);
        Play.press(Play.RSOFT);
        assertEquals(11,GameCanvas.state);
    }

    @Test
    public void scriptsShowTheFirstVisitMessageOnceAndRecordTheScene() throws Exception
    {
        Play.newRole("fred");
        Play.roleList();
        // The role is entered with keys rather than enter, so the test can wait for the
        // first-visit message (14).
        Play.press(Play.DOWN,Play.FIRE,Play.FIRE);
        Play.waitFor(() -> GameCanvas.state==14);
        Play.waitPlayable();
        // The script set visit to 1 and wrote 1 into the role's SCENE store.
        assertEquals(1,game.getVarValue("visit"));
        RecordStore scenes=RecordStore.openRecordStore("SCENEfred",false);
        assertEquals(1,scenes.getRecord(1)[0]);
        scenes.closeRecordStore();
        Play.toField();
        // Walking left from (2,4) leads back into town. Half a second later play is still in state
        // 11, so the message is not shown again.
        Play.place(2,4);
        Play.hold(Play.LEFT,10);
        Play.waitFor(() -> "/ma.pak".equals(game.mapName));
        Play.waitPlayable();
        Play.sleep(500);
        assertEquals(11,GameCanvas.state);
    }
}
