/**
 * Global switches, all true except showFps; PickResult finds no hits while rayPicking is false.
 */
class Flags {

    static boolean showFps = false;
    static boolean updateWorld = true;
    static boolean updatePlayer = true;
    static boolean targetScanning = true;
    static boolean showStateScreen = true;
    static boolean levelsEnabled = true;
    static boolean missilesEnabled = true;
    static boolean rayPicking = true;
    static boolean showReticle = true;
    static boolean debugMarkers = true;
}
