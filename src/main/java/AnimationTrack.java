/*
 * Wraps one M3G AnimationController and the Object3D it animates, and keeps every playing track on
 * a static singly linked list that starts at head. play links a track in and gives its controller
 * full weight. updateAll uses the shared globalTime set by setCurrentTime to animate each listed
 * model; once a track's progress reaches 65536 it stops the track and calls its FinishListener.
 * Progress is 16.16 fixed point: scale, computed on the first play from the active interval, maps
 * controller position to 0..65536, and seek maps a progress value back to a position.
 */
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.Object3D;

public final class AnimationTrack {

    /**
     * Shared world time, in milliseconds truncated to int, passed to every controller call;
     * setCurrentTime overwrites it and play resets it from the clock.
     */
    private static int globalTime = (int) System.currentTimeMillis();

    /**
     * First playing track, with the rest linked through next; null when no track is playing.
     */
    private static AnimationTrack head;
    private final AnimationController controller;
    private final Object3D model;
    private AnimationTrack next;
    /**
     * Last controller position read by getProgress or stop, or stored by seek; play resumes from
     * it.
     */
    private float position;
    /**
     * Length of the controller's active interval; stays 0 until the first play, so a seek before
     * then stores position 0.
     */
    private float duration;
    /**
     * 65536 divided by duration, so position × scale is 16.16 progress: duration 2000 gives scale
     * 32.768, and position 1000 then gives 32768, halfway.
     */
    private float scale;
    private FinishListener listener;
    /**
     * Set true by the constructor; it is package-visible, so clearing it makes stop keep the
     * stopped position instead of rewinding.
     */
    boolean looping;


    private AnimationTrack(AnimationController controller, Object3D model) {
        this.controller = controller;
        this.model = model;
        looping = true;
    }

    public static final AnimationTrack create(Scene3D scene, int id, Object3D model) {
        AnimationController ac = (AnimationController) scene.group.find(id);
        // Zero weight keeps the controller from affecting the model until play gives it weight.
        ac.setWeight(0.0F);
        return new AnimationTrack(ac, model);
    }


    static final void setCurrentTime(int time) {
        globalTime = time;
    }

    //更新所有播放中的動畫：以 globalTime 套用物件動畫狀態。
    //動畫結束判定：播放結束則停止動畫，並通知結束監聽者。
    static final void updateAll() {
        AnimationTrack next;
        for (AnimationTrack track = head; track != null; track = next) {
            // next is saved first because stop, called below, clears track.next.
            next = track.next;
            track.model.animate(globalTime);
            // Uses >= because the controller position keeps advancing past the end between
            // updates.
            if (track.getProgress() >= 65536) {
                track.stop();
                if (track.listener != null) {
                    track.listener.onFinished(track);
                }
            }
        }
    }

    void setListener(FinishListener listener) {
        this.listener = listener;
    }

    //動畫放映：加入播放串列；首次播放時計算動畫長度與縮放；間隔歸零；設定動畫控制器動畫時間；設定動畫控制器比重 = 1（最高比重）。
    public final void play() {
        AnimationTrack track;
        // The loop has an empty body and only walks the list to see whether this track is already
        // on it, so a second play does not link it twice.
        for (track = head; track != null && track != this; track = track.next) ;
        if (track != this) {
            this.next = head;
            head = this;
        }
        // Runs on the first play only, unless the interval is shorter than 1.
        if (duration < 1.0F) {
            scale = 65536.0F / (duration = controller.getActiveIntervalEnd() - controller.getActiveIntervalStart());
        }
        // In M3G, equal start and end make the controller active at all times.
        controller.setActiveInterval(0, 0);
        // Restarts globalTime from the clock and pins the stored position to that time, so
        // playback resumes from position.
        controller.setPosition(position, globalTime = (int) System.currentTimeMillis());
        controller.setWeight(1.0F);
    }

    //動畫停止：從播放串列移除；紀錄當前位置；若 looping 則將動畫時間設回開頭並套用物件動畫狀態；設定動畫控制器比重 = 0（最低比重）。
    public final void stop() {
        if (head != this) {
            AnimationTrack track;
            // Finds the predecessor; if this track is not on the list, the walk ends at null and
            // nothing is unlinked.
            for (track = head; track != null && track.next != this; track = track.next) ;
            if (track != null) {
                track.next = next;
            }
        } else {
            head = next;
        }
        next = null;
        // Recorded before any rewind, so a later play resumes from here; a looping track
        // rewinds it too, so it plays from the start again.
        position = controller.getPosition(globalTime);
        if (looping) {
            controller.setPosition(position = 0.0F, globalTime);
            model.animate(globalTime);
        }
        controller.setWeight(0.0F);
    }


    //取得動畫控制器狀態：控制器比重 > 0.0F 且播放進度未達結尾時回傳 1，否則回傳 0。
    public final int isPlaying() {
        // getProgress also refreshes position as a side effect.
        return controller.getWeight() > 0.0F && getProgress() < 65536 ? 1 : 0;
    }

    //取得動畫撥放進度：紀錄當前位置，回傳 16.16 定點進度（65536 為結尾）。
    public final int getProgress() {
        // Before the first play scale is 0, so this returns 0.
        return (int) ((position = controller.getPosition(globalTime)) * scale);
    }


    //依 16.16 定點進度（65536 為結尾）設定動畫位置；播放中則立即套用。
    public final void seek(int time) {
        // 1.5258789E-5 is 1/65536, so seek(32768) with duration 2000 stores position 1000. When
        // the track is not playing, the value waits for the next play.
        position = time * 1.5258789E-5F * duration;
        if (isPlaying() == 1)
            controller.setPosition(position, globalTime);
    }
}
