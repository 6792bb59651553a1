/*
 * An abstract board of cells stored row-major (index = row × columns + column), driven by Engine's
 * frame, key and tap calls. A tap or FIRE reaches play, which hands the cell to the subclass's
 * explodeCluster and then to the cell's applyEvolution. processTurn finishes cell animations
 * through onExpire and drops finished effects. removeCell works in two stages: a first call marks
 * the cell and starts its pop, a second empties it. settle then drops the remaining cells and
 * refreshes the emptied slots. While any modal effect or cell animation runs, isLocked is true.
 * The board state is saved to and loaded from record 1 of STORE.
 */
package grid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import app.engine.core.runtime.Engine;

/**
 * A board of cells in columns and rows with its score, cursor and running effects. Removed cells
 * pop, and settle() lets the rest fall and refills the top of each column.
 */
public abstract class Grid {

    /**
     * Static, so it is shared by every board and read by Cell.centerX. createBoard and loadState
     * always set both to one square size.
     */
    public static int cellWidth, cellHeight;
    private static final String STORE = "game_cache";
    private static final int DEFAULT_COLOR = 0xFFFFFF;
    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * Static colour for drawNumber, changed by setFont and resetFont.
     */
    private static int fontColor = DEFAULT_COLOR;
    /**
     * Pixel offset of cell 0's top-left corner, used by cellLeft, cellTop and pointerPressed.
     */
    protected int originX, originY, areaWidth, areaHeight;
    int columns, rows;
    /**
     * Empty until createBoard or loadState fills it.
     */
    private Cell[] cells = new Cell[0];
    private final Vector effects = new Vector();
    private int score;
    /**
     * -1 means no cursor yet; getCell(-1) gives null.
     */
    private int cursor = -1;

    public abstract Cell createCell();

    public abstract void loadLevel();

    public abstract void resumeGame();

    public abstract void explodeCluster(Cell cell, boolean chainReaction);

    /**
     * A new board of createCell() cells, each dropping in.
     */
    public void createBoard(int columnCount, int rowCount, int cellSize) {
        columns = columnCount;
        rows = rowCount;
        cellWidth = cellHeight = cellSize;
        cells = new Cell[columns * rows];
        for (int i = 0; i < cells.length; i++) {
            Cell cell = place(createCell(), i);
            cell.initCube();
            // Every cell starts with drop-in animation 6, so the board stays locked until each one
            // expires.
            cell.startAnimation(6);
        }
    }

    private Cell place(Cell cell, int i) {
        cell.grid = this;
        cell.index = i;
        cells[i] = cell;
        return cell;
    }

    public int cellLeft(int i) {
        // Example: originX 20, 8 columns, cellWidth 40, i = 11 (column 3) gives 140.
        return originX + i % columns * cellWidth;
    }

    public int cellTop(int i) {
        return originY + i / columns * cellHeight;
    }

    public Cell getCell(int i) {
        // An out-of-range index, including the cursor's -1, gives null instead of throwing.
        return i >= 0 && i < cells.length ? cells[i] : null;
    }

    public int cellCount() {
        return cells.length;
    }

    public Cell cellAt(int column, int row) {
        // Off-board positions give null, so leftOf on column 0 gives null rather than wrapping to
        // the row above.
        if (column < 0 || column >= columns || row < 0 || row >= rows) {
            return null;
        }
        return cells[row * columns + column];
    }

    public Cell above(int i) {
        return cellAt(i % columns, i / columns - 1);
    }

    public Cell below(int i) {
        return cellAt(i % columns, i / columns + 1);
    }

    public Cell leftOf(int i) {
        return cellAt(i % columns - 1, i / columns);
    }

    public Cell rightOf(int i) {
        return cellAt(i % columns + 1, i / columns);
    }

    public int getScore() {
        return score;
    }

    public void setScore(int value) {
        score = value;
    }

    public void addScore(int points) {
        score += points;
    }

    public int getCursor() {
        return cursor;
    }

    /**
     * A tap plays the cell under it.
     */
    public void pointerPressed(int x, int y) {
        // The check keeps division away from negative offsets. A tap right of or below the board
        // gets null from cellAt, which play ignores. Example: originX 20, cellWidth 40, x = 100
        // gives column 2.
        if (x >= originX && y >= originY) {
            play(cellAt((x - originX) / cellWidth, (y - originY) / cellHeight));
        }
    }

    /**
     * A game action: FIRE plays the cursor's cell, the arrows move the cursor; the first key shows
     * it on the first cell.
     */
    public void keyPressed(int action) {
        Cell next = getCell(cursor);
        if (action == Canvas.FIRE) {
            // FIRE before any arrow key finds no cell and does nothing.
            play(next);
            return;
        }
        if (next == null) {
            // The first arrow puts the cursor on cell 0, whatever its direction.
            next = getCell(0);
        } else if (action == Canvas.UP) {
            next = above(cursor);
        } else if (action == Canvas.DOWN) {
            next = below(cursor);
        } else if (action == Canvas.LEFT) {
            next = leftOf(cursor);
        } else if (action == Canvas.RIGHT) {
            next = rightOf(cursor);
        }
        // A move off the edge gives null, so the cursor stays put.
        if (next != null) {
            cursor = next.index;
        }
    }

    private void play(Cell cell) {
        if (cell != null) {
            explodeCluster(cell, false);
            // applyEvolution runs after explodeCluster on the same tapped cell.
            cell.applyEvolution();
        }
    }

    /**
     * A cell on the board is marked removed and pops; a cell already removed is emptied.
     */
    public void removeCell(int i) {
        Cell cell = cells[i];
        // The first call takes an on-board cell to 2 and starts pop animation 1. Calling again on
        // a cell already at 2 or 0 sets it to 0, and only state 0 cells go to the top in settle.
        if (cell.state == 1) {
            cell.state = 2;
            cell.startAnimation(1);
        } else {
            cell.state = 0;
        }
    }

    public void update() {
    }

    /**
     * Runs every cell animation and effect for one frame. A removed cell's animation expires as
     * its type plus 100.
     */
    public void processTurn() {
        // Iterates a copy because onExpire may reorder or replace cells. The copy visits each cell
        // once, as it stood when the frame began.
        Cell[] running = new Cell[cells.length];
        System.arraycopy(cells, 0, running, 0, cells.length);
        for (int i = 0; i < running.length; i++) {
            Cell cell = running[i];
            int type = cell.animation;
            if (type != 0 && cell.updateAnimation(type)) {
                cell.animation = 0;
                // Example: pop animation 1 on a removed cell expires as 101, while drop animation
                // 3 on a cell on the board expires as 3.
                cell.onExpire(cell.isRemoved() ? 100 + type : type);
            }
        }
        Animation[] ticking = new Animation[effects.size()];
        // A copy, because finished effects are removed from the Vector during the loop.
        effects.copyInto(ticking);
        for (int i = 0; i < ticking.length; i++) {
            if (ticking[i].tick()) {
                effects.removeElement(ticking[i]);
            }
        }
    }

    /**
     * In each column the cells not emptied fall to the bottom, and each emptied slot left at the
     * top gets a new cube.
     */
    public void settle(boolean animate) {
        for (int column = 0; column < columns; column++) {
            Cell[] slots = new Cell[rows];
            // Scanning bottom-up, emptied cells fill slots from the top and the rest fill from the
            // bottom, keeping their order. Example with 4 rows, top to bottom A, empty E, B, C:
            // the result is E, A, B, C, so A falls one row.
            int top = 0, bottom = rows;
            for (int row = rows - 1; row >= 0; row--) {
                Cell cell = cells[row * columns + column];
                // Cells still popping (state 2) aren't emptied, so they fall along with the rest.
                if (cell.state == 0) {
                    slots[top++] = cell;
                } else {
                    slots[--bottom] = cell;
                }
            }
            for (int row = 0; row < rows; row++) {
                int i = row * columns + column;
                Cell cell = slots[row];
                // Compared before place overwrites the index.
                boolean moved = cell.index != i;
                place(cell, i);
                if (cell.state == 0) {
                    refreshCell(i);
                    if (animate) {
                        cell.startAnimation(6);
                    }
                } else if (moved && cell.state == 1 && animate) {
                    cell.startAnimation(3);
                }
            }
        }
    }

    /**
     * A new cube in slot i, back on the board.
     */
    public void refreshCell(int i) {
        Cell cell = cells[i];
        // The old animation is cleared first, so the refreshed slot won't report an expiry from
        // its previous cube.
        cell.animation = 0;
        cell.resetCube();
        onCellUpdate(i, cell);
    }

    public void addEffect(Animation effect) {
        // Sets startTime directly, the same as Animation.start.
        effect.startTime = System.currentTimeMillis();
        effects.addElement(effect);
    }

    public boolean hasEffects() {
        return !effects.isEmpty();
    }

    /**
     * True while a modal effect runs or a cell is still animating.
     */
    public boolean isLocked() {
        for (int i = 0; i < effects.size(); i++) {
            if (((Animation) effects.elementAt(i)).modal) {
                return true;
            }
        }
        for (int i = 0; i < cells.length; i++) {
            if (cells[i].animation != 0) {
                return true;
            }
        }
        return false;
    }

    public int[] findRowMatch(int index, Cell cell) {
        return findMatch(index, cell, 1, 0);
    }

    public int[] findColumnMatch(int index, Cell cell) {
        return findMatch(index, cell, 0, 1);
    }

    /**
     * The indexes of the unbroken run of cells matching cell through index, stepping by dx, dy.
     */
    private int[] findMatch(int index, Cell cell, int dx, int dy) {
        // If the cell at index doesn't match, the result is empty. Example: 8 columns, index 10
        // with 9, 10 and 11 matching gives [9, 10, 11], ordered left to right or top to bottom.
        if (!matches(getCell(index), cell)) {
            return new int[0];
        }
        int column = index % columns, row = index / columns;
        // Walks back to the start of the run; cellAt gives null at the edge, which stops the walk.
        while (matches(cellAt(column - dx, row - dy), cell)) {
            column -= dx;
            row -= dy;
        }
        int count = 0;
        while (matches(cellAt(column + count * dx, row + count * dy), cell)) {
            count++;
        }
        int[] run = new int[count];
        for (int i = 0; i < count; i++) {
            run[i] = (row + i * dy) * columns + column + i * dx;
        }
        return run;
    }

    private static boolean matches(Cell other, Cell cell) {
        return other != null && cell.matches(other);
    }

    public void render(Graphics g) {
        // Cells are drawn first, so effects appear on top.
        for (int i = 0; i < cells.length; i++) {
            cells[i].render(g);
        }
        for (int i = 0; i < effects.size(); i++) {
            ((Animation) effects.elementAt(i)).render(g);
        }
    }

    /**
     * Picks the named number font; its colour is the setting font.NAME.
     */
    public static void setFont(String name) {
        // A missing or non-numeric setting falls back to white.
        fontColor = Engine.getInt("font." + name, DEFAULT_COLOR);
    }

    public static void resetFont() {
        fontColor = DEFAULT_COLOR;
    }

    /**
     * Draws value at x, y by the anchor; VCENTER, which drawString refuses, is placed from the top.
     */
    public static void drawNumber(Graphics g, int value, int x, int y, int anchor) {
        g.setFont(FONT);
        g.setColor(fontColor);
        // Example: with a font height of 20, y = 100 and VCENTER|HCENTER, the number is drawn at y
        // = 90 as TOP|HCENTER.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= FONT.getHeight() / 2;
            anchor = anchor - Graphics.VCENTER + Graphics.TOP;
        }
        g.drawString(String.valueOf(value), x, y, anchor);
    }

    /**
     * The layout is columns, rows, cell size, score, cursor, then each cell; loadState reads it
     * back in the same order. Effects aren't written.
     */
    public void saveState(DataOutputStream dos) throws IOException {
        dos.writeInt(columns);
        dos.writeInt(rows);
        dos.writeInt(cellWidth);
        dos.writeInt(score);
        dos.writeInt(cursor);
        for (int i = 0; i < cells.length; i++) {
            cells[i].saveState(dos);
        }
    }

    public void loadState(DataInputStream dis) throws IOException {
        columns = dis.readInt();
        rows = dis.readInt();
        cellWidth = cellHeight = dis.readInt();
        score = dis.readInt();
        cursor = dis.readInt();
        // Fresh cells from createCell are placed and then read their own fields.
        cells = new Cell[columns * rows];
        for (int i = 0; i < cells.length; i++) {
            place(createCell(), i).loadState(dis);
        }
    }

    public void saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            saveState(new DataOutputStream(bytes));
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // The first save adds record 1, and later saves overwrite it. Any failure is ignored.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public void loadGame() {
        try {
            // With nothing saved, opening throws, and the board is left as it was.
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            loadState(new DataInputStream(new ByteArrayInputStream(data)));
        } catch (Exception e) {
        }
    }

    /**
     * Called by refreshCell after each new cube; it does nothing here.
     */
    public void onCellUpdate(int index, Cell cell) {
    }

    public void onResize(int width, int height) {
    }
}
