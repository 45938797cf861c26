/*
 * Builds a static grid of maze cells, each holding a point taken from a scene node, with a 4-bit
 * mask of open exits. buildGrid must run before randomCell, cellAt or chooseExit, since they all
 * read the grid. chooseExit tries exits clockwise from a random start, never straight back, and
 * stores the chosen direction in level.stage.
 */
import java.util.Random;

/**
 * Grid cell of a maze. openExits holds one bit per open exit. The shared grid is built once by
 * buildGrid.
 */
class MazeCell extends Vector3D {

    private static MazeCell[][] grid;
    private static final Random random = new Random(System.currentTimeMillis());
    private int row;
    private int col;
    // 出口位元：bit0 = 西（col - 1）、bit1 = 南（row + 1）、bit2 = 東（col + 1）、bit3 = 北（row - 1）
    private int openExits;


    /**
     * Converts the node's position with mode 4 through its parent and starts with all four exits
     * open (15).
     */
    private MazeCell(int objectId, int row, int col) {
        SceneNode node = ObjectRegistry.find(objectId);
        set(node);
        node.getParent().convertVector(this, 4);
        this.col = col;
        this.row = row;
        openExits = 15;
    }


    /**
     * ids are in row-major order: in a 5-wide grid, cell (2, 3) uses ids[13]. XOR clears the
     * border bits, so corner (0, 0) keeps mask 6, south and east.
     */
    static void buildGrid(int rows, int cols, int[] ids) {
        grid = new MazeCell[rows][cols];

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                MazeCell cell = new MazeCell(ids[row * cols + col], row, col);

                if (row == 0) {
                    cell.openExits ^= 8;
                }
                if (row == rows - 1) {
                    cell.openExits ^= 2;
                }
                if (col == 0) {
                    cell.openExits ^= 1;
                }
                if (col == cols - 1) {
                    cell.openExits ^= 4;
                }
                grid[row][col] = cell;
            }
        }
    }

    public static MazeCell randomCell() {
        // Row and column are each 0 to 4.
        return grid[Math.abs(random.nextInt() % 5)][Math.abs(random.nextInt() % 5)];
    }

    static MazeCell cellAt(int x, int y) {
        return grid[y][x];
    }

    Vector3D atAltitude(int frame) {
        this.coordZ = frame;
        return this;
    }


    /**
     * entryDir ^ 2 is the reverse direction. A cell with only west open (mask 1), entered while
     * moving east (2), returns null.
     */
    public MazeCell chooseExit(Level level, int entryDir) {
        int dir = Math.abs(random.nextInt() & 3);
        int opposite = entryDir ^ 2;
        int tries = 0;

        do {
            if (opposite != dir && (openExits & (1 << dir)) != 0) {
                level.stage = dir;

                switch (dir) {
                    case 0:
                        return grid[row][col - 1];
                    case 1:
                        return grid[row + 1][col];
                    case 2:
                        return grid[row][col + 1];
                    default:
                        return grid[row - 1][col];
                }
            }
            dir = dir + 1 & 3;
        } while (++tries < 4);
        return null;
    }
}
