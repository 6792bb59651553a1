/*
 * Sparkle shown near a cube that is special or has a match, at a random offset from the cube's
 * centre. Its duration and frame count are slightly randomized. Only frames 0 to 3 draw anything,
 * using the "/shineN.png" image for the current frame, and nothing is drawn once the cube has been
 * removed.
 */
package game;

import javax.microedition.lcdui.Graphics;

import app.engine.core.runtime.Engine;
import grid.Animation;

final class ShineEffect extends Animation
{

    private Cube cube;
    private final GameScreen board;

    ShineEffect(GameScreen gameScreen)
    {
        board = gameScreen;
    }

    final void start(Cube c)
    {
        cube = c;
        setDuration(1000 + Engine.random(200));
        setFrameCount(6 + Engine.random(2));
        setX(c.centerX() + (Engine.random(20) - 10));
        setY(c.centerY() + (Engine.random(20) - 10));
        board.addEffect(this);
    }

    public final void render(Graphics g)
    {
        if (getFrame() <= 3 && !cube.isRemoved())
        {
            g.drawImage(Engine.loadImage(new StringBuffer().append("/shine").append(getFrame()).append(".png").toString()),
                        getX(), getY(), Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public final boolean tick()
    {
        return super.tick();
    }
}
