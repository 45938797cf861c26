/*
 * Keeps static 3D rendering state. setScene must run before getCamera or render, since both read
 * world. getCamera wraps the world's active camera once and caches it, and setCamera updates the
 * cache and the world together. render binds the Graphics, draws the world and releases the
 * target.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.World;

public final class Renderer3D {
	private static World world;
	private static Graphics3D graphics3D;
	private static CameraNode camera;

	public static Renderer3D create() {
		graphics3D = Graphics3D.getInstance();
		return new Renderer3D();
	}

	public static void setScene(Scene3D scene) {
		world = (World) scene.group;
	}

    public static CameraNode getCamera() {
    	if (camera == null)
    		camera = CameraNode.wrap(world.getActiveCamera());
    	return camera;
    }
    
    public static void setCamera(CameraNode camera) {
    	world.setActiveCamera((Renderer3D.camera = camera).getCamera());
    }

	public static void render(Graphics g) {
		graphics3D.bindTarget(g);
		graphics3D.render(world);
		graphics3D.releaseTarget();
	}
}
