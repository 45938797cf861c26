//顯示與閃爍
class Blinker {

    /**
     * A fixed pool filled by init. Each Blinker sits on one list, free or active, and each
     * list is singly linked through its own next field.
     */
    private static Blinker freeHead;
    private Blinker freeNext;
    private static Blinker activeHead;
    private Blinker activeNext;
    private SceneNode target;
    private int phase;  // 閃爍階段計數器
    private int tick;  // 當前動畫 tick 計時器
    private int interval;  // 當前幀持續 tick 數
    private int scale;  // Blinker 動畫縮放值

    // 從場景物件池中找尋指定 ID 物件，並初始化 Blinker
    private Blinker(int id) {
        target = ObjectRegistry.find(id);
        reset();
    }

    // 建立所有 Blinker
    public static void init() {
        for (int i = 0; i < SpawnTable.blinkerIds.length; i++) {
            new Blinker(SpawnTable.blinkerIds[i]);
        }
    }


    // Blinker 初始化
    private void reset() {
        // Call this only on a node that is not already on the free list, or that node gets linked
        // twice.
        tick = 0;
        phase = 0;
        target.setEnabled(false);
        freeNext = freeHead;
        freeHead = this;
    }

    // 將作用表上的所有 Blinker 放回自由表
    static void releaseAll() {
        // reset leaves activeNext untouched, so the walk can continue past a node it has just
        // freed.
        for (Blinker node = activeHead; node != null; node = node.activeNext) {
            node.reset();
        }
        activeHead = null;
    }


    //搜尋自由表頭指標節點是否存在？存在，則排入作用表第一個節點；再設定場景節點的位置（指標座標）；設定場景節點的統一縮放值；設定當前幀持續 tick 數。
    static void acquire(Vector3D pos, int scale, int interval) {
        Blinker node = freeHead;

        // An empty pool drops the request silently. The target stays hidden until interval ticks
        // have passed.
        if (node != null) {
            freeHead = node.freeNext;
            node.activeNext = activeHead;
            activeHead = node;
            node.target.copyPosition(pos);
            node.target.setUniformScale(node.scale = scale);
            node.interval = interval;
        }
    }


    //作用表上的每個節點：動畫 tick 計時器 + 1，若大於當前幀持續 tick 數，則歸零計時器並將階段計數器 + 1，再依階段：
    // 1）啟用場景節點；縮放值 = scale × 0.25；持續 2 tick
    // 2）縮放值 = scale × 0.5；持續 3 tick
    // 3）縮放值 = scale；持續 2 tick
    // 其他）從作用表移除此節點並放回自由表
    static void updateAll() {
        if (Blinker.activeHead != null) {
            Blinker prev = null;
            Blinker node = Blinker.activeHead;
            do {
                // Each stage lasts interval + 1 updates. For example, interval 2 holds a scale for
                // 3 updates.
                if (++node.tick > node.interval) {
                    node.tick = 0;
                    switch (++node.phase) {
                        case 1:
                            node.target.setEnabled(true);
                            node.target.setUniformScale(FixedMath.mul(node.scale, 16384));
                            node.interval = 2;
                            break;
                        case 2:
                            node.target.setUniformScale(FixedMath.mul(node.scale, 32768));
                            node.interval = 3;
                            break;
                        case 3:
                            node.target.setUniformScale(node.scale);
                            node.interval = 2;
                            break;
                        default:
                            if (prev != null) {
                                prev.activeNext = node.activeNext;
                            } else {
                                Blinker.activeHead = node.activeNext;
                            }
                            node.reset();
                            // activeNext still points to the successor after reset. prev stays on
                            // the last node that was kept.
                            node = node.activeNext;
                            continue;
                    }
                }
                prev = node;
                node = node.activeNext;
            } while (node != null);
        }
    }
}
