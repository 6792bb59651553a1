/*
 * Modal effect shown once the level goal is reached. show clears the menu views, stores the next
 * level number and its goal in engine settings, and starts a three-second timer. While moves
 * remain, every second tick turns one unused move into 100 points. Once the timer has ended with
 * all moves used, it stores the score, moves the board to the next level and opens either the
 * level ad view or the default view.
 */
package game;

import app.engine.core.runtime.Engine;
import grid.Animation;

final class LevelClearEffect extends Animation
{

    private int ticks;
    private final GameScreen board;

    LevelClearEffect(GameScreen gameScreen)
    {
        board = gameScreen;
    }

    final void show()
    {
        setModal(true);
        Engine.setView("");
        Engine.setBackView(Engine.blankView);
        Engine.setAltView("");
        Engine.setAltBackView(Engine.blankView);
        board.levelComplete = true;
        Engine.putString("level.next", String.valueOf(board.level + 1));
        Engine.putString("level.clear", String.valueOf(GameScreen.goalForLevel(board.level + 1)));
        setDuration(3000);
        board.addEffect(this);
        ticks = 0;
    }

    public final boolean tick()
    {
        boolean ended = super.tick();
        // The level advances only once both the timer has ended and all moves are used up; until
        // then leftover moves keep being converted.
        if (ended && board.movesUsed >= board.moveLimit)
        {
            board.levelComplete = false;
            Engine.putString("level.score", String.valueOf(board.getScore()));
            board.nextLevel();
            if (board.showAd)
            {
                Engine.setView(Engine.lookup("view.ad-level"));
            }
            else
            {
                Engine.setView(Engine.defaultView());
            }
        }
        else if (board.movesUsed < board.moveLimit)
        {
            // Remaining moves are converted into bonus points.
            ticks++;
            // Five unused moves become 500 points over ten ticks; the shown score jumps straight
            // to the new total.
            if (ticks >= 2)
            {
                board.movesUsed++;
                board.setScore(board.getScore() + 100);
                board.displayScore = board.getScore();
                ticks = 0;
            }
        }
        return ended;
    }
}
