/*
 * Board cell that draws one of the cube images and runs two timed animations: a drop that slides
 * the cube down from one cell above, and a three-image sequence drawn at a fixed point. GameScreen
 * creates each Cube and sets evolveTo after large combos, and applyEvolution then turns the cube
 * into special type 6 or 7. When an animation of a type above 100 expires, the cube removes itself
 * from the board and asks the board to settle. saveState and loadState add this class's fields
 * after the base cell state.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.engine.core.runtime.Engine;
import grid.Animation;
import grid.Cell;
import grid.Grid;

final class Cube extends Cell {

    /**
     * Index of the image shown by the type-1 animation, kept in the range 0 to 2 and saved with
     * the game.
     */
    private int frame;
    private Image cubeImage;
    private Image animImage;
    private Animation timer;
    /**
     * savedX and savedY fix where animImage is drawn; they are taken from the cell centre when the
     * type-1 animation starts.
     */
    private int savedX;
    private int savedY;
    private boolean flagged;
    private boolean marked;
    private boolean upgraded;
    /**
     * 0 means no change, 6 or 7 is the type to become on the next applyEvolution, and -1 marks a
     * cube that has already evolved.
     */
    int evolveTo;
    private final GameScreen board;

    Cube(GameScreen gameScreen) {
        board = gameScreen;
        timer = new Animation();
    }

    public final void render(Graphics g) {
        if (isHidden()) {
            return;
        }
        // animImage wins over cubeImage; only initCube sets it back to null, so a cube keeps its
        // last animation image until it is reset.
        if (animImage != null) {
            g.drawImage(animImage, savedX, savedY, Graphics.HCENTER | Graphics.VCENTER);
        } else if (cubeImage != null) {
            g.drawImage(cubeImage, centerX(), centerY(), Graphics.HCENTER | Graphics.VCENTER);
        }
        // The upgrade tile is drawn on top, anchored at the cell's top-left corner rather than its
        // centre.
        if (upgraded) {
            g.drawImage(board.tileImage, getLeft(), getTop(), Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void onExpire(int type) {
        super.onExpire(type);
        // Clears the board's selection before removing the cell, so nothing keeps pointing at a
        // cube that is gone; settle(true) then lets the board refill the gap.
        if (type > 100) {
            board.selectedCube = null;
            board.removeCell(getIndex());
            board.settle(true);
        }
    }

    public final void startAnimation(int type) {
        super.startAnimation(type);
        frame = 0;
        offsetY = 0;
        // Types 6 and 3 start one cell higher and move down by animStep every 50 ms; with
        // cellHeight 60 and animStep 20, offsetY goes -60, -40, -20, 0 in three steps.
        if ((type == 6) || (type == 3)) {
            offsetY -= Grid.cellHeight;
            timer.setDuration(50);
            timer.start();
        } else if (type == 1) {
            savedX = centerX();
            savedY = centerY();
            // Loads image s0 right away, so the first frame shows before the first 100 ms tick.
            animImage = Engine.loadImage(new StringBuffer().append("/cube_").append(getType()).append("s0.png").toString());
            timer.setDuration(100);
            timer.start();
        }
    }

    public final boolean updateAnimation(int type) {
        // Returns false while the cube is still moving or cycling images, and hands back the base
        // result once its own animation has ended or for any other type.
        boolean status = super.updateAnimation(type);
        if ((type == 6) || (type == 3)) {
            if (timer.tick()) {
                offsetY += GameScreen.animStep;
                if (offsetY < 0) {
                    timer.setDuration(50);
                    timer.start();
                } else {
                    offsetY = 0;
                    return status;
                }
            }
        } else if (type == 1) {
            if (timer.tick()) {
                frame++;
                // After s0, s1 and s2 have each shown for 100 ms, frame reaches 3; it is held at 2
                // so the last image stays on screen.
                if (frame >= 3) {
                    frame = 2;
                    return status;
                }
                animImage = Engine.loadImage(new StringBuffer().append("/cube_").append(getType()).append("s").append(frame).append(".png").toString());
                timer.setDuration(100);
                timer.start();
            }
        } else {
            return status;
        }
        return false;
    }

    public final void resetCube() {
        initCube();
    }

    public final boolean matches(Cell other) {
        return super.matches(other);
    }

    public final void initCube() {
        animImage = null;
        frame = 0;
        // The type is set twice, and the final type comes from Engine.random(6); types 6 and 7 are
        // used only for evolved cubes.
        setType(-1);
        state = 1;
        evolveTo = 0;
        flagged = false;
        marked = false;
        upgraded = false;
        setType(Engine.random(6));
        cubeImage = Engine.loadImage(new StringBuffer().append("/cube_").append(getType()).append(".png").toString());
    }

    public final void saveState(DataOutputStream dos) throws IOException {
        // The order of fields written here must match the order loadState reads them in.
        super.saveState(dos);
        dos.writeInt(frame);
        dos.writeInt(savedX);
        dos.writeInt(savedY);
        dos.writeBoolean(marked);
        dos.writeBoolean(upgraded);
        dos.writeInt(evolveTo);
    }

    public final void loadState(DataInputStream dis) throws IOException {
        super.loadState(dis);
        frame = dis.readInt();
        savedX = dis.readInt();
        savedY = dis.readInt();
        marked = dis.readBoolean();
        upgraded = dis.readBoolean();
        evolveTo = dis.readInt();
        // Upgraded and marked cubes get the "x" image, and all others get the plain image. A new
        // timer is created rather than restored, so an animation that was running restarts its
        // timing.
        if (upgraded) {
            cubeImage = Engine.loadImage(new StringBuffer().append("/cube_").append(getType()).append("x.png").toString());
        } else if (marked) {
            cubeImage = Engine.loadImage(new StringBuffer().append("/cube_").append(getType()).append("x.png").toString());
        } else {
            cubeImage = Engine.loadImage(new StringBuffer().append("/cube_").append(getType()).append(".png").toString());
        }
        timer = new Animation();
    }

    /**
     * Each branch refreshes the cell, switches the type, loads the new image and sets evolveTo to
     * -1 so the change happens only once.
     */
    public final void applyEvolution() {
        super.applyEvolution();
        if (evolveTo == 6) {
            board.refreshCell(getIndex());
            setType(6);
            cubeImage = Engine.loadImage(new StringBuffer().append("/cube_").append(getType()).append(".png").toString());
            frame = 0;
            evolveTo = -1;
        }
        if (evolveTo == 7) {
            board.refreshCell(getIndex());
            setType(7);
            cubeImage = Engine.loadImage(new StringBuffer().append("/cube_").append(getType()).append(".png").toString());
            frame = 0;
            evolveTo = -1;
        }
    }
}
