/*
 * Stand-in for the JSR-184 (M3G) 3D API, which only a phone supplies. It carries the members
 * this game calls and renders nothing; Loader builds the objects from the placeholder scene.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/** Renders nothing: render clears the bound target to black. */
public class Graphics3D {
    private static final Graphics3D instance = new Graphics3D();
    private Graphics target;

    public static Graphics3D getInstance() {
        return instance;
    }

    public void bindTarget(Object target) {
        this.target = (Graphics) target;
    }

    public void render(World world) {
        int color = target.getColor();
        target.setColor(0);
        target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
        target.setColor(color);
    }

    public void releaseTarget() {
        target = null;
    }
}
