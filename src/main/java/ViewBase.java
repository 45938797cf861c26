import javax.microedition.m3g.Camera;

class ViewBase {
	protected final SceneNode owner;

	protected final CameraNode view;

	int index;

	int pendingIndex;

	ViewBase(SceneNode sceneNode, CameraNode cameraNode) {
		owner = sceneNode;
		view = cameraNode;
		TextRenderer.setupCamera((Camera) cameraNode.node);
	}

	/**
	 * This also pushes i into the camera, so index and view always change together.
	 */
	protected void setIndex(int i) {
		index = i;
		view.setFovFixed(i);
	}

	/**
	 * The value takes effect only when applyPending runs.
	 */
	protected void setPendingIndex(int i) {
		pendingIndex = i;
	}

	protected void applyPending() {
		setIndex(pendingIndex);
	}

	protected void forwardEvent(Vector3D v) {
		owner.copyPosition(v);
	}
}
