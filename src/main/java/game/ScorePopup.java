/*
 * Floating number for the points of one combo. It starts at the cube's centre and moves one pixel
 * up and left on each render during its 2-second, 10-frame life. From frame 8 on it is drawn in
 * the "numf" font, and the default font is restored after drawing.
 */
package game;

import javax.microedition.lcdui.Graphics;

import grid.Animation;
import grid.Grid;

final class ScorePopup extends Animation
{

    private int value;
    private final GameScreen board;

    ScorePopup(GameScreen gameScreen)
    {
        board = gameScreen;
    }

    final void launch(int points, Cube cube)
    {
        value = points;
        setDuration(2000);
        setFrameCount(10);
        setX(cube.centerX());
        setY(cube.centerY());
        board.addEffect(this);
    }

    public final void render(Graphics g)
    {
        if (getFrame() >= 8)
        {
            Grid.setFont("numf");
        }
        Grid.drawNumber(g, value, getX(), getY(), Graphics.HCENTER | Graphics.VCENTER);
        moveBy(-1, -1);
        if (getFrame() >= 8)
        {
            Grid.resetFont();
        }
    }
}
