/*
 * Keeps a grid of pipe tiles whose four-bit masks mark open ends, built empty, as a random solved
 * layout, or from a packed record. generateTiles fills cells row by row so every end meets its
 * neighbour; load parses a whole chunk into a static 1000-entry cache and hands out copies.
 * rotateTile changes one tile, while isValid and getConnections test current tile bits against
 * neighbours. The values array keeps the bits from construction or copying, and no method here
 * updates it afterwards.
 */
package com.belleren.ixi.puzzle;

import com.belleren.core.RandomUtil;
import com.belleren.game.GameAssets;

public class PipeGrid {
    public static final int[] bitWeights = new int[]{
            1,
            4,
            4,
            4,
            4,
            2,
            4,
            4,
            4,
            4,
            2,
            4,
            4,
            4,
            4,
            1
    };


    public int getTier() {
        return tier;
    }

    public void setTier(int tier) {
        this.tier = tier;
    }



    /**
     * Set by load from the record and kept by the copy constructor; a random grid leaves tier and
     * level at 0.
     */
    private int tier;
    private int level;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    // True when every open pipe end meets a matching end of its neighbour.
    public boolean isValid(int row, int column) {

        // Walks breadth-first from each non-empty tile not yet reached, checking every set bit of
        // each dequeued tile against the facing bit of its neighbour; the first end facing off the
        // grid or an unmatched neighbour returns false. Separate networks are walked in turn and
        // need not be joined.
        boolean[][] visited = new boolean[getRows()][getColumns()];
        // Cells are marked before being queued, so each enters at most once and rows*columns slots
        // suffice.
        int[][] queue = new int[getRows() * getColumns()][2];
        int head = 0;
        int tail = -1;
            for (int i = 0; i < getRows(); ++i) {
                for (int j = 0; j < getColumns(); ++j) {
                    if (!visited[i][j] && (tiles[i][j].bits != 0)) {
                    visited[i][j] = true;
                    queue[++tail] = new int[]{i, j};
                    while(head <= tail) {
                        int[] point = queue[head++];
                        int curTile = tiles[point[0]][point[1]].bits;
                        if ((curTile >> 3 & 1) == 1) {
                            // The bounds test short-circuits before the array read, so an up end
                            // on row 0 fails at once; queued neighbours already have the facing
                            // bit, so they are never empty.
                            if (!(point[0] > 0 && ((tiles[point[0] - 1][point[1]].bits >> 1 & 1) == 1)))
                                return false;
                            if (!visited[point[0] - 1][point[1]]) {
                                visited[point[0] - 1][point[1]] = true;
                                queue[++tail] = new int[]{point[0] - 1, point[1]};
                            }
                        }
                        if ((curTile >> 2 & 1) == 1) {
                            if (!(point[1] < getColumns() - 1 && ((tiles[point[0]][point[1] + 1].bits & 1) == 1)))
                                return false;
                            if (!visited[point[0]][point[1] + 1]) {
                                visited[point[0]][point[1] + 1] = true;
                                queue[++tail] = new int[]{point[0], point[1] + 1};
                            }
                        }
                        if ((curTile >> 1 & 1) == 1) {
                            if (!(point[0] < getRows() - 1 && ((tiles[point[0] + 1][point[1]].bits >> 3 & 1) == 1)))
                                return false;
                            if (!visited[point[0] + 1][point[1]]) {
                                visited[point[0] + 1][point[1]] = true;
                                queue[++tail] = new int[]{point[0] + 1, point[1]};
                            }
                        }
                        if ((curTile & 1) == 1) {
                            if (!(point[1] > 0 && ((tiles[point[0]][point[1] - 1].bits >> 2 & 1) == 1)))
                                return false;
                            if (!visited[point[0]][point[1] - 1]) {
                                visited[point[0]][point[1] - 1] = true;
                                queue[++tail] = new int[]{point[0], point[1] - 1};
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    private final int rows;
    private final int columns;

    private final int[][] values;

    public int getRows() {
        return rows;
    }

    // Sides where the tile or its left-rotated form has an end without a matching neighbour.
    public int getConnections(int i, int j) {
        // Example: bits 4 at (0,0) with a right neighbour showing its left bit: rotateLeft gives
        // 8, so up and right are tested; up has no neighbour and right matches, giving 8.
        int tileBits = tiles[i][j].bits;
        int turn = PipeTile.rotateLeft(tileBits);

        int openSides = 0;
        if (((turn >> 3 & 1) == 1 || (tileBits >> 3 & 1) == 1) && !(i > 0 && ((tiles[i - 1][j].bits >> 1 & 1) == 1)))
            openSides |= 8;
        if (((turn >> 2 & 1) == 1 || (tileBits >> 2 & 1) == 1) && !(j < getColumns() - 1 && ((tiles[i][j + 1].bits & 1) == 1)))
            openSides |= 4;
        if (((turn >> 1 & 1) == 1 || (tileBits >> 1 & 1) == 1) && !(i < getRows() - 1 && ((tiles[i + 1][j].bits >> 3 & 1) == 1)))
            openSides |= 2;
        if ((( turn & 1) == 1 || (tileBits & 1) == 1) && !(j > 0 && ((tiles[i][j - 1].bits >> 2 & 1) == 1)))
            openSides |= 1;
        return openSides;
    }

    public int getColumns() {
        return columns;
    }

    public int getTileBits(int row, int column) {
        return tiles[row][column].bits;
    }

    /**
     * Returns the live array, not a copy; rotateTile does not update it.
     */
    public int[][] getValues() {
        return values;
    }

    public PipeTile[][] tiles;

    public PipeGrid(int rows, int columns, boolean fast) {
        this.rows = rows;
        this.columns = columns;
        values = new int[rows][columns];
        // Without fast every tile starts at 0 and values stays all zeros; load fills the tiles
        // afterwards.
        if (fast) {
            tiles = generateTiles(rows, columns);
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < columns; j++) {
                    values[i][j] = tiles[i][j].bits;
                }
            }
        } else {
            tiles = new PipeTile[rows][columns];
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < columns; j++) {
                    tiles[i][j] = new PipeTile(i, j, 0);
                }
            }
        }
    }

    /**
     * New PipeTile objects keep rotations on the copy from reaching the source; values is rebuilt
     * from the source's current bits.
     */
    public PipeGrid(PipeGrid pipeGrid) {
        rows = pipeGrid.rows;
        columns = pipeGrid.columns;
        level = pipeGrid.level;
        tier = pipeGrid.tier;
        tiles = new PipeTile[rows][columns];
        values = new int[rows][columns];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                tiles[i][j] = new PipeTile(i, j, pipeGrid.tiles[i][j].bits);
                values[i][j] = tiles[i][j].bits;
            }
        }
    }

    /**
     * Clockwise quarter turn; four calls restore the tile. Example: 9 (up, left) becomes 12 (up,
     * right).
     */
    public void rotateTile(int row, int column) {
        tiles[row][column].bits = PipeTile.rotateRight(tiles[row][column].bits);
    }





    // Retries until empty, full and single-ended tiles each stay within a sixth of the grid.
    public static PipeTile[][] generateTiles(int rows, int columns) {
        // The array is reused across retries; each attempt writes every cell it reads, since reads
        // reach only cells above or to the left.
        PipeTile[][] tiles = new PipeTile[rows][columns];

        while (true) {
            int fullCount = 0;
            int singleCount = 0;
            int emptyCount = 0;
            outer:
            for (int i = 0; i < rows; ++i) {
                for (int j = 0; j < columns; ++j) {
                    int tileBits = RandomUtil.nextRandomInt(16);
                    // Ends facing off the grid are cleared, then up and left are forced to match
                    // the tiles above and to the left, so a finished grid has no unmatched end.
                    if (i == 0) tileBits = tileBits & ~(1 << 3);
                    if (i == rows - 1) tileBits = tileBits & ~(1 << 1);
                    if (j == 0) tileBits = tileBits & ~(1);
                    if (j == columns - 1) tileBits = tileBits & ~(1 << 2);
                    if (i > 0) {
                        if ((tiles[i - 1][j].bits >> 1 & 1) == 1) {
                            tileBits = tileBits | 1 << 3;
                        } else {
                            tileBits = tileBits & ~(1 << 3);
                        }
                    }
                    if (j > 0) {
                        if ((tiles[i][j - 1].bits >> 2 & 1) == 1) {
                            tileBits = tileBits | 1;
                        } else {
                            tileBits = tileBits & ~1;
                        }
                    }
                    // Counting happens before the tile is stored, so the tile that exceeds a limit
                    // is dropped and the attempt abandoned.
                    if (tileBits == 0) ++emptyCount;
                    else if (tileBits == 15) ++fullCount;
                    else if (PipeTile.countBits(tileBits) == 1) ++singleCount;
                    // The limit is rows*columns/6 in integer division: 36 tiles allow 6 of each
                    // kind, and grids under six tiles allow none.
                    if (emptyCount > rows * columns / 6) break outer;
                    if (singleCount > rows * columns / 6) break outer;
                    if (fullCount > rows * columns / 6) break outer;
                    tiles[i][j] = new PipeTile(i, j, tileBits);
                }
            }
            // Repeating the checks tells an abandoned attempt from a complete one.
            if (emptyCount > rows * columns / 6) continue;
            if (singleCount > rows * columns / 6) continue;
            if (fullCount > rows * columns / 6) continue;
            return tiles;
        }

    }


    private static final int cacheSize = 1000;
    public static PipeGrid[] cache;

    /**
     * cachedSeed and cachedChunk name the chunk held in cache; -1 in both means none is loaded
     * yet.
     */
    public static int cachedSeed = -1;

    public static int cachedChunk = -1;

    public static PipeGrid load(int seed, int index) {
        // The shared array is allocated only while nothing has been loaded.
        if ((cachedSeed == -1) && (cachedChunk == -1))
            cache = new PipeGrid[cacheSize];
        // Example: index 2345 gives chunk 2, record 345.
        int chunk = index / cacheSize;
        int record = index % cacheSize;
        // A new seed or chunk replaces all 1000 entries; records vary in length, so the chunk is
        // parsed from its start.
        if ((seed != cachedSeed) || (chunk != cachedChunk)) {
            byte[] bytes = GameAssets.loadPackBytes(seed, chunk);
            cachedSeed = seed;
            cachedChunk = chunk;
            int pos = 0;
            for (int i = 0; i < cacheSize; ++i) {
                // Each record is rows, columns, rows times columns tile bytes, then level, tier
                // and one more byte.
                int rows = bytes[pos++];
                int columns = bytes[pos++];
                cache[i] = new PipeGrid(rows, columns, false);
                for (int j = 0; j < rows; ++j) {
                    for (int k = 0; k < columns; ++k) {
                        cache[i].tiles[j][k].bits = bytes[pos++];
                    }
                }

                int level = bytes[pos++];
                int tier = bytes[pos++];
                // each record ends with one more byte that is not read
                pos++;
                cache[i].setLevel(level);
                cache[i].setTier(tier);
            }
        }
        // A copy keeps caller rotations out of the cache and rebuilds values, which stays zero in
        // cached grids.
        return new PipeGrid(cache[record]);
    }

}
