/*
 * Runs a game on one full-screen canvas as a state machine in gameState, driven by the thread in
 * run. Each loop pass calls updateFrame, which sends updateState to the handler for the current
 * state, then repaints; paint and the key handlers switch on the same field. A state is entered
 * through one of the synchronized entry methods, such as startTraining, beginGame,
 * showScoreScreen, showLevelComplete or showEnding, and those methods share startTime, the message
 * queue and the scene objects. Scheduled camera transitions report back through onEvent with a
 * channel number, which chains intro stages, tutorial pages, the score tally and the next level.
 * The ending animation track reports back through onFinished.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends SoftKeyCanvas implements Runnable, FinishListener, GameEventListener,PlayerListener{
	/**
	 * Frame clock in milliseconds, cut down to int. Differences such as now-startTime stay correct
	 * across int wraparound as long as the interval is under 2^31 ms. run resets it after every
	 * frame, and each entry method resets it when a state begins.
	 */
	private int startTime;
	/**
	 * Milliseconds from one loop frame start to the next, sleep included. The intro motions
	 * multiply it by a speed, so they move the same distance per second at any frame rate.
	 */
	private int frameDelta;
	// 0 startup, 1 intro sequence, 2 menu dialog, 3 tutorial, 4 playing, 5 score tally, 6 level complete, 7 ending
	private int gameState;
	/**
	 * Step of the intro sequence in state 1. Elapsed-time checks in updateState change it, and
	 * transition completions in onEvent (channels 22 to 25) change it too.
	 */
	private int stage;
	/**
	 * Time the current intro stage began. updateState measures elapsed as startTime minus this
	 * value.
	 */
	private int stageStart;
	/**
	 * Time of the last gate passed in the tutorial. updateTutorial compares it against a 12000 ms
	 * limit, or 20000 ms before the first gate.
	 */
	private long lastHitTime;
	/**
	 * Tutorial page: 0 to 3 are text pages with camera moves, 4 is free flight through gates, 5,
	 * 6, 8 and 9 are result pages, and 10 follows endTraining.
	 */
	private int introStep;
	/**
	 * Index in gates of the gate the player must fly through next. It is reset to 0 when the
	 * flight step begins.
	 */
	private int targetIndex;
	private Image arrowImage;
	private int frameCounter;
	/**
	 * Recomputed on every tutorial flight frame from the player's offset against the target gate.
	 * paint draws a blinking arrow for each flag that is true.
	 */
	private boolean hitLeft,hitUp,hitRight,hitDown;
	/**
	 * Set to true by endTraining, and also when the tutorial's final success page is reached.
	 */
	static boolean restartFlag;
	private Image missileImage;

	/**
	 * Built from StringTable when the class loads. initCommands builds them again, which is why
	 * these five are not final.
	 */
	private static Command cmdPlay=new Command(StringTable.strings[21],Command.OK,1);
	private static Command cmdMenu=new Command(StringTable.strings[22], Command.CANCEL, 1);
	private static Command cmdPause=new Command(StringTable.strings[23], Command.EXIT, 1);
	private static Command cmdExit=new Command(StringTable.strings[24], Command.OK, 1);
	private static Command cmdSkip=new Command(StringTable.strings[155], Command.EXIT, 1);
	private static final Command cmdThink=new Command("Think!",Command.OK,1);
	private static final Command cmdDumb=new Command("Dumb!",Command.OK,1);
	private static final Command cmdThinkOn=new Command("F18 Think ON",Command.OK,2);
	private static final Command cmdThinkOff=new Command("F18 Think OFF",Command.OK,2);
	private static final Command cmdCollisionsOn=new Command("F18 Collisions ON",Command.OK,3);
	private static final Command cmdCollisionsOff=new Command("F18 Collisions OFF",Command.OK,3);
	private static final Command cmdHudOn=new Command("HUD ON",Command.OK,4);
	private static final Command cmdHudOff=new Command("HUD OFF",Command.OK,4);
	private static final Command cmdFpsOn=new Command("FPS Display ON",Command.OK,5);
	private static final Command cmdFpsOff=new Command("FPS Display OFF", Command.OK, 5);
	private static final Command cmdUfosOn=new Command("UFOs ON",Command.OK,6);
	private static final Command cmdUfosOff=new Command("UFOs OFF",Command.OK,6);
	private static final Command cmdSpidersOn=new Command("Spiders ON",Command.OK,7);
	private static final Command cmdSpidersOff=new Command("Spiders OFF",Command.OK,7);
	private static final Command cmdPicksOn=new Command("Picks ON",Command.OK,8);
	private static final Command cmdPicksOff=new Command("Picks OFF",Command.OK,8);
	private static final Command cmdMarkersOn=new Command("Markers ON",Command.OK,9);
	private static final Command cmdMarkersOff=new Command("Markers OFF",Command.OK,9);

	/**
	 * soundFiles, soundTypes and sounds are parallel arrays, so a sound index 0 to 3 selects the
	 * same entry in each.
	 */
	private static final String[] soundFiles={"/death.wav","/rampage.wav","/launch.wav","/laser.wav"};
	private static final String[] soundTypes={"audio/x-wav","audio/x-wav","audio/x-wav","audio/x-wav"};
	private static final Player[] sounds=new Player[4];

	/**
	 * Each slot is created and realized up front, so a later start has less work to do. A missing
	 * resource or a failing create leaves that slot null, and playSound, stopSounds and
	 * closeSounds all skip null slots. App.gameCanvas is registered as the listener so
	 * END_OF_MEDIA reaches playerUpdate.
	 */
	static final void loadSounds(){
		for(int i=0;i<4;i++){
			try{
				InputStream in=App.instance.getClass().getResourceAsStream(soundFiles[i]);
				if(in!=null){
					sounds[i]=Manager.createPlayer(in,soundTypes[i]);
					sounds[i].addPlayerListener(App.gameCanvas);
					sounds[i].realize();
				}
			}catch(IOException ie){
			}catch(MediaException me){
			}

		}

	}

	/**
	 * Closes every player and nulls its slot, so playSound is silent until loadSounds runs again.
	 */
	static final void closeSounds(){
		for(int i=0;i<4;i++){
			if(sounds[i]!=null){
				sounds[i].close();
				sounds[i]=null;
			}
		}
	}


	/**
	 * Sounds play only when SettingsStore.sound is 1. An index of -1 means no sound.
	 */
	static final void playSound(int sound_index){

		// Valid indexes are 0 to 3, matching soundFiles. Any other value except -1 would index
		// outside sounds.
		if(SettingsStore.sound==1 && sound_index!=-1 && sounds[sound_index]!=null)
			try{
				// A start that throws MediaException is ignored, so that sound is simply not
				// heard.
				sounds[sound_index].start();
			}catch(MediaException me){
			}

	}

	/**
	 * Stops playback but keeps the players, so a later playSound can start them again without
	 * reloading.
	 */
	static final void stopSounds(){
		for(int i=0;i<4;i++){
			if(sounds[i]!=null){
				try{
					sounds[i].stop();
				}catch(MediaException me){
				}

			}
		}

	}

	/**
	 * Deallocating at end of media moves the player back to REALIZED under MMAPI, so the next
	 * start prefetches it again.
	 */
	public void playerUpdate(Player player, String event, Object eventData) { 
		if(event == PlayerListener.END_OF_MEDIA) 
			player.deallocate(); 
	}


	/**
	 * Award for the most recently tallied unit. State 5 draws it below the running score.
	 */
	private int lastAward=0;

	/**
	 * Removing all four first means addSoftKey never adds a duplicate, and only cmdMenu is left on
	 * screen.
	 */
	private final void addMenuCommands(){
		removeSoftKey(cmdPlay);
		removeSoftKey(cmdMenu);
		removeSoftKey(cmdSkip);
		removeSoftKey(cmdExit);
		addSoftKey(cmdMenu);
	}
	
	/**
	 * Clears Menu, Play and Skip but leaves cmdExit. Callers add whatever keys the next state
	 * needs.
	 */
	final void resetCommands(){
		removeSoftKey(cmdMenu);
		removeSoftKey(cmdPlay);
		removeSoftKey(cmdSkip);
	}

	/**
	 * Y position of the award number in state 5. tallyNextUnit sets it to 160 for each unit.
	 */
	private int scoreY;

	/**
	 * gameState 0 makes the first updateState call switch to the intro sequence.
	 */
	public GameCanvas(){
		gameState=0;
		setCommandListener(this);
		setFullScreenMode(true);
	}

	/**
	 * Starts the next level. FrameState.advanceLevel runs before resetScene and the palette
	 * lookup, so levelIndex already refers to the new level for the colour, city name, ammo and
	 * spawn wave.
	 */
	synchronized void beginGame(){
		SettingsStore.screenMode=0;
		SettingsStore.saveSettings();
		MenuScreen.enterGameMode();

		addMenuCommands();

		gameState=4;

		startTime= (int)System.currentTimeMillis();
		FrameState.advanceLevel();
		resetScene();		
		MenuScreen.drawBackground(graphics,true);
		clearMessages();

		colorSet.setColor(palette[FrameState.levelIndex]);
		Vector3D start=new Vector3D();
		Turret.spawnNode.convertVector(start,4);
		// The last two options are true only on early levels: the first for levelIndex 0 and 1,
		// the second for levelIndex up to 3.
		player.setupWithOptions(start,3932,13107,FrameState.levelIndex<=1,FrameState.levelIndex<=3);
		Turret.resetCombatScore();

		player.setShotCount(4);


		addMessage(Turret.pilotName+",");

		addMessage(Labels.cityNames[FrameState.levelIndex]+StringTable.strings[25]);

		addMessage(StringTable.strings[26]);

		// nextInt()%2 is 0 for even values and 1 or -1 for odd ones, so even picks string 27 and
		// any odd value picks 28.
		if(random.nextInt()%2==0) addMessage(StringTable.strings[27]);
		else addMessage(StringTable.strings[28]);

		addMessage(StringTable.strings[29]);
		addMessage(StringTable.strings[30]);

		
		Vector3D spawn=randomPosition();
		camera.initLevel(spawn.coordX,spawn.coordY,655360);
		// Ammo grows by two per level; for example, levelIndex 2 gives 6+4=10.
		camera.setAmmo(6+FrameState.levelIndex*2);

		SceneManager.showScene(-1);                
		SceneManager.titleTransition.source=player;
		SceneManager.transitionPriority=0;
		Turret.inCutscene=false;
		Unit.spawnWave(FrameState.levelIndex,FrameState.layoutIndex);

		// One scene update, one scene advance and one frame update run before setCurrent, so the
		// first paint already shows the new level.
		SceneManager.update(startTime,false);
		scene.advance(0);
		updateFrame();
		App.display.setCurrent(this);
	}

	void refreshDisplay(){
		App.display.setCurrent(this);
	}

	/**
	 * Starts from the first level. FrameState.resetState runs before the palette lookup so
	 * levelIndex is the reset value. Unlike beginGame, both setup options are always true and
	 * message 31 is queued as well.
	 */
	synchronized void startNewGame(){
		System.out.println("------>startNewGame");
		MenuScreen.enterGameMode();

		addMenuCommands();

		gameState=4;
		startTime= (int)System.currentTimeMillis();
		MenuScreen.drawBackground(graphics,true);
		clearMessages();

		FrameState.resetState();
		colorSet.setColor(palette[FrameState.levelIndex]);
		resetScene();
		
		
		Vector3D start=new Vector3D();
		Turret.spawnNode.convertVector(start,4);
		player.setupWithOptions(start,3932,13107,true,true);
		Turret.resetCombatScore();

		player.setShotCount(4);


		addMessage(Turret.pilotName+",");

		addMessage(Labels.cityNames[FrameState.levelIndex]+StringTable.strings[25]);

		addMessage(StringTable.strings[26]);
		// Testing the low bit picks 27 for even values and 28 for odd ones, the same split as the
		// modulo test in beginGame.
		addMessage(StringTable.strings[((random.nextInt()&1)==0)?27:28]);
		addMessage(StringTable.strings[29]);
		addMessage(StringTable.strings[30]);
		addMessage(StringTable.strings[31]);


		Vector3D spawn=randomPosition();

		camera.initLevel(spawn.coordX, spawn.coordY,655360);
		camera.setAmmo(6+FrameState.levelIndex*2);

		SceneManager.showScene(-1);                
		SceneManager.titleTransition.source=player;

		Turret.inCutscene=false;
		Unit.spawnWave(FrameState.levelIndex,FrameState.layoutIndex);

		scene.advance(0);
		SceneManager.update(startTime,false);
		updateFrame();
		App.display.setCurrent(this);
	}

	/**
	 * Converts the local offset (x,y,z) on gates[index] with mode 4 into the shared tempVec and
	 * returns it. The result is overwritten by the next call, so callers must use it first.
	 */
	private Vector3D computePosition(int index,int x,int y,int z){
		gates[index].convertVector(tempVec.setComponents(x,y,z),4);
		return tempVec;
	}

	/**
	 * Sets up the tutorial: Play and, unless hideSkip is true, Skip soft keys, palette entry 1,
	 * the gate models and the first text page. The intro's first camera move starts from here.
	 */
	synchronized void startTraining(boolean hideSkip){
		MenuScreen.stopMusic();

		removeSoftKey(cmdPlay);
		removeSoftKey(cmdMenu);
		removeSoftKey(cmdSkip);
		removeSoftKey(cmdExit);

		addSoftKey(cmdPlay);
		if(!hideSkip)addSoftKey(cmdSkip);

		gameState=3;

		startTime= (int)System.currentTimeMillis();
		clearMessages();
		FrameState.resetState();

		resetScene();

		colorSet.setColor(palette[1]);

		// gates is rebuilt from gateGroup's children. The intro uses indexes up to 14, and
		// the tutorial uses targetIndex as an index.
		int modelCount=gateGroup.getChildCount();
		gates=new SceneNode[modelCount];
		for(int i=0;i<modelCount;i++)gates[i]=gateGroup.getChildNode(i);

		// Places four HUD items at gates 3, 6, 9 and 12, each at local offset (0,-0.5,1) in 16.16
		// units, with 32768 as the second argument.
		Hud.place(computePosition(3,0,-32768,65536),32768);
		Hud.place(computePosition(6,0,-32768,65536),32768);
		Hud.place(computePosition(9,0,-32768,65536),32768);
		Hud.place(computePosition(12,0,-32768,65536),32768);

		// advanceIntro increments before acting, so starting from -1 makes it run step 0, the
		// first camera move.
		introStep=-1;
		advanceIntro();


		addMessage(StringTable.strings[134]);

		gateGroup.setEnabled(true);
		scene.advance(0);
		SceneManager.update(startTime,false);
		updateFrame();
		App.display.setCurrent(this);

		// Of the four direction models, only leftModel starts enabled. setIntro disables it again.
		App.gameCanvas.leftModel.setEnabled(true);
		App.gameCanvas.rightModel.setEnabled(false);
		App.gameCanvas.topModel.setEnabled(false);
		App.gameCanvas.bottomModel.setEnabled(false);
		// The arrow image is needed only while introStep is 4, and endTraining drops it again.
		try{
			arrowImage=Image.createImage("/arrow.png");
		}catch(IOException ex){
		}
	}

	/**
	 * State 2 makes updateState skip all per-frame updates while the dialog is shown.
	 */
	private void showScoresDialog(){
		gameState=2;
		ProgressStore.updateBest();
		MenuScreen.showDialog(200);
	}

	/**
	 * Continues the current level after a lost life or a pause. Only the player and Hud are reset,
	 * so units, levelIndex and scores are kept. The message lines depend on whether difficulty is
	 * below 2.
	 */
	synchronized void resumeGame(){

		addMenuCommands();

		gameState=4;
		startTime= (int)System.currentTimeMillis();
		clearMessages();

		player.reset();
		Hud.reset();
		Vector3D start=new Vector3D();
		Turret.spawnNode.convertVector(start,4);
		player.setup(start,3932,13107);

		player.setShotCount(4);
		SceneManager.showScene(-1);                
		SceneManager.titleTransition.source=player;

		if(FrameState.difficulty<2){
			addMessage(Turret.pilotName+",");
			addMessage(StringTable.strings[32]);
			addMessage(StringTable.strings[33]);
			addMessage(StringTable.strings[31]);
		}else{
			addMessage(Turret.pilotName+",");
			addMessage(StringTable.strings[34]);
			addMessage(StringTable.strings[35]);
			addMessage(StringTable.strings[31]);
		}

		SceneManager.update(startTime,false);
		scene.advance(0);
		updateFrame();
		App.display.setCurrent(this);
	}

	/**
	 * Returns false if the logo, the scene file or the missile image cannot be loaded. The scene
	 * must be loaded and handed to Renderer3D before ObjectRegistry lookups and initScene, because
	 * those read objects from it.
	 */
	public boolean loadResources(){
		try{                        
			// The language-specific logo is tried only when App.frameCounter is 1. If it fails,
			// the English logo is tried, and a second failure aborts loading.
			logoImage=Image.createImage(
					(App.frameCounter==1)?("/logo_"+App.currentLanguage+".png"):"/logo_en.png"
			);
		}catch(Exception ex){
			try{
				logoImage=Image.createImage("/logo_en.png");
			}catch(Exception ex2){
				return false;
			}
		}

		SettingsStore.readKeys(this);
		SaveData.init();
		ProgressStore.loadRecords();

		scene=Scene3D.create();
		renderer=Renderer3D.create();
		try{                                        
			SceneLoader.load(scene,"/scene.m3g");

		}catch(Exception ex){

			return false;
		}
		Renderer3D.setScene(scene);
		// Offscreen 260 by 25 image holding the message bar. updateMessages draws into it centred
		// at x 130 with bottom at y 25, and drawBottomBar copies it to the screen.
		offscreenImage=Image.createImage(260,25);
		graphics=offscreenImage.getGraphics();
		MenuScreen.drawBackground(graphics,true);
		endingModel=ObjectRegistry.find(383860471);
		// The ending model stays hidden until showEnding. The track's listener is this canvas, so
		// the end of each playback calls onFinished.
		endingModel.setEnabled(false);                

		endingTrack=ObjectRegistry.createTrack(930591867,endingModel);
		endingTrack.setListener(this);
		initScene();
		MenuScreen.resetMenu();
		try{
			missileImage=Image.createImage("/missile.png");                        
		}catch(Exception e){                        
			return false;
		}
		return true;
	}

	public Renderer3D renderer;
	public Scene3D scene;

	Image logoImage;

	SceneNode leftModel;
	SceneNode rightModel;
	SceneNode topModel;
	SceneNode bottomModel;

	Turret player;
	GameScreen camera;
	ObjectRegistry registry;
	private Graphics graphics;
	private Image offscreenImage;
	/**
	 * A fixed seed makes Random return the same sequence on every run, so message choices and
	 * spawn positions repeat in the same order.
	 */
	Random random=new Random(406L);
	/**
	 * Shared scratch buffer for number and title text. Each user sets its length to 0 before
	 * appending.
	 */
	static final StringBuffer textBuffer=new StringBuffer(32);
	/**
	 * Scratch vectors for transition endpoints, refilled by each scheduling call.
	 */
	private static final Vector3D vecA=new Vector3D();
	private static final Vector3D vecB=new Vector3D();
	/**
	 * Copies textBuffer into the shared TextRenderer.g_char_buffer, so the shared buffers are used by
	 * one caller at a time.
	 */
	static final int drawBufferedNumber(Graphics g,int x,int y,int anchor,int style){
		// The return value is passed back from drawNumber; drawMissileCounterStats uses it as the
		// drawn width when it places the missile icon.
		int len=textBuffer.length();
		textBuffer.getChars(0,len, TextRenderer.g_char_buffer,0);
		return TextRenderer.drawCharBuffer(g,len,x,y,anchor,style);
	}
	/**
	 * Draws with the Graphics object's current font and colour, unlike drawBufferedNumber, which
	 * hands a style to TextRenderer.
	 */
	private static final void drawBufferText(Graphics g,int x,int y,int anchor){
		int len=textBuffer.length();
		textBuffer.getChars(0,len, TextRenderer.g_char_buffer,0);
		g.drawChars(TextRenderer.g_char_buffer,0,len,x,y,anchor);
	}

	/**
	 * StringBuffer.append(int) writes decimal digits with a leading minus sign for negative
	 * values.
	 */
	static final int drawNumber(int n, Graphics g, int x, int y, int anchor, int style){
		textBuffer.setLength(0);
		textBuffer.append(n);
		return drawBufferedNumber(g,x,y,anchor,style);
	}

	/**
	 * Shows each queued line for more than 2000 ms, then redraws the level title once the queue is
	 * empty. For example, lines queued when messageTime is long past show the first line at time
	 * T; the second replaces it once time passes T+2000; and 2000 ms after the last line, the
	 * title is drawn and messageReady turns false so it is not redrawn.
	 */
	private void updateMessages(){
		long time=System.currentTimeMillis();
		
		if(messages.isEmpty()){
			if(messageReady){
				if(time-messageTime<2000) return;
				MenuScreen.drawBackground(graphics,true);					 							
				graphics.setFont(App.plainFont);
				graphics.setColor(0xffffff);	
				textBuffer.setLength(0);
				if(gameState==4){
					// For example, levelIndex 0 gives "1. " followed by the first city name.
					textBuffer.append(FrameState.levelIndex+1).append(". ").append(Labels.cityNames[FrameState.levelIndex]);
				}

				// Outside state 4 the buffer is empty, so nothing is drawn over the freshly
				// cleared background.
				drawBufferText(graphics, 130,25,Graphics.BOTTOM | Graphics.HCENTER);

				messageReady=false;
			}
		}else{
			if(time-messageTime>2000){
				messageTime=time;
				MenuScreen.drawBackground(graphics,true);					 							
				graphics.setColor(0xffff00);
				graphics.setFont(App.plainFont);
				graphics.drawString((String)messages.firstElement(), 130, 25, Graphics.BOTTOM| Graphics.HCENTER);
				messages.removeElementAt(0);
				messageReady=true;
			}				
		}
	}


	/**
	 * Time the current bar line was drawn. updateMessages times both line changes and the title
	 * redraw from it.
	 */
	private long messageTime=0;
	/**
	 * True while a queued line is on the bar and the title is still owed.
	 */
	private boolean messageReady=true;
	Vector messages=new Vector();

	SceneNode endingModel;
	AnimationTrack endingTrack;
	/**
	 * Indexed by levelIndex. The tutorial uses entry 1, and showLevelComplete previews the entry
	 * after the current level.
	 */
	private final int[] palette={
			0xc7a269,0x3462af,0xa8620c,0xff2a0c,0xfd2952,0xb955ab,0xab1805
	};

	/**
	 * Wraps to the clip width of the offscreen bar's Graphics, so one long message can become
	 * several entries, each shown for its own 2000 ms.
	 */
	void addMessage(String text){
		String[] lines=TextRenderer.wrapText(text,App.plainFont,graphics.getClipWidth());
		for(int i=0;i<lines.length;i++)
			messages.addElement(lines[i]);

	}

	/**
	 * Copies the 260 pixel bar centred at x 160, y 215. The queue advances here, so during play it
	 * moves only on paints that draw the bar, and updateLevelComplete also advances it.
	 */
	private void drawBottomBar(Graphics g){
		TextRenderer.drawImageAligned(g, offscreenImage, 160, 215, Graphics.TOP|Graphics.HCENTER);
		
		updateMessages();
	}

	/**
	 * The bar fills for the part of max not yet used up, fraction being that part in 16.16.
	 * At half, 32768, it is 30 of 60 pixels. A value above max draws only the outline.
	 */
	private void drawBar(Graphics g,int offsetY,int panelHeight,int value,int max,int color){
		g.setColor(color);
		// The outline is 61 wide and one pixel taller than the fill, which starts one pixel inside
		// at x 130.
		TextRenderer.drawOutline(g,129,offsetY,61,panelHeight+1);
		int remaining=max-value;

		if(remaining>=0){
			// For example, value 25 and max 100 leave remaining 75, so fraction is 49152. That is
			// not below 43690, so the colour is kept and barWidth is 60*49152>>16=45. Value 80
			// leaves 20, so fraction 13107 is below 21845, the bar turns red and it is 12 pixels
			// wide.
			int fraction= FixedMath.div(remaining,max);
			// below two thirds turns yellow, below one third red
			if(fraction<43690){            
				if(fraction<21845){
					color=0xff0000;
				}else{
					color=0xffff00;
				}            
			}            

			g.setColor(color);
			int barWidth=(60*fraction)>>16;
			// A sliver still remaining is kept visible at 2 pixels. With exactly 0 remaining, the
			// width stays 0.
			if(remaining>0 && barWidth<2)barWidth=2;
			TextRenderer.fillBar(g,130,offsetY+1,barWidth,panelHeight);
		}        
	}			

	private void drawSpeedGauges(Graphics g){
		// The long product avoids overflow before the shift; for example, coordZ 65536 shows 19.
		// The right number scales player.level; the starting level 4587 shows 4587*3001>>16=210.
		drawNumber((int)((player.anchor.coordZ*1260307L)>>32),g,40,107,Graphics.TOP|Graphics.RIGHT,1);
		drawNumber((player.level*3001)>>16,g,280,107,Graphics.TOP|Graphics.LEFT,1);
	}


	private void drawHud(Graphics g){

		// Speed gauges are drawn only while SceneManager.state is 0.
		if(SceneManager.state==0) drawSpeedGauges(g);
		drawBar(g,200,4,player.progress,player.threshold,0xff);
		drawBar(g,5,2,camera.totalScore,GameScreen.timeBudget,0x26784);
		player.drawReticle(g);
		// Combat score in the top-left corner, drawn with style 2.
		drawNumber(Turret.combatScore,g,4,2,Graphics.TOP|Graphics.LEFT,2);
		Hud.draw(g);        
		drawBottomBar(g);	
		
		
		if(Flags.debugMarkers)
		 player.drawMarker(g);
	}

	/**
	 * Draws the shot count right-aligned at x 316, or string 36 in red when no shots are left,
	 * then puts the missile icon 2 pixels to the left of that text. For the string, the width
	 * comes from the font because TextRenderer.drawString's return is not used.
	 */
	private void drawMissileCounterStats(Graphics g) {
		int textWidth;
		if (player.shotCount > 0) {
			textWidth=drawNumber(player.shotCount, g, 316, 22, Graphics.TOP
				| Graphics.RIGHT, 0);
		} else {
			g.setColor(0xff0000);
			g.setFont(App.largeBoldFont);
			String emptyText=StringTable.strings[36];
			TextRenderer.drawString(g, emptyText, 316, 22, Graphics.TOP
					| Graphics.RIGHT);
			textWidth=App.largeBoldFont.stringWidth(emptyText);
		}   
		TextRenderer.drawImageAligned(g, missileImage, 316-textWidth-2, 22, Graphics.TOP| Graphics.RIGHT);
	}

	/**
	 * Overlay drawn above the 3D view in states 4 to 7.
	 */
	private void drawStateScreen(Graphics g){
		switch(gameState){
		case 4:
			drawHud(g);

			g.setFont(App.largeBoldFont);
			g.setColor(0xffff00);	
			
			TextRenderer.drawString(g,pendingText,160,20,Graphics.TOP|Graphics.HCENTER);
					
			drawNumber(FrameState.buildingsLeft,g,316,2,Graphics.TOP|Graphics.RIGHT,0);
			drawMissileCounterStats(g);                        	
			// pendingText is drawn for one frame and then cleared, so it must be set again to stay
			// on screen.
			pendingText="";
			
		break;
		case 5:
			g.setFont(App.largeBoldFont);
			g.setColor(0);
			// In state 5 the award appears from the fourth frame after each unit is chosen:
			// tickCounter raises elapsedCounter by one per frame, and tallyNextUnit resets it to
			// 0.
			g.fillRect(0,0,30,320);
			drawNumber(score, g, 160, 10, Graphics.TOP|Graphics.HCENTER, 0);   
			if(elapsedCounter>3)
				drawNumber(lastAward, g, 160, scoreY,Graphics.TOP|Graphics.HCENTER,0);
			break;
		case 6:
			drawBottomBar(g);            	
			break;
		case 7:

			g.setFont(App.largeBoldFont);
			g.setColor(0xffffff);	
			int y=2;
			// Wrapped lines are drawn 18 pixels apart, followed by a 36 pixel gap before the title
			// chosen by SceneManager.frameIndex, the fixed 10,000 and bonusPoints.
			String [] lines=TextRenderer.wrapText(StringTable.strings[111], App.largeBoldFont, g.getClipWidth());
			for(int i=0;i<lines.length;i++){
					TextRenderer.drawString(g,lines[i],160,y,Graphics.TOP|Graphics.HCENTER);
					y+=18;
			}
			TextRenderer.drawString(g,StringTable.strings[112],160,y,Graphics.TOP|Graphics.HCENTER);
			y+=36;
			
			
			g.setFont(App.largeBoldFont);
			g.setColor(0xffff00);
			 TextRenderer.drawString(g,Labels.endingTitles[SceneManager.frameIndex],5,y,Graphics.TOP|Graphics.LEFT);
			 TextRenderer.drawString(g,"10,000",5,y+22,Graphics.TOP|Graphics.LEFT);
			 drawNumber(bonusPoints,g,5,y+44,Graphics.TOP|Graphics.LEFT,0);

			break;
		default:
			break;

		}

	}

	private int sequenceIndex=0;
	private  int score=0;
	private int elapsedCounter=0;
	private int bonusPoints=0;

	boolean shakeCamera=false;
	int shakeFrames=0;

    private boolean active;

    /**
     * Loops while App.initializing is true. While the canvas is hidden, it repaints whatever
     * canvas is current every 20 ms and shows dialog 0xd4 once each time MenuScreen.ready is set.
     * When the loop ends or anything throws, it shows SplashCanvas and destroys the MIDlet.
     */
    public void run(){
        
        App.display.setCurrent(this);
        
        startTime=(int)System.currentTimeMillis();
        try{

            while(App.initializing){
                
                if(App.paused==false){
                if(!active){
                	if(MenuScreen.ready){
                		MenuScreen.ready=false;
                		MenuScreen.clearSoftKeys();
                		MenuScreen.showDialog(0xd4);
                	}
                	Canvas canvas= (Canvas)App.display.getCurrent();
                	canvas.repaint();
                	try{
                	 // A RuntimeException from another canvas's repaint is dropped so the loop
                	 // keeps running.
                	 canvas.serviceRepaints();
                	}catch(RuntimeException e){
                		
                	}
                	try{
                		java.lang.Thread.sleep(20);
                	}catch(InterruptedException ex){}
                	continue;                	
                }
            
                updateFrame();
                
                AnimationTrack.updateAll();
                
                this.repaint();
                this.serviceRepaints();
                
                int now= (int)System.currentTimeMillis();
                // aim for at most ten frames per second
                if(now-startTime<100){
                    try{
                        // For example, a frame whose work took 30 ms sleeps for 70 ms. A frame
                        // that took 100 ms or more only yields.
                        java.lang.Thread.sleep(100-now+startTime);
                    }catch(InterruptedException ex){}
                }else{
                    java.lang.Thread.yield();
                }
                                
                // now is read again after the sleep, so frameDelta spans the whole frame, sleep
                // included, and the next frame's work is timed from its own start.
                now=(int)System.currentTimeMillis();
                frameDelta=now-startTime;
                startTime=now;
                }
            }            
        }catch(Throwable ex){
        }        
        new SplashCanvas(App.display).show();
        App.display.setCurrent(this);
        
        App.instance.notifyDestroyed();
    }

	/**
	 * Synchronized with paint, the key handlers and the entry methods, so a state change never
	 * happens halfway through a frame. The animation clock is set after the state logic.
	 */
	private synchronized void updateFrame(){
		updateState();
		AnimationTrack.setCurrentTime((int)System.currentTimeMillis());
	}

	/**
	 * modelList holds the candidate positions for randomPosition, one per id in
	 * SpawnTable.modelIds. MazeCell receives the same ids for a 5 by 5 grid.
	 */
	private void loadModels(){
		modelList=new SceneNode[SpawnTable.modelIds.length];
		for(int i=0;i<SpawnTable.modelIds.length;i++){
			modelList[i]=(ObjectRegistry.find(SpawnTable.modelIds[i]));
		}
		MazeCell.buildGrid(5,5,SpawnTable.modelIds);
	}

	long tickA=0;
	long tickB=0;
	long tickC=0;
	private SceneNode[] modelList;
	private static final Vector3D tempVec=new Vector3D();
	private static final Vector3D positionVec=new Vector3D();
	/**
	 * splitLines writes here, so text passed to it may contain at most three newlines.
	 */
	private static final String[] lines=new String[4];
	/**
	 * Speed at which the intro's unit sinks. It starts at 32 and grows a little each frame.
	 */
	private static int sinkSpeed;
	/**
	 * Counts frames so Level.update runs on every fifth playing frame.
	 */
	private int frameSkip;

	private static SceneNode gateGroup;
	/**
	 * Rebuilt from gateGroup's children in startTraining. Tutorial code indexes it by gate number.
	 */
	private static SceneNode[] gates;
	static SceneNode pickModel;
	static SceneNode overlayModel;
	static Bone colorSet;
	static String titleText="";
	/**
	 * Drawn once in state 4 and then cleared, so the text stays on screen only if it is set again
	 * every frame.
	 */
	String pendingText="";

	/**
	 * Searches Unit.active from sequenceIndex+1 for the next unit with state 0, adds its
	 * difficulty-scaled cost to score, and schedules a 600 ms camera move on its homeNode. That
	 * move reports channel 20, which calls this method again, so the units are tallied one by one.
	 * It returns false when no unit is left.
	 */
	boolean tallyNextUnit(){
		SceneNode model=null;
		Unit unit=null;

		elapsedCounter=0;

		scoreY=160;
		int i=++sequenceIndex;
		while(i<Unit.active.length){
			unit=Unit.active[i];
			if(unit.state!=0 ){
				i++;
				continue;
			}
			model=unit.homeNode;
			int award=FrameState.scaleByDifficulty(Unit.levelCosts[unit.level]);
			lastAward= award;
			score+=award;
			sequenceIndex=i;
			break;
		}    
		if(model==null)return false;

		// The camera goes from offset (3,3,3) above the unit's height to the unit's own height,
		// both in 16.16 units on the unit's model.
		SceneManager.scheduleTransition(startTime,100,model,vecA.setComponents(196608,196608,196608+unit.height),
				model,vecB.setComponents(0,0,unit.height),
				0,0,-1,0,600,this,20);

		return true;
	}

	/**
	 * Starts the score tally. Calling onEvent(20) directly tallies the first unit instead of
	 * waiting for a callback.
	 */
	synchronized void showScoreScreen(){

		resetCommands();
		
		addSoftKey(cmdPlay);
		gameState=5;

		startTime= (int)System.currentTimeMillis();
		score=0;
		lastAward=0;

		// -1 makes the first probe in tallyNextUnit start at unit 0.
		sequenceIndex=-1;
		SceneManager.gameTransition.applyPending();
		SceneManager.transitionPriority=0;

		onEvent(20);
		SceneManager.update(startTime,false);
		Level.reset();
	}

	/**
	 * Shows the next level's colour, then moves the camera over 8000 ms to a point beside the
	 * player's start. Channel 21 then starts that level through beginGame.
	 */
	synchronized void showLevelComplete(){
		resetCommands();
		addSoftKey(cmdPlay);
		gameState=6;

		startTime=(int)System.currentTimeMillis();
		// palette has seven entries, so levelIndex must be at most 5 here.
		colorSet.setColor(palette[FrameState.levelIndex+1]);

		clearMessages();

		SceneManager.gameTransition.applyPending();
		SceneManager.transitionPriority=0;

		Vector3D start=new Vector3D();
		Turret.spawnNode.convertVector(start,4);

		player.setup(start,3932,13107);
		Vector3D position=player.getPosition();

		// The target is offset by 0.5 on X and Y and 0.25 on Z from the player's start, in 16.16
		// units.
		position.coordZ += 16384;
		position.coordY += 32768;
		position.coordX += 32768;

		
		addMessage(StringTable.strings[174]);
		SceneManager.tryScheduleTransition(startTime,20,position,8000,this,21);
		SceneManager.update(startTime,false);
		scene.advance(0);  
		updateFrame();
		App.display.setCurrent(this);
	}

	synchronized void showEnding(){
		MenuScreen.resetMenu();

		resetCommands();		
		removeSoftKey(cmdPlay);
		removeSoftKey(cmdSkip);
		removeSoftKey(cmdExit);

		resetScene();

		// The ending model is placed 8 units up on Z, since 524288 is 8 in 16.16. The pick model
		// and colour set stay hidden until onFinished restores them.
		endingModel.setPosition(0,0,524288);
		endingModel.setEnabled(true);
		pickModel.setEnabled(false);
		colorSet.setEnabled(false);

		gameState=7;

		clearMessages();

		SceneManager.gameTransition.applyPending();
		SceneManager.transitionPriority=0;
		SceneManager.startFrame(0);
		endingTrack.seek(0);
		endingTrack.play();

		// bonusPoints is a displayed total starting 10000 above totalScore. onFinished adds 10000
		// on each replay of the ending track, while totalScore takes 90000 here up front.
		bonusPoints=FrameState.totalScore+10000;
		FrameState.totalScore+=90000;

		updateFrame();		
		App.display.setCurrent(this);
	}

	/**
	 * The level score adds the combat score to the summed unit costs and is added to the
	 * running totalScore. The last entry of Labels.cityNames gets dialog 211; other levels get 204.
	 */
	public void showResults(){

		// The game transition is deactivated and its pending change applied before the dialog, so
		// no camera move continues under it.
		SceneManager.gameTransition.deactivate();
		SceneManager.gameTransition.applyPending();
		gameState=2;

		FrameState.cityBonus=Unit.sumCost();

		FrameState.levelScore=Turret.combatScore+FrameState.cityBonus;

		FrameState.totalScore+=FrameState.levelScore;

		Labels.levelResultText=StringTable.strings[37]+FrameState.buildingsLeft+
				StringTable.strings[38]+FrameState.cityBonus+
				StringTable.strings[39]+Turret.combatScore+
				StringTable.strings[40]+FrameState.lives+
                StringTable.strings[41]+FrameState.totalScore;

		ProgressStore.updateBest();
		// The last entry of cityNames, and any index past it, gets dialog 211.
		if(FrameState.levelIndex>=Labels.cityNames.length-1)    
			MenuScreen.showDialog(211);
		else
			MenuScreen.showDialog(204);

	}

	/**
	 * Fills lines from text split at each newline and returns the count. For example, "A\nB" gives
	 * "A" and "B" and returns 2, text without a newline gives 1, and a trailing newline adds an
	 * empty last line.
	 */
	private int splitLines(String text){
		int count=0;
		int begin=0;
		while(true){
			int next=text.indexOf('\n',begin);
			if(next==-1)break;
			lines[count++]=text.substring(begin,next);
			begin=next+1;
		}
		lines[count++]=text.substring(begin);
		return count;
	}

	/**
	 * Clears a 240 by 320 area to black and centres the block of lines on y 120. For example, 3
	 * lines of height 20 start at 120-30=90.
	 */
	private void drawCenteredLines(Graphics g,String text){
		g.setColor(0);
		g.fillRect(0,0,240,320);
		g.setFont(App.largeBoldFont);
		g.setColor(0xff2a0c);
		int lineCount=splitLines(text);
		int h=App.largeBoldFont.getHeight();
		int y=120-(h*lineCount>>1);
		for(int i=0;i<lineCount;i++){
			TextRenderer.drawString(g,lines[i],160,y,Graphics.TOP|Graphics.HCENTER);
			y+=h;
		}
	}

	/**
	 * Starts half a line height from the top and draws in white over the 3D view without clearing.
	 */
	private void drawLines(Graphics g, String text){
		g.setFont(App.largeBoldFont);
		g.setColor(0xffffff);
		int lineCount=splitLines(text);
		int h=App.largeBoldFont.getHeight();
		int y=h/2;
		for(int i=0;i<lineCount;i++){
			TextRenderer.drawString(g,lines[i],160,y,Graphics.TOP|Graphics.HCENTER);
			y+=h;
		}
	}

	// the arrow image points another way than the requested direction, so the transform is remapped
	private void drawArrow(Graphics g,int offset,int x,int rot){
		switch(rot){
		case Sprite.TRANS_NONE:rot=Sprite.TRANS_ROT270;break;
		case Sprite.TRANS_ROT180:rot=Sprite.TRANS_ROT90;break;
		case Sprite.TRANS_ROT90:rot=Sprite.TRANS_NONE;break;
		case Sprite.TRANS_ROT270:rot=Sprite.TRANS_ROT180;break;
		default:break;
		}
		// offset counts up from the bottom edge, so offset 208 centres the arrow at y 112.
		g.drawRegion(arrowImage,
				0,0,
				arrowImage.getWidth(),arrowImage.getHeight(),
				rot,
				x,320-offset,Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * Any Throwable while painting destroys the MIDlet. Nothing is painted once
	 * SplashCanvas.finished is true.
	 */
	public synchronized void paint(Graphics g){
		if(SplashCanvas.finished) return;                
		try{                
			switch(gameState){                                                        
			case 0:
				return;
			case 1:
				// Even intro stages show a text card on black between the 3D shots. The odd stages
				// and stages past 7 render the scene, and stage 7 adds the logo over it.
				switch(stage){
				case 0:
					drawCenteredLines(g,StringTable.strings[130]);
					return;
				case 2:                                                                                
					drawCenteredLines(g,StringTable.strings[131]);
					return;
				case 4:                                
					drawCenteredLines(g,StringTable.strings[132]);
					return;					
				case 6:
					drawCenteredLines(g,StringTable.strings[133]);
					return;
				default:					
					Renderer3D.render(g);
					
					if(stage==7){
						g.drawImage(logoImage, 120, 160, Graphics.HCENTER|Graphics.VCENTER);
						g.setFont(App.largePlainFont);
						g.setColor(0xffffff);
						TextRenderer.drawString(g,"Independence Day (TM) & \u00a9 2004 Example",160, 240-App.largeBoldFont.getHeight()*5/2,Graphics.TOP|Graphics.HCENTER);
						TextRenderer.drawString(g,"Pictures Inc. All rights reserved.",160, 240-App.largeBoldFont.getHeight()*3/2,Graphics.TOP|Graphics.HCENTER	);
					}
					return;
				}
			case 3:
				Renderer3D.render(g);
				drawBottomBar(g);
				Hud.draw(g);
				// Soft keys are painted only on the text pages before flight starts.
				if(introStep<4)paintSoftKeys(g);
				switch(introStep){
				case 0:
					drawLines(g,StringTable.strings[135]);
					return;
				case 1:
					drawLines(g,StringTable.strings[136]);
					return;
				case 2:                        	
					drawLines(g,StringTable.strings[137]);
					return;      
				case 3:                        	
					drawLines(g,StringTable.strings[138]);
					return;                        
				case 4:
					drawSpeedGauges(g);
					g.setFont(App.largeBoldFont);
					g.setColor(0xffffff);

					drawMissileCounterStats(g);
					frameCounter++;
					// blink the arrows
					if((frameCounter&7)>3){
						if(hitLeft)drawArrow(g,160,72,Sprite.TRANS_NONE);
						if(hitUp)drawArrow(g,208,120, Sprite.TRANS_ROT90);
						if(hitRight)drawArrow(g,160,168,Sprite.TRANS_ROT180);
						if(hitDown)drawArrow(g,112,120, Sprite.TRANS_ROT270);
					}
					return;
				case 5:
					drawLines(g,StringTable.strings[140]);
                    return;
				case 6:
					drawLines(g,StringTable.strings[141]);
					return;
				case 8:
					drawLines(g,StringTable.strings[143]);
					return;
				case 9:
					drawLines(g,StringTable.strings[145]);
					return;                        		                        
				default:
					return;
				}
			default:
				Renderer3D.render(g);
		
				// The overlays depend on Flags.showStateScreen, so with it off only the scene and
				// the optional FPS are drawn.
				if(Flags.showStateScreen){
					drawStateScreen(g);		        	        
				}
		    
				if(Flags.showFps){
					drawNumber(fps,g,4,16,Graphics.TOP|Graphics.LEFT,1);
					// Every 10 painted frames, fps becomes 10000 divided by the milliseconds those
					// frames took; for example, 800 ms gives 12.
					if(++fpsFrameCount==10){				
						int time= (int)System.currentTimeMillis();
						fpsFrameCount=0;
						fps=10000/(time-fpsSampleTime);
						fpsSampleTime=time;
					}
				}
				break;
			}
		}catch(Throwable ex){
			App.instance.notifyDestroyed();
		}                
	}
	
	/**
	 * Moves the camera over gates[index] from one unit above the point down to it, with event 27.
	 * Its completion calls advanceIntro, so a text page also moves on by itself when its camera
	 * move ends.
	 */
	private void moveCameraToGate(int index, int x, int y, int z){
		
		scheduleCameraMove(27,200000,13107,65,
				gates[index],x,y,z+65536,
				gates[index],x,y,z);
	}

	/**
	 * Setting introStep to 10 stops advanceIntro from acting and stops the tutorial flight checks.
	 */
	private void endTraining(){
		gateGroup.setEnabled(false);
		SceneManager.transitionPriority=0;
		MenuScreen.showMenu(50,true);
		introStep=10;
		arrowImage=null;
		restartFlag=true;
	}

	/**
	 * Steps 0 to 3 move the camera to gates 0, 9, 14 and 0 at heights 0, 2, 0 and 3 units. Step 4
	 * starts flight 5 units above gate 0 with 10 shots. Past 4, only the call that reaches 5 swaps
	 * Skip for Play; at 5 or more it does nothing.
	 */
	private void advanceIntro(){

		if(introStep<5){
			introStep++;
			switch(introStep){
			case 0:
				moveCameraToGate(0,0,0,0);
				return;
			case 1:
				moveCameraToGate(9,0,0,0x20000);
				return;
			case 2:
				moveCameraToGate(14,0,0,0);
				return;
			case 3:
				moveCameraToGate(0,0,0,0x30000);
				return;
			case 4:                                
				removeSoftKey(cmdPlay);
				lastHitTime=startTime;
				targetIndex=0;
				player.reset();
				player.setupWithOptions(computePosition(0,0,0,327680),
						1792,
						4096,
						true,true);
				Turret.resetCombatScore();
				player.setShotCount(10);
				SceneManager.initScenes();
				SceneManager.titleTransition.source=player;
				SceneManager.showScene(-1);   
				Turret.inCutscene=false;
				return;
			default:
				if(introStep>=5){                                        
					removeSoftKey(cmdSkip);
					addSoftKey(cmdPlay);                                        
				}                                
				break;
			}                
		}                
	}

	/**
	 * In state 1 any key ends the intro and opens the menu. On the tutorial text pages, a key not
	 * taken by handleGameKey turns the page. In states 5 and 6 any key acts as Play.
	 */
	protected synchronized void keyPressed(int keyCode){
		switch(gameState){
		case 1:		
			onEvent(26);
			return;
		case 3:
			if(introStep!=4){
				if(!handleGameKey(keyCode,false)){
					advanceIntro();
				}
				return;
			}
			// During tutorial flight, the GAME_D action ends the tutorial. Every other key is
			// handled like play.
			if(getGameAction(keyCode)==GAME_D){
				endTraining();
				return;
			}
			// falls through to the flight controls
		case 4:
			if(!handleGameKey(keyCode,true)){
				player.onKeyPressed(keyCode,gameState==3);			
			}
			return;
		case 5:
		case 6:
			commandAction(cmdPlay,this);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Releases reach the player only during flight, meaning state 4 or tutorial step 4. The
	 * boolean tells the player it is in the tutorial.
	 */
	protected synchronized void keyReleased(int keyCode){
		switch(gameState){
		case 3:
		case 4:
			if(gameState==4||introStep==4){
				player.onKeyReleased(keyCode,gameState==3);
			}                        
			break;
		default:
			break;
		}
	}

	protected synchronized void keyRepeated(int keyCode){
		switch(gameState){
		case 3:
		case 4:
			if(gameState==4||introStep==4){
				player.recordKeyTime(keyCode,gameState==3);
			}                        
			break;			
		default:
			break;
		}
	}

	/**
	 * Pointer taps go to the soft keys only on tutorial pages other than flight. They are ignored
	 * in every other state.
	 */
	protected void pointerPressed(int x,int y){
		if(gameState==3 && introStep!=4){
			super.pointerPressed(x,y);                    
		}
	}

	/**
	 * Runs each frame in state 6, so the queued message keeps rotating even without a repaint of
	 * the bar.
	 */
	void updateLevelComplete(){
		player.updateMovement();
		updateMessages();
		SceneManager.update(startTime,false);
	}

	/**
	 * elapsedCounter delays the award number in state 5.
	 */
	void tickCounter(){
		elapsedCounter++;
		SceneManager.update(startTime,false);
	}

	/**
	 * Schedules a transition with priority 10 that calls onEvent(event) with this canvas as
	 * listener. The forced update applies its first step at once.
	 */
	private void scheduleCameraMove(int event,int duration,int speed,int bank,
			SceneNode from,int fromX,int fromY,int fromZ,
			SceneNode to,int toX,int toY,int toZ){
		SceneManager.scheduleTransition(startTime,10,from,vecA.setComponents(fromX,fromY,fromZ),
				to,vecB.setComponents(toX,toY,toZ),
				-65536,0,speed,bank,duration,this,event);
		SceneManager.update(startTime,true);
	}

	// float coordinates are converted to 16.16 fixed point
	private void scheduleCameraMoveFloat(int event,int duration,int speed,int bank,
			SceneNode from,float fromX,float fromY,float fromZ,
			SceneNode to,float toX,float toY,float toZ){
		// Truncation toward zero: for example, 7.12f becomes 466616 and -13.5f becomes -884736.
		scheduleCameraMove(event,duration,speed,bank,
				from,(int)(fromX*65536.0f),(int)(fromY*65536.0f),(int)(fromZ*65536.0f),
				to,(int)(toX*65536.0f),(int)(toY*65536.0f),(int)(toZ*65536.0f));
	}

	/**
	 * The first call moves from state 0 to the intro. Later calls run the intro stages in state 1,
	 * do nothing in state 2, and otherwise call the handler for the current state.
	 */
	private void updateState(){                
		if(gameState==0){
			gameState=1;
			Unit.spawnWave(0,0);
			camera.reset();
			colorSet.setColor(0xff2a0c);
			stage=0;
			stageStart= startTime;
		}else if(gameState==1){
			MenuScreen.resumeMusic();
			int elapsed=startTime-stageStart;
			switch(stage){
			case 0:
				// After 1200 ms the camera and missile are placed, and a 4000 ms move is scheduled
				// whose completion on channel 23 sets stage 2.
				if(elapsed>=1200){
					camera.setPositionFloat(13.12f,-13.5f,9.219999f);
					camera.anchor.setEnabled(true);
					camera.active=false;
					camera.hitTrack.play();
					Missile.pool[0].setPositionFloat(13.12f,-13.5f,7.529814f);
					Missile.pool[0].anchor.setEnabled(true);
					scheduleCameraMoveFloat(23,4000,31027,-6553,
							pickModel,7.12f,-19.5f,10.219999f,
							Missile.pool[0].anchor,0,0,.25f
					);
					stage=1;
					stageStart=startTime;
				}
				return;
				
			case 1:
				// For the first 1500 ms the missile drops 52 units per millisecond; at 100 ms
				// frames that is 5200 per frame. At 1700 ms its zone animation plays and the stage
				// parks at 9.
				final int time=52*frameDelta;
				if(elapsed<1500){
					Missile.pool[0].moveBy(0,0,-time);
					break;
				}
				if(elapsed>=1700){
					Missile.pool[0].zone.play();
					stage=9;
					stageStart=startTime;
				}
				break;
			case 2:
				if(elapsed>=2000){
					Level.allTurrets[0].setPositionFloat(10.12f,-13.5f,2);
					Level.allTurrets[0].anchor.setEnabled(true);   

					scheduleCameraMoveFloat(24,4000,14336,0,
							Level.allTurrets[0].root,.5f,-1.5f,1f,
							Level.allTurrets[0].anchor,0,.20f,0
					);		

					stage=3;
					stageStart=startTime;
				}
				return;
			case 3:
				final int time2=65*frameDelta;
				Level.allTurrets[0].moveBy(0,time2,0);
				// The rotation is scaled per second; a 100 ms frame turns by 2058.
				Level.allTurrets[0].root.rotateBy(20588*frameDelta/1000,0,65536,0);
				SceneManager.update(startTime,true);
				return;
			case 4:
				if(elapsed>=2000){
					camera.setPositionFloat(9.295f,-6.02f,8.219999f);
					scheduleCameraMoveFloat(25,3500,18432,9175,
							camera.anchor,-5.0f,0,-5,
							camera.anchor,0,2,0
					);
					stage=5;
					stageStart=startTime;
				}
				return;
			case 5:
				// mainBuffer is shown only during the first second of stage 5. After 1100 ms, the
				// ninth unit switches from its idle model to its moving model and sinking begins,
				// so Unit.active needs at least nine units here.
				if(elapsed>=0 && elapsed<1000){
					camera.mainBuffer.setEnabled(true);
				}else camera.mainBuffer.setEnabled(false);

				if(elapsed>=1100){
					Unit unit=Unit.active[8];
					unit.idleNode.setEnabled(false);
					unit.moveNode.setEnabled(true);
					stage=10;
					stageStart=startTime;
					sinkSpeed=32;
				}
				camera.root.rotate(22*frameDelta,Vector3D.UNIT_Y);
				SceneManager.update(startTime,true);
				return;
			case 6:
				// After 1200 ms a 3000 ms move starts, and its channel 22 completion sets stage 8
				// and opens the menu.
				if(elapsed>=1200){
					stage=7;
					scheduleCameraMove(22,3000,13107,9830,
							pickModel,196608,655360,655360,
							pickModel,0,0,655360
					);
				}
				return;
			case 7:
				camera.root.rotate(22*frameDelta,Vector3D.UNIT_Y);
				SceneManager.update(startTime,true);
				return;
			case 9:
				break;
			case 10:
				if(elapsed>=0){
					final int x=609157;
					final int y=-394526;

					// Stage 10 places the spawn point and base once, then falls through so the
					// same frame also sinks the unit.
					Spawner.acquire(new Vector3D(x,y,0));
					Unit.baseNode.setPosition(x,y,-16384);
					Unit.baseNode.setEnabled(true);
					stage=11;
				}
				// falls through
			case 11:
				if(elapsed>=0){
					Unit.active[8].moveNode.translate(0,0,-sinkSpeed*frameDelta);
					// Speed grows by its own value times the frame time in seconds; at 100 ms
					// frames, 32 becomes 35 and then 38 under integer division.
					sinkSpeed+=sinkSpeed*frameDelta/1000;
				}
				camera.root.rotate(22*frameDelta,Vector3D.UNIT_Y);
				SceneManager.update(startTime,true);
				return;
			default:
				return;
			}
			// Reached only from stages 1 and 9, which leave the switch with break so the camera
			// keeps turning.
			camera.root.rotate(22*frameDelta,Vector3D.UNIT_Y);
			SceneManager.update(startTime,true);
		}else if(gameState!=2){
			if(gameState==3){
				updateTutorial();
			}else if(gameState==4){
				updatePlaying();
			}else if(gameState==5){   
				tickCounter();                    
			}else if(gameState==6){
				updateLevelComplete();
			}
		}

	}
	
	/**
	 * Each step is gated by its Flags switch. Player input and state come first, then world logic,
	 * then movement, per-object updates, targeting and effects, so later steps see this frame's
	 * positions.
	 */
	private void updatePlaying()                
	{        		  	   
		if(Flags.updatePlayer){
            player.updateState(startTime);
		}
        if(Flags.updateWorld){		    
        	Agent.updateAll();
		    // frameSkip is read before it is increased, so Level.update runs when it was 4 and
		    // then restarts at 0: once every fifth frame.
		    if(Flags.levelsEnabled && frameSkip++>=4){
            		Level.update(startTime);                    
            		frameSkip=0;
        	}
        	camera.update(startTime);
        	if(Flags.missilesEnabled) Missile.updateAll(startTime);
        }
        if(Flags.updatePlayer) player.updateMovement();
        if(Flags.updateWorld) {
    		if(Flags.levelsEnabled)Level.updateAll();
            
    		camera.tick();
            if(Flags.missilesEnabled) Missile.updateEach();
            Hud.update();                    
            Agent.updateMovement();
            Effect3.updateAll();
            Effect.updateAll();
         }
        if(Flags.updatePlayer){
            if(Flags.targetScanning) player.scanTargets();
        	SceneManager.update(startTime,false);
        }
        if(Flags.updateWorld){
            player.findTarget();
        	player.updateLights();
    		Unit.updateAll();
    		Particle.updateAll();    		
            Blinker.updateAll();
            Effect2.updateAll();
            
            // shake the camera for a few frames
            if(shakeCamera && shakeFrames<5){
            	shakeFrames++;
            	CameraNode camNode=Renderer3D.getCamera();
            	camNode.setPosition(camNode.coordX,(camNode.coordY>0)?-262:262,camNode.coordZ);
            }else{
            	shakeCamera=false;
            	Renderer3D.getCamera().resetPosition();            	
            	shakeFrames=0;
            }
        }
	}

	/**
	 * Shows result page step, moves the camera over gate 0 from local offset (-1,1,3), hides the
	 * left guide and offers Play. The move's event 27 does nothing, since introStep is already 5
	 * or more.
	 */
	private void setIntro(int step){
		introStep=step;
		moveCameraToGate(0, -65536,65536,196608);
		App.gameCanvas.leftModel.setEnabled(false);
		resetCommands();
		addSoftKey(cmdPlay);		
	}

	/**
	 * targetIndex has already been raised past the failed gate, so up to 10 selects page 5 and
	 * more selects page 6.
	 */
	private void missGate(){
		if(targetIndex<=10){
			setIntro(5);
		}else{
			setIntro(6);
		}                
	}

	private void updateTutorial(){
		// The label is queued again only once the bar has taken the last line, so it stays shown.
		if(messages.isEmpty()) addMessage(StringTable.strings[134]);
		player.updateState(startTime);
		player.updateMovement();
		Hud.update();
		SceneManager.update(startTime,false);

		// The player's anchor is converted into the target gate's frame with mode 5. A negative Z
		// there counts as having crossed the gate, and X and Y measure how far off centre the
		// crossing was.
		if(introStep==4){
			gates[targetIndex].convertVector(
					tempVec.set(player.anchor), 5);
			hitDown=hitUp=hitRight=hitLeft=false;
			if(tempVec.coordZ<0){                                        
				lastHitTime=startTime;
				targetIndex++;

				// A pass within a squared X plus Y offset of 3466 keeps the run going. A wider
				// pass ends it through missGate.
				if(    (
						FixedMath.square(tempVec.coordX)+                                        
						FixedMath.square(tempVec.coordY)
				)<=3466){
					// The speed check runs first, so at gate 24 a player.level of at most 1792
					// gives page 8 rather than page 9.
					if(targetIndex>16 && player.level<=1792){
						setIntro(8);
					}else if(targetIndex==24 && player.shotCount>=22){
						setIntro(9);
						restartFlag=true;
					}
				}else{
					missGate();
				}

			}else{
				final long timeDelta=
						(startTime-lastHitTime);                                        
				// The first gate allows 20000 ms and each later gate 12000 ms from the previous
				// crossing.
				final long timeLimit=(targetIndex>0)?12000:20000;
				if(timeDelta<timeLimit){
					// Only an offset beyond 8000 on an axis raises a flag, so near the centre no
					// arrow blinks.
					if(tempVec.coordX>8000) hitDown=true;
					else if(tempVec.coordX<-8000 ) hitUp=true;
					if(tempVec.coordY>8000) hitRight=true;
					else if(tempVec.coordY<-8000 ) hitLeft=true;

				}else{
					missGate();
				} 

			}                                
		} 
	}

	/**
	 * Runs once from loadResources. It rotates the first grandchild of each child of one group by
	 * 102943 about Z, builds the registry object, looks up the gate, pick, overlay and guide
	 * models, and creates camera and player. The static init calls then prepare their pools, so
	 * this must finish before resetScene or any state entry.
	 */
	private void initScene(){
		SceneNode group=ObjectRegistry.find(616097824);
		int childCount=group.getChildCount();
		for(int i=0;i<childCount;i++){
			group.getChildNode(i).getChildNode(0).rotateBy(102943,0,0,65536);
		}
		SceneManager.initScenes();
		registry=new ObjectRegistry();
		registry.trailNode=ObjectRegistry.find(801439591);
		registry.sightNode=ObjectRegistry.find(82359228);
		registry.homeNode=registry.trailNode;
		registry.kind=9;
		registry.active=true;
		registry.maxProgress=10;
		registry.trailNode.setOwner(registry);
		registry.sightNode.node.setPickingEnable(true);
		ObjectRegistry.find(956683740).reset();
		(gateGroup=ObjectRegistry.find(469911144)).setEnabled(false);
		colorSet=ObjectRegistry.create(486571394);
		(pickModel=ObjectRegistry.find(522587883)).reset();
		(overlayModel=ObjectRegistry.find(409057085)).reset();
		loadModels();
		camera=new GameScreen();
		player=new Turret(SpawnTable.meshIndexes[0],SpawnTable.meshIndexes[1],SpawnTable.meshIndexes[2],SpawnTable.meshIndexes[3]);
		player.level=4587;
		leftModel=ObjectRegistry.find(830172572);
		topModel=ObjectRegistry.find(352300915);
		rightModel=ObjectRegistry.find(1037406622);
		bottomModel=ObjectRegistry.find(467775603);
		// All four guide models sit 2.4 units up on Y (157286 in 16.16).
		leftModel.setPosition(0,157286,0);
		topModel.setPosition(0,157286,0);
		rightModel.setPosition(0,157286,0);
		bottomModel.setPosition(0,157286,0);
		Agent.init();
		Unit.init();
		Turret.init();
		Level.init();
		Hud.init();
		Spawner.init();
		PlayerPool.initPool();
		Effect2.init();
		Particle.init();
		Blinker.init();
		Effect3.init();
		Effect.init();
		Missile.init();
	}

	/**
	 * Releases every pool and resets player, HUD, levels and camera before a new level, the
	 * tutorial or the ending. It relies on camera and player from initScene.
	 */
	private void resetScene(){
		Unit.releaseAll();
		player.reset();
		Spawner.resetAll();
		PlayerPool.resetAll();
		Particle.releaseAll();
		Blinker.releaseAll();
		Effect3.resetList();
		Effect.releaseAll();
		Hud.reset();
		Missile.releaseAll();
		Agent.clearAll();
		Level.reset();
		camera.reset();
	}

	/**
	 * Blanks the bar image and empties the queue. messageReady is left as it was.
	 */
	void clearMessages(){
		MenuScreen.drawBackground(graphics,true);
		messages.removeAllElements();
	}

	/**
	 * The remainder of nextInt can be negative, so its sign is flipped; for example, -7 with 5
	 * models gives -2, which becomes index 2. The result is the shared positionVec.
	 */
	Vector3D randomPosition(){
		int index=random.nextInt()%modelList.length;
		return positionVec.set(modelList[index<0?-index:index]);
	}
	
	/**
	 * While SceneManager.advanceFrame returns true, the ending track replays and bonusPoints rises
	 * by 10000 each time. When it returns false, the ending model is hidden, the scene models are
	 * restored and the scores dialog opens.
	 */
	public synchronized void onFinished(AnimationTrack track){                
		if(track==endingTrack){                        
			if(SceneManager.advanceFrame()){                                
				track.seek(0);
				track.play();
				bonusPoints+=10000;
			}else{
				track.stop();
				track.seek(0);
				endingModel.setEnabled(false);                                
				pickModel.setEnabled(true);
				colorSet.setEnabled(true);
				showScoresDialog();                                
			}

		}
	}

	/**
	 * Channel 20 tallies the next unit or shows results, 21 starts the next level, 22 to 25 set
	 * intro stages, 26 opens the menu and 27 turns the tutorial page. Transitions call it with
	 * their event number, and some methods call it directly.
	 */
	public void onEvent(int channel)
	{
		if(channel==20){
			if(!tallyNextUnit()){                                
				SceneManager.gameTransition.applyPending();
				SceneManager.transitionPriority=0;
				showResults();
			}
		}
		else if(channel==21)
		{
			removeSoftKey(cmdPlay);
			addSoftKey(cmdMenu);
			SceneManager.gameTransition.applyPending();
			SceneManager.transitionPriority=0;
			beginGame();
		}
		else if(channel==22){
			 SceneManager.transitionPriority=0;
	           stage=8;
			 onEvent(26);
		}
		else if(channel==23)
		{
			SceneManager.transitionPriority=0;
	           stage=2;
	           stageStart= startTime;
		}
		else if(channel==24)
		{
			SceneManager.transitionPriority=0;
	           stage=4;
	           stageStart= startTime;
		}else if(channel==25)
		{
			SceneManager.transitionPriority=0;
	           stage=6;
	           stageStart= startTime;
		}
		else if(channel== 26)
		{
			SceneManager.transitionPriority=0;
			MenuScreen.showMenu(50,true);
		}
		else if(channel== 27){
	           advanceIntro();
		}
	}

	/**
	 * Play does different things by state: results after the tally, the next level after level
	 * complete, and in the tutorial either the next page or the end of training. Exit works only
	 * during the intro, Skip only in the tutorial, and Menu always opens the menu.
	 */
	public synchronized void commandAction(Command command, Displayable displayable){
		if(command==cmdExit){
			if(gameState==1){
				removeSoftKey(cmdExit);
				onEvent( 26);
			}
		}else if(command==cmdMenu){
			MenuScreen.showMenu(50,false);
		}else if(command==cmdPlay){
			if(gameState==5){
				showResults();   
			}else if(gameState==6){
				onEvent(21);	
			}else if(gameState==3){
				if(introStep<5){                                                
					advanceIntro();                                                                                
				}else{
					endTraining();      
				}
			}
		}else if(command== cmdSkip && gameState==3){
			endTraining();
		}
	}
	
	/**
	 * MicroEmulator queues a hideNotify for the canvas that setCurrent replaces even when that is
	 * this same canvas, which stays shown; only a canvas that is no longer current stops.
	 */
	public void hideNotify(){ 	
        if(App.display.getCurrent()!=this) active=false;
    } 
     
    public void showNotify(){ 	
        active=true;
        // release any keys that were held while hidden
        keyReleased(2);
        keyReleased(5);
        keyReleased(1);
        keyReleased(6);
	}

	/**
	 * True only while the canvas is shown and the player is flying, either in play or at tutorial
	 * step 4.
	 */
	boolean isPlaying(){
		return active && (gameState==3 && introStep==4 || gameState==4);
	}

	/**
	 * Starts the run loop on a new thread. Each call starts another loop.
	 */
	public void startThread(){
		new Thread(this).start();   	
	}

	// recreates the soft key commands from the current string table
	static void initCommands(){
		cmdPlay=new Command(StringTable.strings[21],Command.OK,1);
		cmdMenu=new Command(StringTable.strings[22], Command.CANCEL, 1);
		cmdPause=new Command(StringTable.strings[23], Command.EXIT, 1);
		cmdExit=new Command(StringTable.strings[24], Command.OK, 1);
		cmdSkip=new Command(StringTable.strings[155], Command.EXIT, 1);
	}
	
	/**
	 * Frames painted since the last FPS sample; resets at 10.
	 */
	private int fpsFrameCount;
	/**
	 * Last computed rate, shown when Flags.showFps is on.
	 */
	private int fps;
	/**
	 * Time of the previous FPS sample in the same int milliseconds as startTime.
	 */
	private int fpsSampleTime;
}
