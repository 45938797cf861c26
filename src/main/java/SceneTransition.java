/**
 * Timed camera view that moves its source node between poses.
 *
 * <p>The {@code mode} field selects the per-frame update:</p>
 * <ul>
 *   <li>{@code mode == 0} – follows the anchor of {@code source} until {@code endTime}.</li>
 *   <li>{@code mode == 1} – blends toward {@code dstNode} and follows the anchor of
 *       {@code source} until {@code endTime}.</li>
 *   <li>any other mode – blends between {@code startPose} and {@code endPose}
 *       and changes the field of view linearly over time.</li>
 * </ul>
 *
 * <p>When a mode ends, {@code active} is cleared and the callback, if any,
 * receives {@code callbackArg}.</p>
 *
 * @see ViewBase
 * @see SceneManager
 */
class SceneTransition extends ViewBase
{

	// -------------------------------------------------------------------------
	// Transition mode
	// -------------------------------------------------------------------------

	// 0 = hold, 1 = follow with blend, otherwise timed blend
	private int mode = 0;

	// -------------------------------------------------------------------------
	// Node references
	// -------------------------------------------------------------------------

	private final SceneNode srcNode;
	private final SceneNode dstNode;

	// -------------------------------------------------------------------------
	// Timed-blend snapshot (mode >= 2)
	// -------------------------------------------------------------------------

	private int startTime;
	private int endTime;
	private SceneNode startPoseNode; // transforms startPose, may be null
	private Vector3D startPose;
	private SceneNode endPoseNode; // transforms endPose, may be null
	private Vector3D endPose;
	private int startFov; // field of view at the start of the blend
	private int fovRate; // field of view change per 1000 time units

	// -------------------------------------------------------------------------
	// Callback
	// -------------------------------------------------------------------------

	private int callbackArg;

	GameEventListener callback;
	Turret source;
	boolean active;

	// -------------------------------------------------------------------------
	// Pre-allocated scratch vectors
	// -------------------------------------------------------------------------

	// scratch buffers
	private static final Vector3D poseA = new Vector3D();
	/**
	 * Static and shared by every instance, so the steps of two transitions must not run
	 * interleaved.
	 */
	private static final Vector3D poseB = new Vector3D();
	private static final Vector3D poseC = new Vector3D();
	private static final Vector3D poseD = new Vector3D();
	private static final Vector3D poseE = new Vector3D();
	private static final Vector3D poseF = new Vector3D();
	private static final Vector3D poseG = new Vector3D();

	/**
	 * The owner node from the superclass and the left node are fully reset; the right node is
	 * reset only in position. None of the nodes may be null.
	 */
	SceneTransition( SceneNode node, SceneNode leftNode, SceneNode rightNode, CameraNode camera )
	{
		super( node, camera );
		owner.reset();
		srcNode = leftNode;
		leftNode.reset();
		dstNode = rightNode;
		rightNode.resetPosition();
	}

	void update( int now )
	{
		switch ( mode )
		{
		case 0:
			stepHold( now );
			break;
		case 1:
			stepTransition( now );
			break;
		default:
			interpolate( now );
			break;
		}
	}

	/**
	 * Moves the destination node to (0, {@code y}, 0).
	 *
	 * @param y the new y coordinate
	 */
	void setDestinationY( int y )
	{
		dstNode.setPosition( 0, y, 0 );
	}

	/**
	 * Moves the destination node along its z axis by {@code dz}.
	 *
	 * @param dz the z offset to add
	 */
	void addDestinationZ( int dz )
	{
		// Relative to the current z, so repeated calls add up. Call setDestinationY first to get z
		// equal to dz.
		dstNode.setPosition( dstNode.coordX, dstNode.coordY, dstNode.coordZ + dz );
	}

	/**
	 * Sends event 100 to the callback, if any, and clears
	 * {@link SceneManager#transitionPriority}.
	 */
	void onFinished()
	{
		if ( callback != null )
			callback.onEvent( 100 );
		SceneManager.transitionPriority = 0;
	}

	/**
	 * Re-aims the source node along its z axis with the y component removed.
	 */
	void applyPose()
	{
		srcNode.transformVector( poseB, Vector3D.UNIT_Z, 1 );
		srcNode.transformVector( poseA, Vector3D.UNIT_Z, 0 );
		poseB.coordY = 0;
		srcNode.convertVector( poseB, 0 );
		srcNode.aim( poseA, poseB.normalize() );
	}

	private void blendAndApply( Vector3D bias )
	{
		srcNode.transformVector( poseC, dstNode, 4 );
		moveOwnerTo( poseC );
		aimAt( bias );
		moveOwnerTo( bias );
		applyPose();
	}

	void followSource()
	{
		blendAndApply( source.anchor );
	}

	/**
	 * Follows the anchor of {@code source} until the window ends or the
	 * source is missing or not ready, then fires the callback.
	 *
	 * @param now current game time
	 */
	void stepTransition( int now )
	{
		// A missing or unready source ends the step instead of throwing.
		if ( ( now >= endTime ) || ( source == null ) || !source.active )
		{
			active = false;
			if ( callback != null )
				callback.onEvent( callbackArg );
			return;
		}
		blendAndApply( source.anchor );
	}

	/**
	 * Configures and activates a timed blend between two poses.
	 *
	 * @param now        current game time
	 * @param srcNode    node that transforms {@code srcVec}, may be null
	 * @param srcVec     start pose (null keeps the previous one)
	 * @param dstNode    node that transforms {@code dstVec}, may be null
	 * @param dstVec     end pose (null keeps the previous one)
	 * @param destinationY value passed to {@link #setDestinationY}
	 * @param destinationZ value passed to {@link #addDestinationZ}
	 * @param baseFov    starting field of view (-1 keeps the current one)
	 * @param fovRate    field of view change per 1000 time units
	 * @param length     transition length
	 * @param listener   callback, may be null
	 * @param cbArg      argument for the callback
	 */
	void startWithCallback( int now, SceneNode srcNode, Vector3D srcVec, SceneNode dstNode, Vector3D dstVec, int destinationY, int destinationZ, int baseFov, int fovRate, int length, GameEventListener listener,
			int cbArg )
	{
		active = true;
		mode = 2;
		// setDestinationY sets z to 0 first, so after addDestinationZ the destination node sits at
		// (0, destinationY, destinationZ).
		setDestinationY( destinationY );
		addDestinationZ( destinationZ );
		this.startTime = now;
		endTime = now + length;
		this.callback = listener;
		// -1 marks that there is no listener, matching applyPending.
		if ( callback != null )
			callbackArg = cbArg;
		else
			callbackArg = -1;
		this.startPoseNode = srcNode;
		if ( srcVec != null )
			startPose = srcVec;
		this.endPoseNode = dstNode;
		if ( dstVec != null )
			endPose = dstVec;
		if ( baseFov != -1 )
			fov = baseFov;
		// Captured after the optional override, so the blend starts from the field of view in
		// effect now.
		startFov = fov;
		this.fovRate = fovRate;
	}

	/**
	 * Applies the start and end poses, updates the field of view for the elapsed
	 * time and re-aims the source node; fires the callback once the window ends.
	 *
	 * @param now current game time
	 */
	void interpolate( int now )
	{
		if ( now >= endTime )
		{
			active = false;
			if ( callback != null )
				callback.onEvent( callbackArg );
			return;
		}
		// The stored poses are copied into scratch vectors, so convertVector is only ever handed
		// the copies.
		poseD.set( startPose );
		poseE.set( endPose );
		if ( startPoseNode != null )
			startPoseNode.convertVector( poseD, 4 );
		if ( endPoseNode != null )
			endPoseNode.convertVector( poseE, 4 );
		moveOwnerTo( poseD );
		aimAt( poseE );
		// Multiplies before dividing to keep precision: startFov 32768, fovRate 6553 and 500
		// elapsed give 32768 + 3276 = 36044. fovRate times elapsed must stay within int range.
		// The last frame before endTime sets the final field of view, so startFov + fovRate *
		// length / 1000 is reached only approximately.
		int val = startFov + ( fovRate * ( now - startTime ) ) / 1000;
		setFov( val );
		applyPose();
	}

	/**
	 * Applies the pending view state and clears the callback, source and
	 * poses, resetting the destination node.
	 */
	public void applyPending()
	{
		// Calling setDestinationY last puts the destination node at the origin.
		super.applyPending();
		callbackArg = -1;
		callback = null;
		fovRate = 0;
		source = null;
		startPoseNode = null;
		startPose = null;
		endPoseNode = null;
		endPose = null;
		active = false;
		addDestinationZ( 0 );
		setDestinationY( 0 );
	}

	void deactivate()
	{
		active = false;
	}

	/**
	 * Activates the hold mode (mode 0): the view follows the anchor of the
	 * current source for {@code length} time units, then fires the callback.
	 *
	 * @param now      current game time
	 * @param position pose passed to {@code moveOwnerTo}
	 * @param length   transition length
	 * @param listener  callback, may be null
	 * @param cbArg     argument for the callback
	 */
	void startFixed( int now, Vector3D position, int length, GameEventListener listener, int cbArg )
	{
		active = true;
		mode = 0;
		setDestinationY( 0 );
		moveOwnerTo( position );
		// Taken from App.gameCanvas.player. stepHold reads it without a null check, so it must
		// be non-null for the whole hold.
		source = App.gameCanvas.player;
		this.startTime = now;
		this.endTime = now + length;
		callback = listener;
		callbackArg = listener != null ? cbArg : -1;
	}

	/**
	 * Mode 0 update: follows the anchor of {@code source} until the window
	 * ends or the source is not ready, then fires the callback.
	 *
	 * @param now current game time
	 */
	void stepHold( int now )
	{
		// Ends on the first update at or after endTime, not exactly at it.
		if ( ( now >= endTime ) || !source.active )
		{
			active = false;
			if ( callback != null )
				callback.onEvent( callbackArg );
			return;
		}
		aimAt( source.anchor );
		applyPose();
	}

	private void aimAt( Vector3D vec )
	{
		owner.transformVector( poseF, vec, 5 );
		srcNode.copyOrientationFrom( null );
		srcNode.transformVector( poseG, Vector3D.UNIT_Y, 0 );
		srcNode.orientTo( poseG, poseF.normalize() );
	}

}
