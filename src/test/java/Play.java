/*
 * Runs one headless MicroEmulator instance of the MIDlet for both test classes. start launches it
 * once and keeps its GameCanvas, and every other helper either polls with waitFor or hands work to
 * the emulator's event thread through run. press, hold and place build on those two, and roleList
 * brings the game to the role list from any screen the tests reach, so that newRole and enter can
 * begin there.
 */
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

// Starts the MIDlet once in a headless MicroEmulator and plays it through GameCanvas's keys.
final class Play
{
    /**
     * STAR and POUND are the character codes of '*' and '#', and the negative values are the key
     * codes GameCanvas receives for arrows, FIRE and the soft keys.
     */
    static final int UP=-1, DOWN=-2, LEFT=-3, RIGHT=-4, FIRE=-5, LSOFT=-6, RSOFT=-7, STAR=42, POUND=35;
    static GameCanvas game;

    static synchronized GameCanvas start()
    {
        if(game==null)
        {
            // RMS is kept in memory, and the system class loader lets the tests see the same
            // GameCanvas statics as the MIDlet.
            Headless.main(new String[]{"--rms","memory","--appclassloader","system","MidletHost",
                    "--propertiesjad","src/main/jad/game.jad"});
            waitFor(() -> MidletHost.mainCanvas!=null&&MidletHost.mainCanvas.music!=null);
            game=MidletHost.mainCanvas;
        }
        return game;
    }

    static void waitFor(BooleanSupplier condition)
    {
        // Polls every 20 ms and fails after 15 seconds, naming the game state at which it stuck.
        long end=System.currentTimeMillis()+15000;
        while(!condition.getAsBoolean())
        {
            if(System.currentTimeMillis()>end)
            {
                throw new AssertionError("timed out, state "+GameCanvas.state);
            }
            sleep(20);
        }
    }

    static void sleep(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch(InterruptedException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    // Runs on the emulator's event thread, as key events and paints do, and waits for it.
    static void run(Runnable action)
    {
        final boolean[] done={false};
        MidletHost.display.callSerially(() ->
        {
            try
            {
                action.run();
            }
            finally
            {
                // Set in finally so that an action that throws still ends the wait.
                done[0]=true;
            }
        });
        waitFor(() -> done[0]);
    }

    static void press(int... keys)
    {
        for(int key : keys)
        {
            run(() ->
            {
                // Press and release happen in one event-thread action, and each key waits for the
                // previous one.
                game.keyPressed(key);
                game.keyReleased(key);
            });
        }
    }

    // Holds an arrow for a number of game frames.
    static void hold(int key,int frames)
    {
        run(() -> game.keyPressed(key));
        // Lasts frames times GameCanvas.frameDelay milliseconds, e.g. 4 frames at a 50 ms delay is
        // 200 ms.
        sleep(frames*GameCanvas.frameDelay);
        run(() -> game.keyReleased(key));
    }

    // Puts the player on a cell, as script command 0 does.
    static void place(int x,int y)
    {
        // The line is 0 followed by x,y, so place(9,4) runs 09,4; the helper then waits for script
        // mode 5, which waitPlayable also requires.
        run(() -> game.executeScriptLine("0"+x+","+y));
        waitFor(() -> GameCanvas.scriptMode==5);
    }

    static void waitPlayable()
    {
        waitFor(() -> GameCanvas.state==11&&GameCanvas.scriptMode==5&&!GameCanvas.busy);
    }

    // Walks from town through its exit to the field.
    static void toField()
    {
        // Cell (9,4) is beside the town exit, and RIGHT is held until the map becomes /fb.pak.
        place(9,4);
        run(() -> game.keyPressed(RIGHT));
        waitFor(() -> "/fb.pak".equals(game.mapName));
        run(() -> game.keyReleased(RIGHT));
        waitPlayable();
    }

    // Back to the title (from play through the options' save and quit), then the role list.
    static void roleList()
    {
        start();
        // Makes up to four backing-out presses, POUND on the payment prompt (26) and RSOFT
        // elsewhere, and stops at play (11) or any state of 100 and above.
        for(int i=0;i<4&&GameCanvas.state!=11&&GameCanvas.state<100;i++)
        {
            press(GameCanvas.state==26?POUND:RSOFT);
            sleep(100);
        }
        if(GameCanvas.state==11)
        {
            // From play, the fourth options entry saves and quits.
            press(LSOFT,DOWN,DOWN,DOWN,FIRE);
        }
        run(() ->
        {
            // The menus are dropped so that they are rebuilt from the saves and list roles made or
            // deleted since.
            game.returnToTitle();
            game.characterSelectMenu=null;
            game.slotActionMenu=null;
            if(MidletHost.display.getCurrent()!=game)
            {
                MidletHost.display.setCurrent(game);
            }
        });
        // FIRE on the title gives the start menu (104), whose first entry leads to the role list
        // (38).
        press(FIRE);
        waitFor(() -> GameCanvas.state==104);
        game.startMenu.selected=0;
        press(FIRE);
        waitFor(() -> GameCanvas.state==38);
    }

    // Types a name into the new-role form and presses OK.
    static void newRole(String name)
    {
        roleList();
        press(FIRE);
        run(() ->
        {
            // The name is set on the field and OK is called directly, without typing keys.
            game.nameField.setString(name);
            game.commandAction(game.okCommand,null);
        });
    }

    // Enters the role of that name from the role list and waits until it can be played.
    static void enter(String name)
    {
        roleList();
        String[] items=game.characterSelectMenu.items;
        int index=-1;
        // The scan starts at 1 because entry 0 is not a role, and the last match wins; with no
        // match, index stays -1 and FIRE lands on entry 0.
        for(int i=1;i<items.length;i++)
        {
            if(GameCanvas.getField(items[i],1," ").equals(name))
            {
                index=i;
            }
        }
        for(int i=0;i<index;i++)
        {
            press(DOWN);
        }
        press(FIRE);
        // Choosing a role shows state 50 first, and FIRE there goes on into play.
        waitFor(() -> GameCanvas.state==50);
        press(FIRE);
        waitPlayable();
    }

    static boolean hasRecord(String store)
    {
        try
        {
            // Opening with create set to true leaves a missing store empty, so it counts as having
            // no records; any error also gives false.
            RecordStore rs=RecordStore.openRecordStore(store,true);
            int n=rs.getNumRecords();
            rs.closeRecordStore();
            return n>0;
        }
        catch(Exception ex)
        {
            return false;
        }
    }
}
