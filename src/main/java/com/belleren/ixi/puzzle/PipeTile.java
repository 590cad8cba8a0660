/*
 * Holds a tile's position and four-bit end mask; rotateRight turns a mask clockwise, rotateLeft
 * counter-clockwise (the 0x10 mask drops the shifted-out up bit), and countBits counts its ends.
 */
package com.belleren.ixi.puzzle;

// Connection bits: 8 up, 4 right, 2 down, 1 left.
public class PipeTile {

    public int row, column;

    public int bits;

    public PipeTile(int row, int column, int bits) {
        this.row = row;
        this.column = column;
        this.bits = bits;
    }

    public static int rotateRight(int bits) {
        return (bits >> 1) | ((bits & 1) << 3);
    }

    public static int rotateLeft(int bits) {
        return (bits << 1 | bits >> 3) & ~0x10;
    }

    public static int countBits(int bits) {
        return (bits >> 3 & 1) + (bits >> 2 & 1) + (bits >> 1 & 1) + (bits & 1);
    }
}
