/**
 * Receives integer event ids; GameScreen acts only on id 10.
 */
interface GameEventListener {

    void onEvent(int eventId);
}
