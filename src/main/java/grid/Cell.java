package grid;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One slot's content on a Grid. state is 1 on the board, 2 removed while its pop still plays and
 * 0 emptied; offsetY lifts it above its spot while it drops.
 */
public abstract class Cell {

    /**
     * isRemoved() is true for both 2 and 0; isHidden() only for 0.
     */
    protected int state;
    protected int offsetY;
    Grid grid;
    int index;
    /** The running animation's type, 0 for none. */
    int animation;
    private int type;

    public int getIndex() {
        return index;
    }

    public int getColumn() {
        // Needs grid, which Grid.place sets before any use.
        return index % grid.columns;
    }

    public int getRow() {
        return index / grid.columns;
    }

    public int getType() {
        return type;
    }

    public void setType(int value) {
        type = value;
    }

    public boolean isRemoved() {
        return state != 1;
    }

    public boolean isHidden() {
        return state == 0;
    }

    public int getLeft() {
        return grid.cellLeft(index);
    }

    public int getTop() {
        // offsetY moves only the drawn top, not the slot the cell counts as.
        return grid.cellTop(index) + offsetY;
    }

    public int centerX() {
        return getLeft() + Grid.cellWidth / 2;
    }

    public int centerY() {
        return getTop() + Grid.cellHeight / 2;
    }

    public boolean matches(Cell other) {
        // Only the type is compared, so a removed cell with the same type still matches.
        return other.type == type;
    }

    public void startAnimation(int type) {
        animation = type;
    }

    /**
     * True when the animation is over; the base cell has nothing of its own to play.
     */
    public boolean updateAnimation(int type) {
        // Returning true ends the animation on the next processTurn; a subclass returns false
        // while it still plays.
        return true;
    }

    public void onExpire(int type) {
    }

    public void applyEvolution() {
    }

    public abstract void render(Graphics g);

    public abstract void initCube();

    public abstract void resetCube();

    public void saveState(DataOutputStream dos) throws IOException {
        // Four ints in this order; loadState must read the same. grid and index are not saved,
        // since Grid.place sets them on load.
        dos.writeInt(type);
        dos.writeInt(state);
        dos.writeInt(offsetY);
        dos.writeInt(animation);
    }

    public void loadState(DataInputStream dis) throws IOException {
        type = dis.readInt();
        state = dis.readInt();
        offsetY = dis.readInt();
        animation = dis.readInt();
    }
}
