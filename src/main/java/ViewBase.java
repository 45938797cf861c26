import javax.microedition.m3g.Camera;

class ViewBase {
	protected final SceneNode owner;

	protected final CameraNode view;

	int fov;

	int pendingFov;

	ViewBase(SceneNode sceneNode, CameraNode cameraNode) {
		owner = sceneNode;
		view = cameraNode;
		TextRenderer.setupCamera((Camera) cameraNode.node);
	}

	/**
	 * This also pushes i into the camera, so fov and view always change together.
	 */
	protected void setFov(int i) {
		fov = i;
		view.setFovFixed(i);
	}

	/**
	 * The value takes effect only when applyPending runs.
	 */
	protected void setPendingFov(int i) {
		pendingFov = i;
	}

	protected void applyPending() {
		setFov(pendingFov);
	}

	protected void moveOwnerTo(Vector3D v) {
		owner.copyPosition(v);
	}
}
