/*
 * Match-three board built on Grid. explodeCluster takes a cube, clears its connected same-type
 * group (or blasts the area around a special cube), scores the combo and uses a move. processTurn
 * then checks for a cleared level, for running out of moves and for no merges being left, saves
 * the game, and may trigger ads and shine effects. loadLevel reads the layout from engine settings
 * and either restores a saved game or builds a new 8 by 8 board. The package-visible counters are
 * shared with LevelClearEffect and GameOverEffect, which change them while they run.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.engine.core.runtime.AdManager;
import app.engine.core.runtime.Engine;
import grid.Cell;
import grid.Grid;

/**
 * Match-three board built on Grid: tracks the level goal, moves used, score and the game-over and
 * level-complete overlays, and saves enough state to resume a game.
 */
public final class GameScreen extends Grid {

    /**
     * Index of the cell that gets a red frame, or -1 for none.
     */
    private int selected = -1;
    private int phase = 1;
    private int storedValue;
    boolean transitioning;
    int level = 1;
    int movesUsed = 0;
    int moveLimit = 20;
    static int animStep = 4;
    int displayScore;
    Image tileImage;
    Image overlayImage;
    Cube selectedCube = null;
    Image fadeImage;
    int frame;
    private boolean gameOver;
    private boolean noCombos;
    private Image background;
    private boolean boardReady;
    boolean levelComplete;
    private int progress;
    private int goal;
    boolean showAd = false;

    /**
     * Default pixel positions of the on-screen counters and the move bar; loadLevel replaces each
     * one with its engine setting when that setting exists.
     */
    private int toClearX = 312,  toClearY = 574;
    private int scoreX = 298,  scoreY = 138;
    private int moveNumX = 46,  moveNumY = 540;
    private int levelX = 124,  levelY = 138;
    private int moveBarX = 73,  moveBarY = 537;
    private int moveBarWidth = 260,  moveBarHeight = 7;
    /**
     * By default the grid is a square as wide as the screen.
     */
    private int gridX = 1,  gridY = 150,  gridWidth = Engine.screenWidth, gridHeight = gridWidth;

    public final Cell createCell() {
        return new Cube(this);
    }

    public final void loadLevel() {
        showAd = false;
        transitioning = false;
        frame = 1;
        levelComplete = false;
        Engine.setView("$menu");
        Engine.setBackView(Engine.lookup("view.main"));
        moveNumX = Engine.getInt("x.movenum", moveNumX);
        moveNumY = Engine.getInt("y.movenum", moveNumY);
        toClearX = Engine.getInt("x.toclear", toClearX);
        toClearY = Engine.getInt("y.toclear", toClearY);
        scoreX = Engine.getInt("x.score", scoreX);
        scoreY = Engine.getInt("y.score", scoreY);
        levelX = Engine.getInt("x.level", levelX);
        levelY = Engine.getInt("y.level", levelY);
        moveBarX = Engine.getInt("x.move", moveBarX);
        moveBarY = Engine.getInt("y.move", moveBarY);
        moveBarWidth = Engine.getInt("w.move", moveBarWidth);
        moveBarHeight = Engine.getInt("h.move", moveBarHeight);
        gridX = Engine.getInt("x.grid", gridX);
        gridY = Engine.getInt("y.grid", gridY);
        gridWidth = Engine.getInt("w.grid", gridWidth);
        gridHeight = Engine.getInt("h.grid", gridHeight);
        originX = gridX;
        originY = gridY;
        areaWidth = gridWidth;
        areaHeight = gridHeight;
        // Cells are square, with one eighth of the grid height each; a grid 480 pixels high gives
        // 60-pixel cells.
        int gridSize = gridHeight / 8;
        setScore(0);
        displayScore = getScore();
        gameOver = false;
        noCombos = false;
        goal = goalForLevel(level);
        boardReady = true;
        // resumeGame sets a non-empty "game.resume" and endGame clears it, so a saved unfinished
        // game is reloaded instead of starting a new board.
        if (Engine.getString("game.resume", "").length() > 0) {
            loadGame();
        } else {
            createBoard(8, 8, gridSize);
        }
        // Set after the board exists so cellHeight is known; a drop animation then covers one cell
        // in three steps.
        animStep = cellHeight / 3;
        background = Engine.loadImage("/gamebg.png");
        tileImage = Engine.loadImage("10x.png");
    }

    /**
     * Saves only a game still in progress, and marks it so the next loadLevel resumes it. When ads
     * are switched on and AdManager's status is not 2, it blocks for 2.5 seconds, and an
     * interruption of that wait is ignored.
     */
    public final void resumeGame() {
        if (!gameOver) {
            saveGame();
            Engine.putString("game.resume", "true");
            String adsOn = Engine.getString("adson", "");
            if (adsOn.length() > 0 && AdManager.getStatus() != 2) {
                try {
                    Thread.sleep(2500L);
                } catch (Exception e) {
                }
            }
        }
    }

    // Number of cubes that must be cleared to finish the given level.
    static int goalForLevel(int lvl) {
        // Level 1 needs 30 cubes and each level up to 7 adds 5, so level 7 needs 60. After that
        // each level adds one, so level 8 needs 61 and level 9 needs 62.
        if (lvl <= 7) return 1 + (lvl - 1) * 5 + 29;
        return 60 + (lvl - 7);
    }

    final void nextLevel() {
        // Resets only the per-level counters; the score is kept and the board is not rebuilt here.
        transitioning = false;
        frame = 1;
        gameOver = false;
        noCombos = false;
        level++;
        goal = goalForLevel(level);
        progress = 0;
        movesUsed = 0;
        phase = 1;
    }

    public final void render(Graphics g) {
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        super.render(g);
        Cell cube;
        // The cursor frame is inset by one pixel and hidden once a level-complete or game-over
        // overlay is up.
        if (((cube = getCell(getCursor())) != null) && !levelComplete && !gameOver) {
            g.setColor(255, 0, 0);
            g.drawRect(cellLeft(cube.getIndex()) + 1, cellTop(cube.getIndex()) + 1, cellWidth - 3, cellHeight - 3);
        }
        // The shown score counts up toward the real score on each frame: 110 when more than 100
        // behind, 10 when more than 10 behind, and 1 otherwise. A gap of 101 closes in one frame
        // (100 then 1), and a gap of 150 drops to 40.
        if (displayScore < getScore()) {
            if (displayScore + 100 < getScore()) {
                displayScore += 100;
            }
            if (displayScore + 10 < getScore()) {
                displayScore += 10;
            } else {
                displayScore++;
            }
        }
        if (selected >= 0) {
            g.setColor(255, 0, 0);
            g.drawRect(cellLeft(getCell(selected).getIndex()) + 1, cellTop(getCell(selected).getIndex()) + 1, cellWidth - 3, cellHeight - 3);
        }
        setFont("green");
        // Clamped so the "to clear" counter never goes negative after a big final combo.
        if (progress > goal) {
            progress = goal;
        }
        // Each combo uses one move, however many cubes it clears.
        int movesLeft = moveLimit - movesUsed;
        if (movesLeft <= 0) {
            movesLeft = 0;
        }
        drawNumber(g, goal - progress, toClearX, toClearY, Graphics.HCENTER | Graphics.VCENTER);
        drawNumber(g, level, levelX, levelY, Graphics.BOTTOM | Graphics.RIGHT);
        drawNumber(g, displayScore, scoreX, scoreY, Graphics.BOTTOM | Graphics.RIGHT);
        drawNumber(g, movesLeft, moveNumX, moveNumY, Graphics.HCENTER | Graphics.VCENTER);
        resetFont();
        // The darker bar reaches one move past the lighter one, showing the move about to be used.
        // With width 260 and a limit of 20 moves, each move is 13 pixels.
        float ratio = (float) moveBarWidth / moveLimit;
        // With width 260, a limit of 20 and 5 moves used, the darker bar is 78 pixels wide and the
        // lighter one 65.
        float nextWidth = ratio * movesUsed + ratio;
        float usedWidth = ratio * movesUsed;
        // The clip keeps both fills one pixel inside the bar's edge.
        g.setClip(moveBarX + 1, moveBarY + 1, moveBarWidth - 2, moveBarHeight - 2);
        g.setColor(2381855);
        g.fillRect(moveBarX, moveBarY, (int) nextWidth, moveBarHeight);
        g.setColor(2948630);
        g.fillRect(moveBarX, moveBarY, (int) usedWidth, moveBarHeight);
        Engine.resetClip(g);
        // Level complete takes priority over game over. The overlay image is loaded again on each
        // frame, and nothing is drawn when neither state holds.
        if (levelComplete) {
            overlayImage = Engine.loadImage("/levelcomplete.png");
        } else if (gameOver) {
            if (noCombos) {
                overlayImage = Engine.loadImage("/nocombos.png");
            } else {
                overlayImage = Engine.loadImage("/gameover.png");
            }
        } else {
            return;
        }
        g.drawImage(overlayImage, Engine.screenWidth >> 1, Engine.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void update() {
        if (isLocked()) {
            return;
        }
    }

    /**
     * Only a direct call (chainReaction false) counts, scores and charges a move; countCluster
     * removes the cells while it counts them.
     */
    public final void explodeCluster(Cell cube, boolean chainReaction) {
        if (isLocked()) {
            return;
        }
        if (!chainReaction) {
            // countCluster returns 0 for a normal cube with no matching neighbour, so tapping a
            // lone cube uses no move.
            int comboSize = countCluster(cube, 0);
            if (comboSize > 0) {
                movesUsed++;
                boardReady = false;
                progress = progress + comboSize;
                int points = comboSize;
                // Larger combos get a multiplier that grows with each extra cube.
                if (comboSize > 3) {
                    // For more than 3 cubes the multiplier is 2 plus one for each size above 4, up
                    // to 20. Size 4 gives 8 points, size 5 gives 15, size 6 gives 24, and from
                    // size 21 up the multiplier stays at 19; size 3 scores just 3.
                    points = comboSize * (2 + (comboSize > 4 ? 1 : 0) + (comboSize > 5 ? 1 : 0)
                            + (comboSize > 6 ? 1 : 0) + (comboSize > 7 ? 1 : 0) + (comboSize > 8 ? 1 : 0)
                            + (comboSize > 9 ? 1 : 0) + (comboSize > 10 ? 1 : 0) + (comboSize > 11 ? 1 : 0)
                            + (comboSize > 12 ? 1 : 0) + (comboSize > 13 ? 1 : 0) + (comboSize > 14 ? 1 : 0)
                            + (comboSize > 15 ? 1 : 0) + (comboSize > 16 ? 1 : 0) + (comboSize > 17 ? 1 : 0)
                            + (comboSize > 18 ? 1 : 0) + (comboSize > 19 ? 1 : 0) + (comboSize > 20 ? 1 : 0));
                }
                new ScorePopup(this).launch(points, (Cube) cube);
                addScore(points);
                // Only a normal starting cube evolves: a combo of 5 to 7 cubes marks it for type
                // 6, and 8 or more for type 7.
                if (cube.getType() < 6 && comboSize >= 5 && comboSize < 8) {
                    ((Cube) cube).evolveTo = 6;
                }
                if (cube.getType() < 6 && comboSize >= 8) {
                    ((Cube) cube).evolveTo = 7;
                }
            }
        }
    }

    /**
     * Looks only at the four orthogonal neighbours; a null neighbour (off the board) is skipped.
     */
    private boolean hasAdjacentMatch(Cell cube) {
        int index = cube.getIndex();
        Cell nb;
        if (((nb = above(index)) != null) && cube.matches(nb)) {
            return true;
        }
        if (((nb = below(index)) != null) && cube.matches(nb)) {
            return true;
        }
        if (((nb = leftOf(index)) != null) && cube.matches(nb)) {
            return true;
        }
        if (((nb = rightOf(index)) != null) && cube.matches(nb)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the running count c. An off-board or already removed cell adds nothing, a normal
     * cell is removed and adds one, and a special cell sets off its own blast, so blasts can
     * chain.
     */
    private int blastAt(Cell cube, int c, int dx, int dy) {
        Cell nb;
        if ((nb = cellAt(cube.getColumn() + dx, cube.getRow() + dy)) != null) {
            if (!nb.isRemoved()) {
                if (nb.getType() < 6) {
                    removeCell(nb.getIndex());
                    c++;
                } else {
                    c = blast(nb, c);
                }
            }
        }
        return c;
    }

    /**
     * Covers the 3 by 3 square around the cube, the blast pattern of type 6.
     */
    private int blastSurrounding(Cell cube, int c) {
        c = blastAt(cube, c, -1, -1);
        c = blastAt(cube, c, 0, -1);
        c = blastAt(cube, c, 1, -1);
        c = blastAt(cube, c, -1, 0);
        c = blastAt(cube, c, 1, 0);
        c = blastAt(cube, c, -1, 1);
        c = blastAt(cube, c, 0, 1);
        c = blastAt(cube, c, 1, 1);
        return c;
    }

    /**
     * The special cube is removed before its area is hit, so chained blasts that come back to it
     * stop at the isRemoved check. Type 6 clears its 3 by 3 square; any other special type clears
     * the full 5 by 5 square, the 8 inner cells plus the 16 cells of the outer ring.
     */
    private int blast(Cell cube, int c) {
        if (cube.isRemoved()) {
            return c;
        }
        removeCell(cube.getIndex());
        c++;
        Engine.vibrate(50);
        if (cube.getType() == 6) {
            return blastSurrounding(cube, c);
        }
        c = blastAt(cube, c, -1, -1);
        c = blastAt(cube, c, 0, -1);
        c = blastAt(cube, c, 1, -1);
        c = blastAt(cube, c, -1, 0);
        c = blastAt(cube, c, 1, 0);
        c = blastAt(cube, c, -1, 1);
        c = blastAt(cube, c, 0, 1);
        c = blastAt(cube, c, 1, 1);
        c = blastAt(cube, c, -2, -2);
        c = blastAt(cube, c, -1, -2);
        c = blastAt(cube, c, 0, -2);
        c = blastAt(cube, c, 1, -2);
        c = blastAt(cube, c, 2, -2);
        c = blastAt(cube, c, -2, 2);
        c = blastAt(cube, c, -1, 2);
        c = blastAt(cube, c, 0, 2);
        c = blastAt(cube, c, 1, 2);
        c = blastAt(cube, c, 2, 2);
        c = blastAt(cube, c, -2, -1);
        c = blastAt(cube, c, -2, 0);
        c = blastAt(cube, c, -2, 1);
        c = blastAt(cube, c, 2, -1);
        c = blastAt(cube, c, 2, 0);
        c = blastAt(cube, c, 2, 1);
        return c;
    }

    /**
     * Flood fill that returns how many cubes it removed, with c as the running count. Each cube is
     * removed before its neighbours are visited, so no cube is counted twice.
     */
    private int countCluster(Cell cube, int c) {
        if (cube.isRemoved()) {
            return c;
        }
        // A special cube is blasted instead of flood-filled.
        if (cube.getType() >= 6) {
            return blast(cube, c);
        }
        // Only the starting cube (c == 0) needs a matching neighbour; cubes reached later were
        // already matched by their caller.
        if ((c == 0) && !hasAdjacentMatch(cube)) {
            return c;
        }
        int index = cube.getIndex();
        removeCell(index);
        c++;
        Cell neighbor;
        if (((neighbor = above(index)) != null) && cube.matches(neighbor)) {
            c = countCluster(neighbor, c);
        }
        if (((neighbor = below(index)) != null) && cube.matches(neighbor)) {
            c = countCluster(neighbor, c);
        }
        if (((neighbor = leftOf(index)) != null) && cube.matches(neighbor)) {
            c = countCluster(neighbor, c);
        }
        if (((neighbor = rightOf(index)) != null) && cube.matches(neighbor)) {
            c = countCluster(neighbor, c);
        }
        return c;
    }

    public final void processTurn() {
        super.processTurn();
        // showAd is cleared only in loadLevel, so at most one of these ads is shown after it.
        if (!showAd) {
            if (gameOver) {
                showAd = true;
                AdManager.showGameOverAd();
            } else if (level == 1 || level == 2 || level == 4 || level == 6 || level == 10 || level == 15) {
                // On the listed levels an ad is triggered once the level is within 10 cubes of its
                // goal.
                if (goal - progress <= 10) {
                    showAd = true;
                    AdManager.showLevelAd();
                }
            }
        }
        if (!isLocked()) {
            // The level-clear effect starts only when no other effect is running.
            if (isGoalReached() && !hasEffects()) {
                new LevelClearEffect(this).show();
            }
            if (!isLocked()) {
                // Using the last move without reaching the goal ends the game.
                if (movesUsed >= moveLimit && !isGoalReached()) {
                    endGame();
                }
            }
            // boardReady is cleared by each move; the scan runs once per settled board.
            // Any special cube counts as a move left, since it can always be tapped.
            if (!isLocked() && !boardReady) {
                boardReady = true;
                // The game ends when no cube on the board can be merged any more.
                int i = 0,  moveFound = 0;
                // Scans the cells in order and stops at the first one that is special or can
                // merge. If i reaches cellCount with nothing found, the game ends as "no combos";
                // otherwise the board is saved for resuming.
                while (true) {
                    if (i < cellCount()) {
                        if (getCell(i).getType() >= 6) {
                            moveFound = 1;
                        } else if (canMerge(above(i), getCell(i))
                                || canMerge(below(i), getCell(i))
                                || canMerge(rightOf(i), getCell(i))
                                || canMerge(leftOf(i), getCell(i))) {
                            moveFound = 1;
                        } else {
                            i++;
                            continue;
                        }
                    }
                    if (moveFound == 0) {
                        noCombos = true;
                        endGame();
                        break;
                    } else {
                        phase = 1;
                        saveGame();
                        break;
                    }
                }
            }
            // On turns where Engine.random(10) returns 1, a random cell is picked. An out-of-range
            // index falls back to the middle cell, and the cell shines only if it is special or
            // has a matching neighbour.
            if (Engine.random(10) == 1) {
                int randomIndex = Engine.random(cellCount());

                if (randomIndex >= cellCount()) {
                    randomIndex = cellCount() >> 1;
                }
                if (randomIndex < 0) {
                    randomIndex = cellCount() >> 1;
                }

                Cube randomCube = (Cube) getCell(randomIndex);
                if ((randomCube.getType() >= 6) || hasAdjacentMatch(randomCube)) {
                    (new ShineEffect(this)).start(randomCube);
                }
            }
        }
    }

    /**
     * A merge needs at least two matches of cube in the row or column through neighbor; a missing
     * neighbour gives false.
     */
    private boolean canMerge(Cell neighbor, Cell cube) {
        if (neighbor == null) {
            return false;
        }
        if (findRowMatch(neighbor.getIndex(), cube).length >= 2 || findColumnMatch(neighbor.getIndex(), cube).length >= 2) {
            return true;
        }
        return false;
    }

    /**
     * Removes the resume marker and the game cache store so a finished game is not resumed, and
     * snaps the shown score to the real one before the game-over effect starts.
     */
    private void endGame() {
        Engine.putString("game.resume", "");
        Engine.putString("game.no-resume", "true");
        gameOver = true;
        displayScore = getScore();
        (new GameOverEffect(this)).start();
        Engine.deleteStore("game_cache");
    }

    private boolean isGoalReached() {
        if (progress >= goal) {
            return true;
        }
        return false;
    }

    public final void saveState(DataOutputStream dos) throws IOException {
        // displayScore is not written; loadState rebuilds it from the restored score, so the field
        // order here must match loadState exactly.
        super.saveState(dos);
        dos.writeInt(selected);
        dos.writeInt(phase);
        dos.writeInt(storedValue);
        dos.writeBoolean(transitioning);
        dos.writeInt(level);
        dos.writeInt(movesUsed);
        dos.writeInt(moveLimit);
        dos.writeInt(frame);
        dos.writeBoolean(levelComplete);
        dos.writeInt(progress);
        dos.writeInt(goal);
        dos.writeBoolean(boardReady);
    }

    public final void loadState(DataInputStream dis) throws IOException {
        super.loadState(dis);
        selected = dis.readInt();
        phase = dis.readInt();
        // Set right after super.loadState has restored the score, so a resumed game shows it
        // without counting up.
        displayScore = getScore();
        storedValue = dis.readInt();
        transitioning = dis.readBoolean();
        level = dis.readInt();
        movesUsed = dis.readInt();
        moveLimit = dis.readInt();
        frame = dis.readInt();
        levelComplete = dis.readBoolean();
        progress = dis.readInt();
        goal = dis.readInt();
        boardReady = dis.readBoolean();
    }

    public final void onCellUpdate(int index, Cell cell) {
        super.onCellUpdate(index, cell);
    }

    public final void onResize(int width, int height) {
        super.onResize(width, height);
    }
}
