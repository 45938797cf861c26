/**
 * Global switches. With rayPicking false, every PickResult pick returns null.
 */
class Flags {

    static boolean renderShadows = false;
    static boolean renderFog = true;
    static boolean renderLighting = true;
    static boolean debugOverlay = true;
    static boolean vibration = true;
    static boolean musicEnabled = true;
    static boolean animationsEnabled = true;
    static boolean rayPicking = true;
    static boolean collisionEnabled = true;
    static boolean debugMarkers = true;
}
