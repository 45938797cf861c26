/*
 * Wraps an M3G Camera found in a scene and changes its perspective projection in place. It reads
 * the current parameters first, so only the field of view or the clip distances change.
 */
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Node;

public final class CameraNode extends SceneNode {
	/**
	 * Scratch buffer shared by every instance and overwritten on each call; Camera.getProjection
	 * fills it as field of view, aspect ratio, near and far.
	 */
	private static final float[] projection = new float[4];
	private int zoomFixed = 65536;

	Camera getCamera() {
		return (Camera) (this.node);
	}

	private CameraNode(Camera camera) {
		super(camera);
	}

	static CameraNode wrap(Node node) {
		return new CameraNode((Camera) node);
	}
	
    public static CameraNode findById(Scene3D scene, int id) {
		return new CameraNode((Camera) (scene.group.find(id)));
	}

	public void setFovFixed(int fov) {
		this.getCamera().getProjection(projection);
		// 1.5258789E-5 is 1/65536, which turns the fixed-point atan result into a float;
		// 360/3.14159 equals 2 × 180/π, which doubles the angle while converting radians to
		// degrees.
		projection[0] = FixedMath.atan(fov) * 1.5258789E-5f * 360f / 3.14159f;
		this.getCamera().setPerspective(projection[0], projection[1],
				projection[2], projection[3]);
	}

	public void setClipPlanes(int nearFixed, int farFixed) {
		this.getCamera().getProjection(projection);

		// Near and far arrive as 16.16 fixed-point and are scaled by 1/65536, so 65536 and 6553600
		// become 1.0 and 100.0.
		this.getCamera().setPerspective(projection[0], projection[1],
				nearFixed * 1.5258789E-5f, farFixed * 1.5258789E-5f);
	}
}
