class SceneManager
{
	// start time of the running transition
	private static int baseTime;
	// end time of the running transition
	private static int endTime;
	
	// overlay node faded during transitions
	private static SceneNode overlay;
	private static boolean  overlayShown;
	
	static SceneTransition titleTransition;
	static SceneTransition gameTransition;
	
	private static ViewBase fadeScene;
	private static ViewBase menuScene;
	
	// current cached view
	private static ViewBase currentScene;
	
	// cameras stepped through by advanceFrame
	private static final CameraNode animFrames[] = new CameraNode[9];
	
	private static int sceneIndex = 2;
	static int frameIndex;
	
	static int state;
	
	/**
	 * Priority of the running game transition; schedules with a lower value are ignored. It is
	 * reset to 0 when a transition ends or is finished, and on every update in state 0.
	 */
	static int lastTime;
	
	///////////////////////
	//  SceneManager
	///////////////////////
	
	
	/**
	 * Cycles to the next of the three scenes and shows it.
	 */
	static void nextScene()
	{
		++sceneIndex;
		if ( sceneIndex > 2 )
			sceneIndex = 0;
		showScene( sceneIndex );
	}

	static void update( int time, boolean mouseDown )
	{
		if ( state == 0 )
		{
			// Clearing lastTime every frame in state 0 lets a transition of any priority start
			// from a plain scene.
			lastTime = 0;
			if ( sceneIndex == 2 )
				titleTransition.playEnd();
		}
		else if ( state == 1 )
		{
			gameTransition.update( time );
			if ( mouseDown )
			{
				int alpha = 0xff;
				// The overlay fades over the first 2000 and the last 1600 time units. 1000 after
				// baseTime gives alpha 127 and an alpha factor of about 0.5, and 800 before
				// endTime gives the same. In between, alpha is full and the overlay is disabled.
				int elapsed = time - baseTime;
				if ( ( time - baseTime ) < 2000 )
				{
					alpha = 0xff * elapsed / 2000;
					if ( alpha > 0xff )
						alpha = 0xff;
				}
				else if ( ( endTime - time ) < 1600 )
				{
					alpha = 0xff * ( endTime - time ) / 1600;
					if ( alpha < 0 )
						alpha = 0;
				}
				if ( alpha < 0xff )
					overlay.node.setAlphaFactor( 1.0f - alpha / 255.0f );
				else
					mouseDown = false;
			}
			// With a callback the state stays 1 and the callback decides what follows. Without
			// one, the transition is reset and the current scene is shown again.
			if ( gameTransition.active == false )
			{
				lastTime = 0;
				if ( gameTransition.callback == null )
				{
					gameTransition.applyPending();
					lastTime = 0;
					showScene( -1 );
				}
			}
		}
		// setEnabled is called only on a change, so overlayShown must always match the overlay's
		// enabled state. initScenes sets both.
		if ( overlayShown != mouseDown )
		{
			SceneNode node = overlay;
			overlayShown = mouseDown;
			node.setEnabled( mouseDown );
		}
	}

	static void initScenes()
	{
		// Nine steps over five cameras, some of them used twice. advanceFrame walks them in this
		// order.
		animFrames[0] = ObjectRegistry.getCamera( 695569684 );
		animFrames[1] = ObjectRegistry.getCamera( 794949911 );
		animFrames[2] = ObjectRegistry.getCamera( 894330138 );
		animFrames[3] = ObjectRegistry.getCamera( 993710365 );
		animFrames[4] = ObjectRegistry.getCamera( 1054393056 );
		animFrames[5] = ObjectRegistry.getCamera( 794949911 );
		animFrames[6] = ObjectRegistry.getCamera( 993710365 );
		animFrames[7] = ObjectRegistry.getCamera( 894330138 );
		animFrames[8] = ObjectRegistry.getCamera( 695569684 );
		
		CameraNode menuCamera = ObjectRegistry.getCamera( 1014139005 );
		SceneNode menuExtraNode = ObjectRegistry.find( 307474776 );
		SceneNode menuNode = ObjectRegistry.find( 547949460 );
		menuExtraNode.resetPosition();
		menuCamera.reset();
		menuScene = new ViewBase( menuNode, menuCamera );
		menuScene.forwardEvent( new Vector3D( 0, -32768, 3932 ) );
		menuScene.view.setClipPlanes( 1310, 65536000 );
		menuScene.setIndex( 26214 );
		menuScene.setPendingIndex( 26214 );
		
		CameraNode fadeCamera = ObjectRegistry.getCamera( 634785009 );
		fadeCamera.reset();
		fadeScene = new ViewBase( null, fadeCamera );
		fadeScene.view.setClipPlanes( 4587, 6553600 );
		fadeScene.setPendingIndex( 19660 );
		fadeScene.setIndex( 19660 );
		
		
		SceneNode titleOwner = ObjectRegistry.find( 767210575 );
		SceneNode titleLeft = ObjectRegistry.find( 296699498 );
		CameraNode titleCamera = ObjectRegistry.getCamera( 350517587 );
		SceneNode titleRight = ObjectRegistry.find( 1057181816 );
		titleRight.resetPosition();
		titleCamera.reset();
		titleTransition = new SceneTransition( titleOwner, titleLeft, titleRight, titleCamera );
		// setStartTime zeroes z before setPoseTime adds to it, so this order fixes the position.
		titleTransition.setStartTime( -26214 );
		titleTransition.setPoseTime( 655 );
		titleTransition.view.setClipPlanes( 1310, 65536000 );
		titleTransition.setPendingIndex( 32768 );
		titleTransition.setIndex( 32768 );
		
		SceneNode gameOwner = ObjectRegistry.find( 947238681 );
		SceneNode gameLeft = ObjectRegistry.find( 736520735 );
		CameraNode gameCamera = ObjectRegistry.getCamera( 24659078 );
		SceneNode gameRight = ObjectRegistry.find( 778987099 );
		gameTransition = new SceneTransition( gameOwner, gameLeft, gameRight, gameCamera );
		gameTransition.view.setClipPlanes( 1310, 65536000 );
		gameTransition.setPendingIndex( 32768 );
		gameTransition.setIndex( 32768 );
		
		// initial scene
		sceneIndex = 2;
		overlay = ObjectRegistry.find( 450752046 );
		overlayShown = true;
		overlay.setEnabled( true );
	}
	
	static void setSoundEnabled( boolean on )
	{
		Turret.menuOpen = on;
	}
	
	/**
	 * Moves to the next animation camera; wraps to 0 and returns false
	 * after the last one.
	 */
	static boolean advanceFrame()
	{
		// Wraps before calling startFrame, so after the last frame the camera stays on frame 8.
		// Frame 0 is shown only through startFrame(0).
		++frameIndex;
		if ( frameIndex >= animFrames.length )
		{
			frameIndex = 0;
			return false;
		}
		startFrame( frameIndex );
		return true;
	}
	
	/**
	 * Skips the current scene according to the state.
	 *
	 * <p>In state 1, if {@code lastTime} is at most 100, finishes the game
	 * transition and shows the current scene again. In state 2, shows the
	 * current scene again. Otherwise delegates to {@link #nextScene()}.</p>
	 */
	static void skipCurrent()
	{
		if ( state == 1 )
		{
			// Transitions scheduled with a priority above 100 cannot be skipped. onFinished clears
			// lastTime so the next schedule is accepted.
			if ( lastTime <= 100 )
			{
				gameTransition.onFinished();
				showScene( -1 );
			}
		}
		else if ( state == 2 )
			showScene( -1 );
		else
			nextScene();
	}
	
	/**
	 * Sets {@link Turret#menuOpen}, then activates the requested scene.
	 *
	 * @param index scene index to activate (0–2) or -1 to keep the current one
	 */
	public static void showScene( int index )
	{
		// setSoundEnabled writes Turret.menuOpen, and selectScene then sets the state to 0.
		setSoundEnabled( true );
		selectScene( index );
	}
	
	static void startFrame( int index )
	{
		state = 2;
		frameIndex = index;
		Renderer3D.setCamera( animFrames[index] );
		Turret.refreshCamera();
	}
	
	/**
	 * Switches to the scene given by {@code index} when it is 0–2, otherwise
	 * to the current {@code sceneIndex}, and sets its camera.
	 *
	 * @param index scene index to activate (0–2) or -1 to keep the current one
	 */
	private static void selectScene( int index )
	{
		state = 0;
		// Out-of-range indices such as -1 keep the current sceneIndex.
		if ( ( index >= 0 ) && ( index < 3 ) )
			sceneIndex = index;
		if ( sceneIndex == 0 )
			currentScene = fadeScene;
		else if ( sceneIndex == 1 )
			currentScene = menuScene;
		else if ( sceneIndex == 2 )
			currentScene = titleTransition;
		Renderer3D.setCamera( currentScene.view );
		Turret.refreshCamera();
	}
	
	/**
	 * Switches to the game transition camera and clears {@link Turret#menuOpen}.
	 */
	private static void startTransition()
	{
		state = 1;
		setSoundEnabled( false );
		Renderer3D.setCamera( gameTransition.view );
		Turret.refreshCamera();
	}
	
	/**
	 * Starts a timed blend on the game transition.
	 *
	 * <p>Only starts if {@code time >= lastTime}. Passes the arguments to
	 * {@link SceneTransition#startWithCallback}.</p>
	 *
	 * @param startTime      current game time
	 * @param time           priority of the transition
	 * @param transformNode1 node that transforms {@code pos1}
	 * @param pos1           start pose
	 * @param transformNode2 node that transforms {@code pos2}
	 * @param pos2           end pose
	 * @param startPosStart  value for {@link SceneTransition#setStartTime}
	 * @param timeStart      value for {@link SceneTransition#setPoseTime}
	 * @param modelScale     starting index (-1 keeps the current one)
	 * @param modelDiv       index change per 1000 time units
	 * @param length         transition length
	 * @param callback       callback, may be null
	 * @param cbArg          argument for the callback
	 */
	static void scheduleTransition( int startTime, int time, SceneNode transformNode1, Vector3D pos1, SceneNode transformNode2, Vector3D pos2, int startPosStart, int timeStart,
			int modelScale, int modelDiv, int length, GameEventListener callback, int cbArg )
	{
		// A request runs only when its priority is at least that of the running one, so equal
		// priority restarts it. baseTime and endTime also drive the overlay fade in update.
		if ( time >= lastTime )
		{
			lastTime = time;
			baseTime = startTime;
			endTime = startTime + length;
			gameTransition.startWithCallback( startTime, transformNode1, pos1, transformNode2, pos2, startPosStart, timeStart, modelScale, modelDiv, length, callback, cbArg );
			// The camera switches after the poses are set.
			startTransition();
		}
	}
	
	/**
	 * Try to start a hold on the game transition.
	 * Skipped if {@code time} is below lastTime.
	 */
	
	static boolean tryScheduleTransition( int startTime, int time, Vector3D position, int length, GameEventListener callback, int cbArg )
	{
		if ( time >= lastTime )
		{
			lastTime = time;
			baseTime = startTime;
			endTime = startTime + length;
			gameTransition.startFixed( startTime, position, length, callback, cbArg );
			startTransition();
			return true;
		}
		return false;
	}

}
