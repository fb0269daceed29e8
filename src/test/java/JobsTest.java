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
}
