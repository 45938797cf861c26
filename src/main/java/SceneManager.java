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
	static int transitionPriority;
	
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

	static void update( int time, boolean showOverlay )
	{
		if ( state == 0 )
		{
			// Clearing transitionPriority every frame in state 0 lets a transition of any priority
			// start from a plain scene.
			transitionPriority = 0;
			if ( sceneIndex == 2 )
				titleTransition.followSource();
		}
		else if ( state == 1 )
		{
			gameTransition.update( time );
			if ( showOverlay )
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
					showOverlay = false;
			}
			// With a callback the state stays 1 and the callback decides what follows. Without
			// one, the transition is reset and the current scene is shown again.
			if ( gameTransition.active == false )
			{
				transitionPriority = 0;
				if ( gameTransition.callback == null )
				{
					gameTransition.applyPending();
					transitionPriority = 0;
					showScene( -1 );
				}
			}
		}
		// setEnabled is called only on a change, so overlayShown must always match the overlay's
		// enabled state. initScenes sets both.
		if ( overlayShown != showOverlay )
		{
			SceneNode node = overlay;
			overlayShown = showOverlay;
			node.setEnabled( showOverlay );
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
		menuScene.moveOwnerTo( new Vector3D( 0, -32768, 3932 ) );
		menuScene.view.setClipPlanes( 1310, 65536000 );
		menuScene.setFov( 26214 );
		menuScene.setPendingFov( 26214 );
		
		CameraNode fadeCamera = ObjectRegistry.getCamera( 634785009 );
		fadeCamera.reset();
		fadeScene = new ViewBase( null, fadeCamera );
		fadeScene.view.setClipPlanes( 4587, 6553600 );
		fadeScene.setPendingFov( 19660 );
		fadeScene.setFov( 19660 );
		
		
		SceneNode titleOwner = ObjectRegistry.find( 767210575 );
		SceneNode titleLeft = ObjectRegistry.find( 296699498 );
		CameraNode titleCamera = ObjectRegistry.getCamera( 350517587 );
		SceneNode titleRight = ObjectRegistry.find( 1057181816 );
		titleRight.resetPosition();
		titleCamera.reset();
		titleTransition = new SceneTransition( titleOwner, titleLeft, titleRight, titleCamera );
		// setDestinationY zeroes z before addDestinationZ adds to it, so this order fixes the
		// position.
		titleTransition.setDestinationY( -26214 );
		titleTransition.addDestinationZ( 655 );
		titleTransition.view.setClipPlanes( 1310, 65536000 );
		titleTransition.setPendingFov( 32768 );
		titleTransition.setFov( 32768 );
		
		SceneNode gameOwner = ObjectRegistry.find( 947238681 );
		SceneNode gameLeft = ObjectRegistry.find( 736520735 );
		CameraNode gameCamera = ObjectRegistry.getCamera( 24659078 );
		SceneNode gameRight = ObjectRegistry.find( 778987099 );
		gameTransition = new SceneTransition( gameOwner, gameLeft, gameRight, gameCamera );
		gameTransition.view.setClipPlanes( 1310, 65536000 );
		gameTransition.setPendingFov( 32768 );
		gameTransition.setFov( 32768 );
		
		// initial scene
		sceneIndex = 2;
		overlay = ObjectRegistry.find( 450752046 );
		overlayShown = true;
		overlay.setEnabled( true );
	}
	
	static void setMenuOpen( boolean on )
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
	 * <p>In state 1, if {@code transitionPriority} is at most 100, finishes the game
	 * transition and shows the current scene again. In state 2, shows the
	 * current scene again. Otherwise delegates to {@link #nextScene()}.</p>
	 */
	static void skipCurrent()
	{
		if ( state == 1 )
		{
			// Transitions scheduled with a priority above 100 cannot be skipped. onFinished clears
			// transitionPriority so the next schedule is accepted.
			if ( transitionPriority <= 100 )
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
		// setMenuOpen writes Turret.menuOpen, and selectScene then sets the state to 0.
		setMenuOpen( true );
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
		setMenuOpen( false );
		Renderer3D.setCamera( gameTransition.view );
		Turret.refreshCamera();
	}
	
	/**
	 * Starts a timed blend on the game transition.
	 *
	 * <p>Only starts if {@code priority >= transitionPriority}. Passes the arguments to
	 * {@link SceneTransition#startWithCallback}.</p>
	 *
	 * @param now          current game time
	 * @param priority     priority of the transition
	 * @param startNode    node that transforms {@code startPos}
	 * @param startPos     start pose
	 * @param endNode      node that transforms {@code endPos}
	 * @param endPos       end pose
	 * @param destinationY value for {@link SceneTransition#setDestinationY}
	 * @param destinationZ value for {@link SceneTransition#addDestinationZ}
	 * @param baseFov      starting field of view (-1 keeps the current one)
	 * @param fovRate      field of view change per 1000 time units
	 * @param length       transition length
	 * @param callback     callback, may be null
	 * @param cbArg        argument for the callback
	 */
	static void scheduleTransition( int now, int priority, SceneNode startNode, Vector3D startPos, SceneNode endNode, Vector3D endPos, int destinationY, int destinationZ,
			int baseFov, int fovRate, int length, GameEventListener callback, int cbArg )
	{
		// A request runs only when its priority is at least that of the running one, so equal
		// priority restarts it. baseTime and endTime also drive the overlay fade in update.
		if ( priority >= transitionPriority )
		{
			transitionPriority = priority;
			baseTime = now;
			endTime = now + length;
			gameTransition.startWithCallback( now, startNode, startPos, endNode, endPos, destinationY, destinationZ, baseFov, fovRate, length, callback, cbArg );
			// The camera switches after the poses are set.
			startTransition();
		}
	}
	
	/**
	 * Try to start a hold on the game transition.
	 * Skipped if {@code priority} is below transitionPriority.
	 */
	
	static boolean tryScheduleTransition( int now, int priority, Vector3D position, int length, GameEventListener callback, int cbArg )
	{
		if ( priority >= transitionPriority )
		{
			transitionPriority = priority;
			baseTime = now;
			endTime = now + length;
			gameTransition.startFixed( now, position, length, callback, cbArg );
			startTransition();
			return true;
		}
		return false;
	}

}
