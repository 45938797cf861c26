import javax.microedition.lcdui.Graphics;

/**
 * Missile pickups of the training run, marked over the 3D view. Each one flown within reach gives
 * the player three missiles, so the four that startTraining places take its ten missiles to the 22
 * that the last training step asks for.
 */
class Hud {
    private static final Vector3D[] pickups = new Vector3D[4];
    private static final int[] reach = new int[4];
    private static int count;

    static void init() {
        for (int i = 0; i < pickups.length; i++)
            pickups[i] = new Vector3D();
        reset();
    }

    static void reset() {
        count = 0;
    }

    /**
     * The world position is copied, since callers pass a shared vector. scale is the reach in
     * 16.16. Once all four slots are taken, further pickups are dropped.
     */
    static void place(Vector3D position, int scale) {
        if (count < pickups.length) {
            pickups[count].set(position);
            reach[count++] = scale;
        }
    }

    static void update() {
        Turret player = App.gameCanvas.player;
        for (int i = count; --i >= 0;) {
            // Both sides are squared distances.
            if (player.anchor.squaredDistanceTo(pickups[i]) < FixedMath.square(reach[i])) {
                player.addShots(3);
                // The last pickup moves into the freed slot.
                pickups[i].set(pickups[--count]);
                reach[i] = reach[count];
            }
        }
    }

    static void draw(Graphics g) {
        Turret player = App.gameCanvas.player;
        g.setColor(0x00ff00);
        for (int i = 0; i < count; i++) {
            // Only pickups in front of the camera, more than 1.0 away, are marked.
            if (player.projectToScreen(pickups[i]) > 65536)
                g.drawArc(player.screenX - 3, player.screenY - 3, 6, 6, 0, 360);
        }
    }
}
