/*
 * Runs the game's screen state machine. A pending nextScreen request is applied by update(), which
 * resets the shared counters and starts per-screen music or releases data. paint() then draws
 * whichever screen currentScreen names and reads the keys for it, so each screen both renders and
 * chooses the next one. animTick, stepCounter and selected are reused by every screen as phase,
 * frame counter and cursor, so their meaning depends on the current screen. loadResources must run
 * before initSoundsAndPacks, because the latter writes into the Stage that loadResources creates.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    // Game animation timing / state values.
    private static int currentScreen;
    /**
     * -1 means no switch is pending; update() consumes the request. previousScreen lets the text
     * list return to whichever screen opened it.
     */
    private static int nextScreen = -1;
    private static int previousScreen = -1;
    /**
     * Per-screen phase or timer: the blink counter on the title, the wheel phase on screen 3, the
     * burst radius during revive and the delay before the score bars.
     */
    private static int animTick;
    /**
     * Frame counter within the current phase. It is zeroed by update() and by each wheel phase
     * change, and paintChoices also advances it for the cursor blink.
     */
    static int stepCounter;
    
    // Menu + selection state.
    private int selected;
    private Stage handler; // stage/game state + input
	
    // Text list state.
    private TextLines textList;
	/**
	 * page is 0-based. pageCount and lineCount are filled by loadResources from the text pack.
	 */
	private int page,pageCount,lineCount;
	
	/**
	 * All five sounds are created in initSoundsAndPacks; clearSound and hitSound are
	 * package-visible for other classes to play.
	 */
	private static Sound gameMusic;
	private static Sound titleMusic;
	private static Sound wheelSound;
	static Sound clearSound;
	static Sound hitSound;
    
    // Sprite/resource catalogs.
    private Resources  moverSprites;
    /**
     * Released on entry to screen 16, so the menu screens must not run while gameplay is current.
     */
    private Resources  spriteSheet;
    
    // Level names, four characters per level.
    private String levelNames="经  典红  心绿  洲荒  漠冰  原螺  旋吃  豆天  地黑  夜虚  无";
    /**
     * Background scroll velocity chosen in update(); offsetY is 4-|offsetX|, so offsetX=-3 gives
     * offsetY=1 and the two magnitudes always add up to 4.
     */
    private int offsetX,offsetY;
	/**
	 * Never reset; paintBackground multiplies it by the offsets to get the scroll position.
	 */
	private int tickCount;
    /**
     * One colour per level. It must keep 10 entries, matching levelNames and the 10 wheel icons.
     */
    private int [] colors = {0x635DE7, 0xDE4584, 0x29D721, 0xFF9E21, 0x6BAEFF, 0xB54DE7, 0xFFE721, 0x8CAEEF, 0x9C9E9C, 0xF7F3F7 };
    /**
     * Cycles 0..7 for the wheel guide sprite: image 15 for values 0..2, image 16 for 3..7.
     */
    private int frameIndex;
    
    /**
     * Sixteen 4-bit bar speeds, one per score-bar column, set on entry to screen 21.
     */
    private long barSpeeds;

    /**
     * Overlay that takes over all painting while Renderer.active is above 0.
     */
    public Renderer renderer;

    /**
     * Leaves no screen current: paint draws nothing until setNextScreen is called and update()
     * applies it.
     */
    public GameScreen(GameEngine engine){
        new StringBuffer(" 开始游戏  游戏帮助  游戏设置  退出游戏  短信代收 天地游 专区QQScor UCWeb");
        currentScreen = -1;
    }

    public final void loadResources() throws IOException{
		// Frees memory before the large pack is read.
		GameEngine.freeMemory();
        renderer=new Renderer(this);
        handler=new Stage(this);
        // Every read below takes from this one pack in turn (renderer data, animation table,
        // tiles, HUD image, sine table, text lines), so their order must match the pack layout.
        Resources res=new Resources('r',0,0);
        renderer.load(res);
		Mover.readAnimTable(res.input());
        Mover.readTiles(res.input());
        handler.hudImage=res.readImage();
		GameEngine.loadSine(res.input());
		textList=new TextLines(res.input());
		lineCount=textList.count;
		pageCount=textList.count/16; // 16 lines per page.
		// Rounds up so a partial last page counts: 33 lines give 2 full pages plus 1.
		if(lineCount%16!=0) pageCount++;
		res.finish();
		// Mover sprites come from their own pack, which is closed at once and handed to the stage.
		moverSprites=new Resources('p',8,8);
		moverSprites.finish();
		handler.moverSprites=moverSprites;
    }

    public final void initSoundsAndPacks(){
        // Sound ids 0..4 each pick one clip.
        gameMusic=new Sound(0);
        titleMusic=new Sound(1);
        wheelSound=new Sound(2);
        clearSound=new Sound(3);
        hitSound=new Sound(4);
        // The stage gets the level pack and the UI sprite sheet it draws from.
        handler.levelLoader=new Resources('m',0,0);
        handler.levelLoader.finish();
        SharedSprites.load();
        spriteSheet=new Resources('s',23,23); // UI/menu spritesheet.
        spriteSheet.finish();
        handler.spriteSheet=spriteSheet;
    }

	// Screen lifecycle:
	// * runs once each time we enter a new screen
	// * resets shared state for the new screen
    public final void update(){
        // With no pending switch nothing is reset, so per-screen state carries over from frame to
        // frame.
        if(nextScreen<0) return;
        // previousScreen must be captured before currentScreen is overwritten, and nextScreen is
        // cleared so this reset runs once per switch.
        previousScreen=currentScreen;
        currentScreen=nextScreen;
        nextScreen=-1;
		animTick=0;stepCounter=0;
        // A new random scroll direction each time a screen is entered.
        offsetX=GameEngine.random(-4,4);
        offsetY=4-Math.abs(offsetX);
        
        switch(currentScreen){
            case 0:
                GameEngine.playMusic(titleMusic);
                selected=0;
                break;
            case 2:
                selected=0;
				// Frees the stage's level data when returning to the menu or wheel.
				handler.release();
                break;
            case 3:
                handler.release();
                break;
            case 4:page=0; // Text list view
                break;
            case 5:break;
            case 16:
				spriteSheet.release();
				GameEngine.playMusic(gameMusic);
                break;
            case 17: break; // drawn by paintLevelStart()
            case 18: break;
            case 19:
                selected=0; // Revive phase
                animTick=120; // Starting radius of the revive burst.
                break;
            case 20:
                selected=0;
                break;
            case 21:
                // Build a visual score bar packed into 16 nibbles.
                barSpeeds=GameEngine.randomInt();
                barSpeeds<<=32;
                barSpeeds|=GameEngine.randomInt();
                barSpeeds|=0x4444444444444444L;
                break;
        }
    }

    public static void setNextScreen(int screen){
        // Takes effect at the next update(); a second call before then overrides the first.
        nextScreen=screen;
    }

    public static void drawFooterLeft(String text,int color){
        // Fixed coordinates for a 240x320 screen; y=301 places the footers in the bottom strip.
        GameEngine.graphics.setColor(color);
        // The two footers sit at the bottom corners.
        GameEngine.graphics.drawString(text,6,301,Graphics.TOP|Graphics.LEFT);
	}
    
    public static void drawFooterRight(String text,int color){
        GameEngine.graphics.setColor(color);
        GameEngine.graphics.drawString(text,234,301,Graphics.TOP|Graphics.RIGHT);
	}

	// Main render dispatcher.
	//
	// The flow is:
	// 1. While Renderer.active is set, only the renderer draws.
	// 2. Otherwise draw the screen selected by currentScreen.
	// 3. Screens 5, 8 and 18 draw nothing.
    public final void paint(Graphics graphics){
        if(Renderer.active>0) renderer.paint(graphics);
		else switch(currentScreen){
		case 0://===========================================================================
            GameEngine.clearScreen(0);
            graphics.drawImage(SharedSprites.sprites.image(10),0,320,Graphics.BOTTOM|Graphics.LEFT);
            graphics.drawImage(spriteSheet.image(22),120,20,Graphics.TOP|Graphics.HCENTER);
            // Any key leaves the title screen.
            if(GameEngine.key!=GameEngine.NO_KEY) nextScreen=2;
            // animTick cycles 0..7 through the mask below, so the prompt shows for 4 frames and
            // hides for 4.
            if(animTick<4) drawOutlinedText(GameEngine.graphics,"按任意键开始",120,284,Graphics.TOP|Graphics.HCENTER,0,0xffffff);
			animTick=(animTick+1)&7;
            break;
        case 1://===========================================================================
			// -7 returns to the menu; the three confirm codes open the level wheel.
			switch(GameEngine.key){
			case -7:
				nextScreen=2;
				break;
			case -6:case -5:case 53:
				nextScreen=3;
				break;
			}
            paintBackground(graphics);
            graphics.setColor(0xffffff);
            graphics.drawString("本游戏提供一局简单",120,105,Graphics.TOP|Graphics.HCENTER);
            graphics.drawString("试玩,开启\"完整版\"",120,123,Graphics.TOP|Graphics.HCENTER);
            graphics.drawString("会有更多精彩关卡",120,141,Graphics.TOP|Graphics.HCENTER);
            graphics.drawString("等你来挑战哦！",120,159,Graphics.TOP|Graphics.HCENTER);
			drawFooterLeft("确认",0xffff00);
			drawFooterRight("返回",0xffff00);
			break;
        case 2:// Main menu =====================================================
            GameEngine.clearScreen(0);
            graphics.drawImage(SharedSprites.sprites.image(10),0,320,Graphics.BOTTOM|Graphics.LEFT);
            graphics.drawImage(spriteSheet.image(22),120,20,Graphics.TOP|Graphics.HCENTER);
			int tmp=0;
            // The menu layout depends on stored flags: 5 rows with ids 0,1,3,4,6, or 4 rows with
            // ids 1,3,4,6, or 4 rows with ids 10,3,4,6. With 0x6431 and selected=2 the id is
            // nibble 2, which is 4. The results -1 and -2 match no case, so idle frames and back
            // do nothing here.
            switch(tmp=GameEngine.getRecord(788,1)==0?
            (GameEngine.getOption(1)==0?paintChoices(graphics,5,0x64310,30,205):paintChoices(graphics,4,0x6431,30,205)):
            paintChoices(graphics,4,0x643A,30,205)){
            case 0: // Trial notice.
				nextScreen=1;
                break;
			case 1:
                renderer.open(1,false,false);
                break;
			case 2:
				break;
			case 3: // Help text.
				nextScreen=4;
				break;
			case 4:
				Config.scroll=0;
	            renderer.mode=6;
				// Both entries reset the scroll and hand painting to the renderer, differing only
				// in its mode.
				Renderer.setActive(17413);
				break;
			case 6:
				Config.scroll=0;
				renderer.mode=262;
				Renderer.setActive(17413);
                break;
			case 10:// Level wheel.
				selected=0;
				nextScreen=3;
				break;
			}
            break;
		case 3:///play wheel =====================================================
			paintBackground(graphics);
            // Four tiles across the top-left, with image 17 drawn over the first.
            for(int i=0;i<4;i++) graphics.drawImage(spriteSheet.image(16),4+i*40,2,Graphics.TOP|Graphics.LEFT);
            graphics.drawImage(spriteSheet.image(17),4,2,Graphics.TOP|Graphics.LEFT);

			// angle 270 is the top of the wheel. tmpA stays 0 unless a phase places the guide
			// sprite, and 0 suppresses it.
			int angle=270, radius=98, tmpA=0;
			switch(animTick){
			case 0:// Opening spin
				// Opening spin: the angle grows 17 degrees and the radius 6 px per frame. The
				// radius first exceeds 98 at stepCounter 17 (102) and is capped. After that, the
				// spin stops once the angle passes the target by at most 17 degrees; that window
				// equals the per-frame step, so one frame per turn always lands in it.
				if(stepCounter==0) GameEngine.playSound(wheelSound);
				angle=stepCounter*17;
				if((radius=stepCounter*6)>98) {
					radius=98;
					int current=GameEngine.normalizeAngle(angle);
					int target=GameEngine.normalizeAngle(270-36*this.selected);
					if(current>target&&current-target<=17) {
						angle=270;
						animTick=1;
					}
				}
				stepCounter++;
				break;
			case 1:// Menu Wheel
				// Each level name is four characters, so selected=3 takes characters 12 to 15.
				drawOutlinedText(graphics,this.levelNames.substring(this.selected<<2,(this.selected<<2)+4),120,141,Graphics.TOP|Graphics.HCENTER,this.colors[this.selected],0);//title
				drawOutlinedText(graphics,new StringBuffer().append("得分:").append(GameEngine.getRecord(20,this.selected)).toString(),120,161,Graphics.TOP|Graphics.HCENTER,this.colors[this.selected],0);//score
				drawFooterLeft("选择",0xffffff);
				drawFooterRight("主菜单",0xffffff);

				// Icon i is drawn at angle+36*i, so this angle puts the selected icon at 270, the
				// top.
				angle=270-36*this.selected;
                // guide sprite at 270deg
                tmpA=270;
				switch(GameEngine.key){
				case -7: // Back to main menu.
					nextScreen=2;
					break;
				case -6:case -5:case 53: // Enter selected level from wheel.
					// Levels 0..4 are always open. A later level opens if the level before it has
					// a score above 0 or a stored flag is set for it. Otherwise the renderer opens
					// id 2..6 for levels 5..9, the same ids onMenuSelect maps to the start
					// animation.
					if(selected<5||GameEngine.getRecord(20,selected-1)>0||(GameEngine.getRecord(788,2+selected-5)!=0)){
						animTick=50; stepCounter=0;
						GameEngine.playSound(wheelSound);
                        break;
                    }
					renderer.open(2+selected-5,false,false);
					break;
				case -4: // Wheel rotates clockwise.
				case 54:
					// Both rotation phases move the wheel 9 degrees per frame for stepCounter
					// 0..4, 36 degrees in all. selected then changes, and the new base angle
					// equals where the motion stopped, so the wheel does not jump.
					animTick=60; stepCounter=0;
					break;
				case -3: // Wheel rotates counter-clockwise.
				case 52:
					animTick=40; stepCounter=0;
					break;
				}
				break;
			case 40:// rotate left, first half
				angle=270-36*selected+stepCounter*9;
				// The guide swings 9 degrees out per frame and, in the second half, back to 270:
				// 270, 279, 288, then 279 and 270.
				tmpA=270+stepCounter*9;
				if(++stepCounter>2) animTick=41;
				break;
			case 41:// rotate left, second half
				angle=270-36*selected+stepCounter*9;
				tmpA=270+(4-stepCounter)*9;
				if(++stepCounter>4) {
                    selected=GameEngine.prevIndex(selected,10,true); // Previous level, wrapping.
					animTick=1;
                }
				break;
			case 50:// shrink the wheel
				angle=270-36*selected;
				// radius = 98 - n(n+1) with n pre-incremented gives 96, 92, ... 8 at n=9, then -12
				// at n=10, which is clamped to 0. The shrink takes 10 frames.
				radius=98-(++stepCounter)*(1+stepCounter);
				if(radius<=0) { radius=0; animTick=51; stepCounter=0; }
				break;
			case 51:// grow the pie, then start the level
				angle=270-36*selected;
				// radius = s(10+s) reaches 200 at s=10. Comparing squares gives the same result
				// here because the radius is never negative.
				radius=stepCounter*(10+stepCounter);
				stepCounter++;
				if(radius*radius>=200*200) {
					// The stage is set up for a fresh run of the chosen level before the
					// level-start wipe on screen 17.
					GameEngine.setFlag((byte)1,1);
					GameEngine.saveRecords();
					handler.lives=4;
					handler.level=selected;
					handler.score=0;
					nextScreen=17;
				}
				break;
			case 60:// rotate right, first half
				angle=270-36*selected-stepCounter*9;
				tmpA=270-stepCounter*9;
				if(++stepCounter>2) animTick=61;
				break;
			case 61:// rotate right, second half
				angle=270-36*selected-stepCounter*9;
				tmpA=270-(4-stepCounter)*9;
				if(++stepCounter>4) {
                    selected=GameEngine.nextIndex(selected,10,true); // Next level, wrapping.
					animTick=1;
                }
				break;
			}
			if(tmpA!=0){
				// cos and sin are used as 10-bit fixed point: (c*r + (120<<10))>>10 is 120 +
				// c*r/1024, a point at radius r around the centre (120,160).
				tmp=GameEngine.normalizeAngle(tmpA);
				frameIndex++;frameIndex&=7;
                // Position the guide sprite at the current wheel heading.
				graphics.drawImage(spriteSheet.image(frameIndex<3?15:16),
					GameEngine.cos(tmp)*radius+(120<<10)>>10,
					GameEngine.sin(tmp)*radius+(160<<10)>>10,
					Graphics.HCENTER|Graphics.VCENTER);
			}
			graphics.setColor(colors[this.selected]);

			for(tmp=0;tmp<10;tmp++){
				tmpA=GameEngine.normalizeAngle(angle);
                int y,x;
				x=GameEngine.cos(tmpA)*radius+(120<<10)>>10;
				y=GameEngine.sin(tmpA)*radius+(160<<10)>>10;
				// During the grow phase each icon gets an arc 4*stepCounter degrees wide, centred
				// on its heading. The ten arcs, 36 degrees apart, join into a full disc once
				// stepCounter reaches 9.
				if(animTick==51) graphics.fillArc(120-radius,160-radius,radius<<1,radius<<1,tmpA -(stepCounter<<1),(stepCounter<<1)<<1);//pie effect
				// Icon tmp is the 22 px cell at x=tmp*22 of the icon strip.
				GameEngine.drawRegion(spriteSheet.image(13),x-11,y-11,tmp*22,0,22,22);// clip level icon
				angle+=36;
			}
			break;
		case 4://===========================================================================
			paintList(graphics);
			break;
		case 5://===========================================================================
			break;
		case 7://sound ===========================================================================
			paintBackground(graphics);
			switch(GameEngine.key){
			case -7: // Sound off.
				// -7 starts with sound off and the confirm keys set volume 80; both go to the
				// title screen.
				GameEngine.volume=0;
				nextScreen=0;
				break;
			case -6:case -5:case 53: // Sound on.
				GameEngine.volume=80;
				nextScreen=0;
				break;
			}
			graphics.setColor(0xffffff);
			graphics.drawString("要打开音效吗?",120,143,Graphics.TOP|Graphics.HCENTER);
			drawFooterLeft("打开",0xffffff);
			drawFooterRight("关闭",0xffffff);
            break;
		case 8:
			break;
		case 16://gameplay =====================================================
            // Steering input is ignored while the player's stunned value is 1.
            if(handler.player.stunned != 1){
                tmp=GameEngine.key;
                // Held direction keys take precedence over the pressed key.
                switch(GameEngine.heldKey){
                case -4:case -3:case -2:case -1:
                case 50:case 52:case 54:case 56:
                    // Key codes 50, 52, 54 and 56 are the characters '2', '4', '6' and '8', and
                    // each maps to the turn direction with the same digit.
                    tmp=GameEngine.heldKey;
                    break;
                }
                // Map up/down/left/right into queued turn directions.
                switch(tmp){
                case -7:
                    // This key works only while stored flag 7 is 0, the same condition that draws
                    // icon 19 in the right corner below.
                    if(GameEngine.getRecord(788,7)==0) {
                        GameEngine.stopSound();
                        nextScreen=20;
                        handler.game.renderer.open(7,false,false);
                    }
                    break;
                case -6:
                    GameEngine.stopSound();
                    nextScreen=20; // Pause
                    break;
                case -4:case 54:
                    handler.player.turn(6,false);
                    handler.player.moving=true;
                    break;
                case -3:case 52:
                    handler.player.turn(4,false);
                    handler.player.moving=true;
                    break;
                case -2:case 56:
                    handler.player.turn(8,false);
                    handler.player.moving=true;
                    break;
                case -1:case 50:
                    handler.player.turn(2,false);
                    handler.player.moving=true;
                    break;
                }
            }
			// The stage advances only while this screen shows. The pause screen only paints it,
			// which freezes play.
			handler.update();
			handler.paint(graphics);
			graphics.drawImage(handler.spriteSheet.image(9),12,308,Graphics.HCENTER|Graphics.VCENTER);
            if (GameEngine.getRecord(788,7) == 0) {
                graphics.drawImage(handler.spriteSheet.image(19),228,308,Graphics.HCENTER|Graphics.VCENTER);
            }

			break;
		case 17://level transition
			paintLevelStart(graphics);
			break;
		case 18:break;
		case 19:// Revive =====================================================
			 paintRevive(graphics);
			break;
		case 20://pause ===========================================================================
			handler.paint(graphics);
            // With volume 0 the rows are ids 11,9,8,6, otherwise 11,9,7,6, so the sound row always
            // offers the opposite state. Shifting right by 4 drops id 11 and leaves three rows.
            if(GameEngine.getRecord(788,7)==0) tmp=paintChoices(graphics,4,GameEngine.volume==0?0x689B:0x679B,85,118);
            else tmp=paintChoices(graphics,3,(GameEngine.volume==0?0x689B:0x679B)>>4,85,118);
			switch(tmp){
			case 7:// Sound off
				GameEngine.volume=0;
				GameEngine.stopSound();
				break;
			case 6:// Main menu
				nextScreen=2;
				break;
			case 8:// Sound on
				GameEngine.volume=80;
				break;
			case 9:// Resume
				nextScreen=16;
				break;
			case 11:
				renderer.open(7,false,false);
				break;
			}
			break;
		case 21:// Player score animation ===========================================================================
			paintScoreBars(graphics);
			break;
		case 22:// lost life
			// Runs each frame while screen 22 is current; onMenuSelect(8) sets five lives and
			// enters it.
			handler.loseLife();
			break;
		}
    }

	// Paginated text list.
    private void paintList(Graphics graphics){
		int y;
        
		// Page arrows plus paging.
		switch(GameEngine.key){
		case -7:// Return
			// Returns to the opener, for example the menu that showed the help text.
			nextScreen=previousScreen;
			break;
		case -4:case 54:// Next page
			// Paging uses the false flag, unlike the wrapping calls on the wheel.
			page=GameEngine.nextIndex(page,pageCount,false);
			break;
		case -3:case 52:// Previous page
			page=GameEngine.prevIndex(page,pageCount,false);
			break;
		}
        paintBackground(graphics);
        graphics.setColor(0x73EF);
        graphics.drawRect(1,1,237,298);
		graphics.setColor(0xFF9B3B);
		// Each arrow appears only when there is a page in that direction.
		if(page>0){
			graphics.drawLine(6,160,6,154);
			graphics.drawLine(5,160,2,157);
			graphics.drawLine(2,157,5,154);
		}
		if(page<pageCount-1){
			graphics.drawLine(233,160,233,154);
			graphics.drawLine(234,160,237,157);
			graphics.drawLine(237,157,234,154);
		}
		
		y=7;
		int index=page<<4;
        int lines = 0;
		while(lines<16&&index<lineCount){
			graphics.drawString(textList.line(index),10,y,Graphics.TOP|Graphics.LEFT);
			y+=18;
			lines++;
			index++;
		}
		graphics.drawString(new StringBuffer().append("- ").append(page+1).append("/").append(pageCount).append(" -").toString(),120,302,Graphics.TOP|Graphics.HCENTER);
		drawFooterRight("返回",0xffffff);
	}

    // Draw a short vertical option column and apply simple scroll navigation.
    // Returns the picked option id, -2 on back, -1 otherwise.
    private int paintChoices(Graphics graphics,int options, int ids,int x,int y){
        // Callers switch on the result and have no case for -1 or -2, so idle frames and back are
        // ignored.
        int i,frame,result=-1;
        switch(GameEngine.key){
        case -7:
            result=-2;
            break;
        case -6:case -5:case 53:
            // The option id is nibble number selected of ids. For example, 0x6431 gives rows 1,
            // 3, 4 and 6 from the top.
            result=(ids>>(selected<<2))&15;
            break;
        case -2:case 56:
            this.selected=GameEngine.nextIndex(this.selected,options,true);
            break;
        case -1:case 50:
            this.selected=GameEngine.prevIndex(selected,options,true);
            break;
	}
		// stepCounter>>2 is 0 or 1, so cursor images 11 and 12 swap every 4 frames.
		stepCounter=(stepCounter+1)&7;
		for(i=0;i<options;i++){
			if(this.selected==i){
                frame=(stepCounter>>2);
				graphics.drawImage(spriteSheet.image(11+frame),x-25,y,Graphics.TOP|Graphics.LEFT);
			}
			// Label row for option id n is the 20 px strip starting at y=n*20 of image 10.
			GameEngine.drawRegion(spriteSheet.image(10),x,y,0,(((ids>>(i<<2))&15)*20),115,20);
			y+=21;
		}
		return result;
	}

    // Simple manual "outline text" by drawing the string in four directions.
    // Always centred at x=120; x and anchor are ignored.
    private static void drawOutlinedText(Graphics graphics,String text,int x,int y,int anchor,int fillColor,int strokeColor){

        graphics.setColor(fillColor);
		graphics.drawString(text, 119, y,Graphics.TOP|Graphics.HCENTER);
		graphics.drawString(text, 121, y,Graphics.TOP|Graphics.HCENTER);
		graphics.drawString(text, 120, y-1,Graphics.TOP|Graphics.HCENTER);
		graphics.drawString(text, 120, y+1,Graphics.TOP|Graphics.HCENTER);
        graphics.setColor(strokeColor);
        graphics.drawString(text, 120,y,Graphics.TOP|Graphics.HCENTER);
    }

    // Digit renderer for score/hud.
    // The value is drawn from a one-column spritesheet by clipping digit by digit.
    public static int drawNumber(Graphics graphics, Image digitSheet,int left,int top,int value,int digitCount,boolean leadingZeros,int anchor,int width,int height){
        String text;
        // Short values are left-padded to digitCount, so 42 with 5 digits and leadingZeros becomes
        // "00042".
        int length=(text=Long.toString(value)).length();
        if (digitCount>length) {
            text=new StringBuffer().append((leadingZeros?"0000000000000000":"@@@@@@@@@@@@@@@@").substring(0,digitCount-length)).append(text).toString();
            length=digitCount;
        }
        int startX = left;
        // The clip is one 14 px row. Digit d is drawn shifted up by d*14, so '3' puts the sheet
        // top at 5-42 and only its fourth row shows.
        graphics.setClip(left,5,width*length,14);
        for(int i=0;i<length;i++){
            graphics.drawImage(digitSheet, left, 5-(text.charAt(i)-'0')*14,Graphics.TOP|Graphics.LEFT);
            left+=width;
        }
        // Restores the full-screen clip for later drawing.
        graphics.setClip(0,0,240,320);
        return startX;
    }
    
    // Draw the scrolling background by tiling two textures in a checker pattern.
    private void paintBackground(Graphics graphics){
        int x,y;
		tickCount++;
        // The mask keeps the product in 0..127, even for a negative offset, and subtracting 128
        // starts tiling left of the edge. With offsetX=3 and tickCount=50 the first column is at
        // 22-128=-106. Each 128 px cell is a 2x2 checker of two 64 px textures.
        for(x=(offsetX*tickCount&127)-128;x<240;x+=128)
            for(y=(offsetY*tickCount&127)-128;y<320;y+=128) {
                graphics.drawImage(spriteSheet.image(2),x,y,Graphics.TOP|Graphics.LEFT);
                graphics.drawImage(spriteSheet.image(2),x+64,y+64,Graphics.TOP|Graphics.LEFT);
                graphics.drawImage(spriteSheet.image(3),x+64,y,Graphics.TOP|Graphics.LEFT);
                graphics.drawImage(spriteSheet.image(3),x,y+64,Graphics.TOP|Graphics.LEFT);
            }
	}

    /**
     * Revive animation in two phases held in selected. In phase 0, eight icons circle inward from
     * radius 120 by 5 px and 18 degrees per frame, for 24 frames. In phase 1 they part sideways
     * for 5 frames, then the keys are read.
     */
    private void paintRevive(Graphics graphics){
        int i,x,y,angle,dir;
        handler.paint(graphics);
        if(selected==0){
            for(i=0,angle=stepCounter;i<8;i++,angle+=45){
                dir=GameEngine.normalizeAngle(angle);
                x=GameEngine.cos(dir)*animTick+(120<<10)>>10;
                y=GameEngine.sin(dir)*animTick+(160<<10)>>10;
                GameEngine.drawRegion(spriteSheet.image(8),x-10,y-10,i*20,0,20,20);
            }
            animTick-=5;
            stepCounter+=18;
            if(animTick<=0){
                selected=1;
                animTick=0;
                stepCounter=0;
            }
        }
        if(selected==1){
            for(i=0;i<4;i++){
                x=120+animTick+stepCounter*i;
                GameEngine.drawRegion(spriteSheet.image(8),x,150,(i+4)*20,0,20,20);
                GameEngine.drawRegion(spriteSheet.image(8),100-animTick-stepCounter*i,150,(3-i)*20,0,20,20);
            }
            if(animTick<10){
                animTick+=2;
                stepCounter+=5;
            }else{
				// Black strip behind the footers.
				graphics.setColor(0);graphics.fillRect(0,299,240,21);
				drawFooterLeft("复活",0xffffff);
				drawFooterRight("结束",0xffffff);
                switch(GameEngine.key){
                case -7:
                    // Ending sets selected to the current level so the wheel opens on it. Confirm
                    // opens renderer 8.
                    selected=handler.level;
                    nextScreen=GameEngine.getRecord(788,1)==0?2:3;
                    break;
                case -6:
                case -5:
                case 53:
                    renderer.open(8,false,false);
                    break;
                }
            }
        }
    }

    /**
     * For the first 20 frames only the overlay is drawn. Afterwards column idx rises from the
     * bottom at its speed, for example speed 4 reaches y=0 at stepCounter 80. Once all 12 columns
     * are full the screen switches.
     */
    private void paintScoreBars(Graphics graphics){
        handler.paint(graphics);
        for(int i=0;i<4;i++) graphics.drawImage(spriteSheet.image(16),120+((i-2)*40),160,Graphics.TOP|Graphics.LEFT);
        graphics.drawImage(spriteSheet.image(14),120,160,Graphics.TOP|Graphics.HCENTER);
        if(++animTick>20){
            boolean end=true;
            graphics.setColor(0);
            for(int x=0,idx=0;x<240;x+=20,idx++){
                // Column idx takes nibble idx of barSpeeds. The 12 columns of 20 px use the low
                // 12 nibbles. A bar rises by its nibble value each frame until y reaches 0.
                int y=320-stepCounter*(int)(barSpeeds>>(idx<<2)&15);
                if(y>0){
                    graphics.fillRect(x,y,20,320-y);
                    // Images 5 and 6 alternate every two frames.
                    graphics.drawImage(spriteSheet.image(5+((animTick&2)>>1)),x,y,Graphics.VCENTER|Graphics.LEFT);
                    end=false;
                }else graphics.fillRect(x,0,20,320);
            }
            stepCounter++;
            if(end){
                // The stored best is replaced only by a higher score.
                if(GameEngine.getRecord(20,handler.level)<handler.score) GameEngine.setRecord(handler.score,20,handler.level);
                GameEngine.saveRecords();
                // The next level becomes the wheel selection, wrapping from 9 to 0.
                selected=(handler.level+1)%10;
                nextScreen=GameEngine.getRecord(788,1)==0?2:3;
            }
        }
    }

    /**
     * The first frame loads the level and floods the screen with its colour. Each later frame
     * paints the stage under ten arcs of a radius-904 circle centred on (120,160). Each arc is
     * 36-6*stepCounter degrees wide and turns 5 degrees per frame. After stepCounter reaches 6 the
     * width is 0 and gameplay starts, so the wipe lasts five frames.
     */
    private void paintLevelStart(Graphics graphics){
        if(stepCounter==0){
            try{
                handler.loadLevel(handler.level);
            }catch(Exception ex){}
            GameEngine.clearScreen(colors[handler.level]);
            stepCounter++;
        }else{
            handler.paint(graphics);
            int i,angle,delta;
            graphics.setColor(colors[selected]);
            delta=stepCounter*3;
            for(i=0,angle=270+stepCounter*5;i<10;i++,angle+=36){
                graphics.fillArc(-784,-744,1808,1808,GameEngine.normalizeAngle(angle)-18+delta,36-(delta<<1));
            }
            stepCounter++;
            if(36-(stepCounter*3<<1)<=0) nextScreen=16;
        }
    }

    public final void onMenuSelect(int id){
        // Adds one to a usage counter record and to a per-id counter before acting.
        GameEngine.setRecord(GameEngine.getRecord(0x294,0)+1,0x294,0);
        GameEngine.setRecord(GameEngine.getRecord(0x314,id)+1,0x314,id);
        switch(id){
        case 1: // Open the level wheel.
            selected=0;
            nextScreen=3;
            break;
        case 2: // Start the selected level.
        case 3:
        case 4:
        case 5:
        case 6:
            // Sets the wheel's shrink phase (animTick 50), which screen 3 then plays to start the
            // level.
            animTick=50;
            stepCounter=0;
            GameEngine.playSound(wheelSound);
            break;
        case 8: // Revive with five lives.
            handler.lives=5;
            nextScreen=22;
            break;
        }
        GameEngine.saveRecords();
    }

    /**
     * Adds one to an exit counter, deactivates the renderer overlay and saves the records.
     */
    public static void recordExit(int code){
        GameEngine.setRecord(GameEngine.getRecord(0x2d4,0)+1,0x2d4,0);
        Renderer.setActive(0);
        GameEngine.saveRecords();
	}
    
}
