package grid;

import javax.microedition.lcdui.Graphics;

/**
 * A timed effect or timer: its clock runs from start() for the set duration, split into equal
 * frames. A modal effect locks the board while it runs.
 */
public class Animation {

    /**
     * Package visible so Grid.addEffect can set the start when the effect is added.
     */
    long startTime;
    boolean modal;
    /**
     * 0 makes tick() true at once; getFrame() divides by it, so it needs a positive duration.
     */
    private int duration;
    private int frameCount = 1;
    private int x;
    private int y;

    public void setDuration(int ms) {
        duration = ms;
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    /**
     * True once the duration has passed since the start.
     */
    public boolean tick() {
        return System.currentTimeMillis() - startTime >= duration;
    }

    public void render(Graphics g) {
    }

    public void setModal(boolean value) {
        modal = value;
    }

    public void setFrameCount(int count) {
        frameCount = count;
    }

    /**
     * The running one of the equal slices of the duration; the last one is held.
     */
    public int getFrame() {
        // Computed in long so a long run can't overflow. Example: 300 ms and 3 frames give frame 2
        // at 250 ms; at 400 ms the 4 is held at 2.
        int frame = (int) ((System.currentTimeMillis() - startTime) * frameCount / duration);
        return frame < frameCount ? frame : frameCount - 1;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int value) {
        x = value;
    }

    public void setY(int value) {
        y = value;
    }

    public void moveBy(int dx, int dy) {
        x += dx;
        y += dy;
    }
}
