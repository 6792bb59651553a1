/*
 * Modal four-second end-of-game effect. GameScreen.endGame starts it, and it loads the game-over
 * and fade images onto the board. While it runs, each render moves board.frame up from 1 and holds
 * it at 3. On the tick where the timer ends, it switches to the game-over view.
 */
package game;

import javax.microedition.lcdui.Graphics;

import app.engine.core.runtime.Engine;
import grid.Animation;

final class GameOverEffect extends Animation
{

    private final GameScreen board;

    GameOverEffect(GameScreen gameScreen)
    {
        board = gameScreen;
    }

    public final void start()
    {
        setDuration(4000);
        setModal(true);
        board.addEffect(this);
        board.overlayImage = Engine.loadImage("/gameover.png");
        board.fadeImage = Engine.loadImage("/fadeblack.png");
        board.transitioning = true;
        board.frame = 1;
    }

    public final boolean tick()
    {
        boolean ended = super.tick();
        if (ended)
        {
            // Only the tick on which the base timer reports its end switches the view, so this
            // happens once.
            Engine.setView(Engine.lookup("view.gameover"));
        }
        return ended;
    }

    public final void render(Graphics g)
    {
        board.frame++;
        if (board.frame > 3)
        {
            board.frame = 3;
        }
    }
}
