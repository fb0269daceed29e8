/*
 * Loads one actor's size, hit box, stats and scripts from the sprite table for its type, then
 * moves it, times its attacks and skills, and draws it. step and stepOnScreen move it, startAction
 * queues an action, and update fires that action once its delay is over. paint must run before
 * paintStatus, because paintStatus places the health bar and spoken line at the position paint
 * stored. The hit and bar frame images are loaded once and shared by every actor.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The player (type 0), an NPC or an enemy, with the figures of its type in x.spr.
// A facing is 1 down, 2 left, 3 up, 4 right; a move code is 1 up, 2 right, 3 down, 4 left.
public final class Actor
{
    /**
     * Indexed by move code minus one: up (1) gives facing 3, right (2) gives 4, down (3) gives 1
     * and left (4) gives 2.
     */
    static final byte[] MOVE_FACINGS={3,4,1,2};
    /**
     * Shared by all actors and loaded by the first paint that draws a hit flash.
     */
    static Image[] hitFrames;
    static Image[] barFrames;
    int id;
    int kind;
    int level;
    int exp;
    int gold;
    int hp;
    int maxHp;
    int mana;
    int maxMana;
    int stamina;
    int maxStamina;
    int attack;
    int defense;
    int hitRate;
    int strength;
    int agility;
    int vitality;
    int energy;
    int statPoints;
    int skillPoints;
    int skillIndex;
    int speed;
    int worldX;
    int worldY;
    int screenX;
    int screenY;
    byte facing=1;
    int moveDir;
    int[] moveParts={};
    int width;
    int height;
    int boxX;
    int boxY;
    int boxWidth;
    int boxHeight;
    int frame;
    int frameCount;
    Image[] frames;
    byte actionState;
    boolean active=true;
    boolean visible=true;
    boolean triggersScript;
    String touchScript;
    String deathScript;
    boolean scalesWithLevel;
    /**
     * Time in ms at which the action queued in actionState fires.
     */
    private long actionEnd;
    /**
     * Time in ms until which paint draws the hit flash; 0 means none.
     */
    private long hitEnd;
    private String sayText;
    private long sayEnd;
    /**
     * Screen position from the last paint, reused by paintStatus.
     */
    private int drawX;
    private int drawY;
    public Actor(int type,int id)
    {
        this.id=id;
        String image=null;
        try
        {
            // The table starts with a short that is skipped. The records follow in type order with
            // no index, so each record before the wanted one is read in full and then overwritten.
            DataInputStream in=new DataInputStream(new ByteArrayInputStream(GameCanvas.spriteData));
            in.readShort();
            // Runs type+1 times, so the fields end up holding the record for type. If the data
            // runs out first, the exception is swallowed and the fields keep the last record read,
            // or stay at their defaults.
            for(int i=0;i<=type;i++)
            {
                image=in.readUTF();
                width=in.readShort();
                height=in.readShort();
                frameCount=in.readShort();
                boxX=in.readShort();
                boxY=in.readShort();
                boxWidth=in.readShort();
                boxHeight=in.readShort();
                speed=in.readShort();
                level=in.readShort();
                maxHp=hp=in.readShort();
                maxMana=mana=in.readShort();
                maxStamina=stamina=in.readShort();
                attack=in.readShort();
                defense=in.readShort();
                hitRate=in.readShort();
                strength=in.readShort();
                agility=in.readShort();
                vitality=in.readShort();
                energy=in.readShort();
                gold=in.readShort();
                triggersScript=in.readByte()!=0;
                scalesWithLevel=in.readByte()!=0;
                touchScript=in.readUTF();
                deathScript=in.readUTF();
            }
            in.close();
        }
        catch(Exception ex)
        {
        }
        // An empty script name is turned into null, so later null checks are enough.
        if(touchScript!=null&&touchScript.length()==0)
        {
            touchScript=null;
        }
        if(deathScript!=null&&deathScript.length()==0)
        {
            deathScript=null;
        }
        // Type 0 always takes its frames from /rl.png in the common archive. Other types take them
        // from the map archive by the record's image name. If no record was read, frames stays
        // null and paint draws no sprite.
        if(type==0)
        {
            frames=GameCanvas.splitImageFrames(GameCanvas.commonArchive.getImage("/rl.png"),width,height,-1);
        }
        else if(image!=null)
        {
            frames=GameCanvas.getCachedFrames(GameCanvas.mapArchive,image,width,height);
        }
    }
    /**
     * Copies position, size, hit box, core stats, facing and scripts, and shares the frames array.
     * The four attributes, the points, frame, action state and scalesWithLevel are left at their
     * defaults. update uses such a copy as a probe.
     */
    public Actor(Actor a)
    {
        id=a.id;
        kind=a.kind;
        level=a.level;
        exp=a.exp;
        gold=a.gold;
        hp=a.hp;
        maxHp=a.maxHp;
        mana=a.mana;
        maxMana=a.maxMana;
        stamina=a.stamina;
        maxStamina=a.maxStamina;
        attack=a.attack;
        defense=a.defense;
        hitRate=a.hitRate;
        skillIndex=a.skillIndex;
        speed=a.speed;
        worldX=a.worldX;
        worldY=a.worldY;
        screenX=a.screenX;
        screenY=a.screenY;
        facing=a.facing;
        moveDir=a.moveDir;
        width=a.width;
        height=a.height;
        boxX=a.boxX;
        boxY=a.boxY;
        boxWidth=a.boxWidth;
        boxHeight=a.boxHeight;
        frames=a.frames;
        frameCount=a.frameCount;
        active=a.active;
        visible=a.visible;
        triggersScript=a.triggersScript;
        touchScript=a.touchScript;
        deathScript=a.deathScript;
    }
    // Readies the player on a new map.
    public final void reset()
    {
        // Also clears any pending action, speech and hit flash, so nothing from the last map fires
        // or is drawn.
        worldX=worldY=screenX=screenY=0;
        facing=1;
        moveDir=0;
        frame=0;
        actionState=0;
        sayText=null;
        hitEnd=0;
    }
    public final void setDirection(int direction)
    {
        facing=(byte)direction;
    }
    public final void face(int moveCode)
    {
        if(moveCode>=1&&moveCode<=4)
        {
            facing=MOVE_FACINGS[moveCode-1];
        }
    }
    /**
     * Moves speed pixels per call and advances the walk frame; an unknown code changes neither.
     * The facing is left as it is, so face sets it separately.
     */
    public final void step(int moveCode)
    {
        switch(moveCode)
        {
            case 1:
                worldY-=speed;
                break;
            case 2:
                worldX+=speed;
                break;
            case 3:
                worldY+=speed;
                break;
            case 4:
                worldX-=speed;
                break;
            default:
                return;
        }
        // With frameCount 3 the frame runs 0, 1, 2, 0; with frameCount 0 it stays 0.
        if(++frame>=frameCount)
        {
            frame=0;
        }
    }
    // Moves on the map and on the screen, if it stays inside the rectangle given.
    public final void stepOnScreen(int moveCode,int x,int y,int w,int h)
    {
        int oldX=worldX;
        int oldY=worldY;
        step(moveCode);
        // The screen position moves by the same delta as the world position. With screenX 10 and
        // speed 4, moving left (4) gives 6, and if the rectangle starts at x 8 the move is undone.
        int newX=screenX+worldX-oldX;
        int newY=screenY+worldY-oldY;
        if(newX<x||newY<y||newX+width>x+w||newY+height>y+h)
        {
            // Only the position is rolled back; the walk frame that step advanced stays advanced.
            worldX=oldX;
            worldY=oldY;
            return;
        }
        screenX=newX;
        screenY=newY;
    }
    public final boolean contains(int x,int y)
    {
        // The box is half-open and relative to the world position: with worldX 100, boxX 4 and
        // boxWidth 10, x values from 104 to 113 are inside.
        return x>=worldX+boxX&&x<worldX+boxX+boxWidth&&y>=worldY+boxY&&y<worldY+boxY+boxHeight;
    }
    public final void startAction(byte action,int ms)
    {
        // One action at a time: a call while another is pending is ignored, and the pending delay
        // is not restarted.
        if(actionState!=0)
        {
            return;
        }
        actionState=action;
        actionEnd=System.currentTimeMillis()+ms;
    }
    public final void update()
    {
        long now=System.currentTimeMillis();
        if(sayText!=null&&now>=sayEnd)
        {
            sayText=null;
        }
        if(actionState==0||now<actionEnd)
        {
            return;
        }
        byte action=actionState;
        // The state is cleared before acting, so game.attack or the skill can queue a new action.
        actionState=0;
        GameCanvas game=MidletHost.mainCanvas;
        // Actors other than kind 1, and kind 1 with any action but 3, make a plain attack.
        if(kind!=1||action!=3)
        {
            game.attack(this);
            return;
        }
        // Skill stat 5 is the mana cost. Without enough mana, both the skill and the attack are
        // dropped and nothing is spent.
        int cost=GameCanvas.getSkillStat(skillIndex,5);
        if(mana<cost)
        {
            return;
        }
        mana-=cost;
        int power=game.skillPower(skillIndex);
        // Skill stat 8 selects the effect: 1 adds nothing, 2 and 3 restore mana or stamina, 4
        // restores all three, and any other value is a strike.
        switch(GameCanvas.getSkillStat(skillIndex,8))
        {
            case 1:
                break;
            case 2:
                game.addMana(power);
                break;
            case 3:
                game.addStamina(power);
                break;
            case 4:
                game.addHealth(power);
                game.addMana(power);
                game.addStamina(power);
                break;
            default:
                // The probe is a copy with twice the speed. When canMove reports it blocked by an
                // actor with a positive id, that actor loses power health before the normal
                // attack.
                Actor probe=new Actor(this);
                probe.speed*=2;
                Actor target;
                if(power>0&&!game.canMove(probe)&&game.collidedActorId>0&&(target=game.findActor(game.collidedActorId))!=null)
                {
                    target.hp-=power;
                }
                game.attack(this);
                break;
        }
    }
    public final void say(String text,int ms)
    {
        sayText=text;
        sayEnd=System.currentTimeMillis()+ms;
    }
    public final void flashHit()
    {
        hitEnd=System.currentTimeMillis()+300;
    }
    public final void paint(Graphics g,int offsetX,int offsetY)
    {
        drawX=worldX+offsetX;
        drawY=worldY+offsetY;
        if(frames!=null&&frames.length>0)
        {
            // Frames hold frameCount images per facing, in facing order: facing 2, frameCount 3
            // and frame 1 give index 4.
            int index=(facing-1)*frameCount+frame;
            GameCanvas.drawImage(g,frames[index>=0&&index<frames.length?index:0],drawX,drawY);
        }
        if(System.currentTimeMillis()<hitEnd)
        {
            if(hitFrames==null)
            {
                hitFrames=GameCanvas.splitImageFrames(GameCanvas.commonArchive.getImage("/m0.png"),21,24,-1);
            }
            // The flash lasts 300 ms and changes frame every 100 ms: with 250 ms left it shows
            // frame 2, modulo the number of frames.
            Image hit=hitFrames[(int)(hitEnd-System.currentTimeMillis())/100%hitFrames.length];
            GameCanvas.drawImage(g,hit,drawX+(width-hit.getWidth())/2,drawY+(height-hit.getHeight())/2);
        }
    }
    // An enemy's health bar and the line the actor says.
    public final void paintStatus(Graphics g)
    {
        // Drawn only for actors other than kind 1 that have an attack and a max health.
        if(kind!=1&&attack>0&&maxHp>0)
        {
            if(barFrames==null)
            {
                barFrames=GameCanvas.splitImageFrames(GameCanvas.commonArchive.getImage("/m1.png"),26,7,-1);
            }
            // Maps lost health onto the bar frames, with the last frame meaning none left. With 11
            // frames, maxHp 100 and hp 30, the index is 10*70/100 = 7; negative hp counts as 0.
            int index=(barFrames.length-1)*(maxHp-Math.max(hp,0))/maxHp;
            GameCanvas.drawImage(g,barFrames[index],drawX+(width-26)/2,drawY-8);
        }
        if(sayText!=null)
        {
            g.setFont(GameCanvas.smallFont);
            // The line is centred over the sprite, 20 pixels above its top.
            GameCanvas.drawOutlinedString(g,sayText,drawX+(width-GameCanvas.smallFont.stringWidth(sayText))/2,drawY-20,0,0xFFFFFF);
        }
    }
}
