/*
 * Runs a boxing match on a full-screen canvas: a game thread calls tick() about every 25 ms to
 * advance a state machine, then repaints the ring, scores, timer, health and stamina bars and
 * overlay text. Each round moves from STATE_INTRO through STATE_SLIDE_IN, STATE_FIGHT, STATE_CLASH
 * and STATE_KNOCKOUT, and nextRound() then starts the next round or ends the match. Key presses
 * are turned into Fighter actions, and in help mode they also unlock and advance a step-by-step
 * tutorial. The round clock is wall-time based: startClock and stopClock shift startTime around
 * pauses so that elapsed leaves out the time spent paused or in the pause menu.
 */
import com.hellomoto.fullscreen.FullCn;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FightCanvas extends FullCn implements Runnable, CommandListener {

    public WB_z600 game;

    /**
     * The loop in run() exits once stopped is set; paused only skips tick(), and repainting goes
     * on.
     */
    private Thread thread;
    private boolean stopped;
    private boolean paused;

    /**
     * elapsed holds whole seconds since startTime. startTime is moved forward by each pause's
     * length, so elapsed counts only fight time.
     */
    private long startTime;
    private long pauseTime;
    private int elapsed;

    private static final int FRAME_DELAY = 25;
    /**
     * Round length in seconds, indexed by game.getTime().
     */
    private static final int[] ROUND_SECONDS = {60, 120, 180};

    /**
     * Incremented once per tick; paint uses its parity to blink the player's health frame while
     * the player is locked.
     */
    public long tickCount;
    public Random random;

    private Image bottomBar;
    private Image background;
    private Image bannerImage;
    private Image bottomEmblem;
    private Image cornerFrame;
    private Image healthFrame;
    private Image healthFill;
    private Image staminaFill;
    private Image timerDigits;
    private Image roundDigits;

    public Fighter player;
    public Fighter opponent;

    /**
     * A normal round runs INTRO, SLIDE_IN, FIGHT, CLASH, KNOCKOUT. STATE_MENU is entered from any
     * of them and returns to the state kept in savedState.
     */
    public static final int STATE_INTRO = 0;
    public static final int STATE_SLIDE_IN = 1;
    public static final int STATE_FIGHT = 2;
    public static final int STATE_CLASH = 3;
    public static final int STATE_KNOCKOUT = 4;
    public static final int STATE_MENU = 5;

    public int state;

    /**
     * Counts up by 4 per tick during STATE_INTRO and back down by 4 during STATE_KNOCKOUT. For a
     * width of 176, intro lasts 45 ticks (reaching 180), and knockout lasts 46 ticks (down to -4).
     */
    private int slideOffset = 0;
    /**
     * Half the distance between the fighters while they slide in: 100 at round start, minus 4 per
     * tick until it reaches 0.
     */
    private int separation = 0;

    public static final int ACTION_WAIT = 4;
    public static final int ACTION_IDLE = 0;
    public static final int ACTION_HEAD_LEFT_PRESS = 1;
    public static final int ACTION_HEAD_LEFT_RELEASE = 2;
    public static final int ACTION_BODY_LEFT_PRESS = 3;
    public static final int ACTION_BODY_LEFT_RELEASE = 4;
    public static final int ACTION_UPPERCUT_LEFT_PRESS = 5;
    public static final int ACTION_UPPERCUT_LEFT_RELEASE = 6;
    public static final int ACTION_HEAD_RIGHT_PRESS = 7;
    public static final int ACTION_HEAD_RIGHT_RELEASE = 8;
    public static final int ACTION_BODY_RIGHT_PRESS = 9;
    public static final int ACTION_BODY_RIGHT_RELEASE = 10;
    public static final int ACTION_UPPERCUT_RIGHT_PRESS = 11;
    public static final int ACTION_UPPERCUT_RIGHT_RELEASE = 12;
    public static final int ACTION_BLOCK_PRESS = 13;
    public static final int ACTION_BLOCK_RELEASE = 14;

    /**
     * One-based once a match runs: startMatch sets it to 0 and nextRound increments it before use.
     */
    private int round;
    /**
     * The state to return to when "Continue Game" is chosen. paint also reads it to keep the intro
     * or knockout text visible behind the menu.
     */
    private int savedState;

    private static final String[] menuLabels = {"Continue Game", "End Game"};

    private int menuSelection = 0;
    /**
     * Set when the match is over; paint then shows the result banner and hides the knockout score
     * lines.
     */
    private boolean finished;
    /**
     * Index into tutorialText, advanced by tick() once the keys for the current step have been
     * pressed.
     */
    private int tutorialStep;

    private static final String[][] tutorialText = {
        {"Press [*] and [#]", "to move left and right"},
        {"Press [2]", "to block face"},
        {"Press [1] and [3]", "to hit to head", "(single or double press)"},
        {"Press [4] and [6]", "to hit to body", "(single or double press)"},
        {"Press [7] and [9]", "for upperkot", "(single or double press)"},
        {"Press [Menu]", "to end Help Mode"}
    };

    /**
     * Set by help-mode key presses and checked by tick() to decide when a tutorial step is done.
     * startMatch clears them.
     */
    private boolean starPressed;
    private boolean hashPressed;
    private boolean twoPressed;
    private boolean onePressed;
    private boolean threePressed;
    private boolean fourPressed;
    private boolean sixPressed;
    private boolean sevenPressed;
    private boolean ninePressed;
    /**
     * Frames left before tutorialStep advances; 0 means no advance is pending. At 20 frames and at
     * least 25 ms each, that is at least half a second.
     */
    private int advanceDelay = 0;
    private int ADVANCE_FRAMES = 20;

    /**
     * Set by surrender(); the next FIGHT tick ends the round, and nextRound then ends the match.
     */
    private boolean surrendered;

    private Command selectCommand;
    private Command menuCommand;

    /**
     * Takes its images from the loader held by the game. A failure there is only printed, so
     * fighters and commands are still created, and paint needs every image to be non-null.
     */
    public FightCanvas(WB_z600 game) {
        this.game = game;
        try {
            bottomBar = game.loader.ringImage;
            background = game.loader.menuTopImage;
            bannerImage = game.loader.placeholderImage;
            bottomEmblem = game.loader.menuBottomImage;
            cornerFrame = game.loader.facesImage;
            healthFrame = game.loader.healthImage;
            healthFill = game.loader.progressHealthImage;
            staminaFill = game.loader.progressPowerImage;
            timerDigits = game.loader.digitsImage;
            roundDigits = game.loader.roundImage;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        random = new Random();
        player = new Fighter(this, Fighter.MODE_PLAYER);
        opponent = new Fighter(this, Fighter.MODE_OPPONENT);

        selectCommand = new Command("Select", Command.OK, 1);
        menuCommand = new Command("Menu", Command.BACK, 2);
        addCommand(menuCommand);
        setCommandListener(this);
    }

    /**
     * Soft-key handling. Select repeats the menu's fire-key logic: resume the saved state, or stop
     * the loop, silence music and leave to the game-type screen.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == selectCommand) {
            if (menuSelection == 0) {
                setState(savedState);
                startThread();
                startClock();
            } else {
                stopThread();
                playMusic(-1);
                game.showGameType();
            }
        } else if (c == menuCommand) {
            // pauseGame must run before setState(STATE_MENU), because stopClock records the pause
            // only while state is still STATE_FIGHT. Resuming likewise restores savedState before
            // startClock for the same reason.
            pauseGame();
            savedState = state;
            setState(STATE_MENU);
        }
    }

    /**
     * Swaps the soft keys so that only Select shows in the menu and only Menu shows elsewhere.
     * Because of this, Menu cannot be chosen again while the menu is open, and savedState is never
     * overwritten with STATE_MENU. The remove calls are guarded so that a failed removal does not
     * stop the new command from being added.
     */
    public void setState(int i) {
        state = i;
        try {
            removeCommand(menuCommand);
            removeCommand(selectCommand);
        } catch (Exception exception) {
        }
        if (state == STATE_MENU) {
            addCommand(selectCommand);
        } else {
            addCommand(menuCommand);
        }
    }

    /**
     * Draws in fixed layers: background, score, timer and round, ring, corner frames, health bars,
     * then either fighters or overlay text, then the stamina bar, tutorial text, menu and result
     * banner. Later layers cover earlier ones. Anchor 20 is TOP|LEFT, and 1|0x10 is HCENTER|TOP.
     */
    protected void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(background, 0, 0, 20);
        // The player's score as five digits at x = 33, so a score of 1234 shows as 01234.
        drawDigits(g, timerDigits, player.getScore(), 33, 1, 5);
        // remainingTime() can go negative for the last partial second of a round, so it is clamped
        // to 0 here. Help mode always shows 0.
        int time = remainingTime();
        if (time < 0) {
            time = 0;
        }
        if (game.gameMode == WB_z600.HELP_MODE) {
            time = 0;
        }

        // Minutes as one digit at x = 91 and seconds as two digits at x = 97. For 75 seconds left,
        // this draws 1 and then 15.
        drawDigits(g, timerDigits, time / 60, 91, 1, 1);
        drawDigits(g, timerDigits, time % 60, 97, 1, 2);
        // Draws the strip's eleventh glyph (index 10) at x = 94, between minutes and seconds,
        // using the same clip-and-shift method as drawDigits.
        g.setClip(94, 1, timerDigits.getWidth(), timerDigits.getHeight() / 11);
        g.drawImage(timerDigits, 94,
                1 - ((timerDigits.getHeight() / 11) * 10), 20);
        // A one-digit round number is centred. Two digits start at half the width minus one glyph
        // width, so the pair sits about the centre.
        if (round < 10) {
            drawDigits(g, roundDigits, round,
                    (getWidth() - roundDigits.getWidth()) / 2,
                    1, 1);
        } else {
            drawDigits(g, roundDigits, round, getWidth() / 2 - roundDigits.getWidth(),
                    1, 2);
        }
        g.setClip(0, 0, getWidth(), getHeight());
        // Anchor 36 is BOTTOM|LEFT; the y of height + 1 places the image one pixel below the
        // screen bottom.
        g.drawImage(bottomBar, 0, getHeight() + 1, 36);
        // Two red and white line pairs, at y = 60 and 67, then y = 74 and 81.
        for (int j = 0; j < 2; j++) {
            g.setColor(0xff0000);
            g.fillRect(0, 46 + ((j + 1) * 14), getWidth(), 1);
            g.setColor(0xffffff);
            g.fillRect(0, 53 + ((j + 1) * 14), getWidth(), 1);
        }

        // The corner image holds two stacked halves. The top half goes on the left; the bottom
        // half goes on the right, outside help mode only.
        g.setClip(1, 4, cornerFrame.getWidth(), cornerFrame.getHeight() / 2);
        g.drawImage(cornerFrame, 1, 4
                - ((cornerFrame.getHeight() / 2) * 0), 20);
        g.setClip(0, 0, getWidth(), getHeight());
        if (game.gameMode != WB_z600.HELP_MODE) {
            g.setClip((getWidth() - cornerFrame.getWidth()) - 1, 4, cornerFrame.getWidth(), cornerFrame.getHeight() / 2);
            g.drawImage(cornerFrame, (getWidth() - cornerFrame.getWidth()) - 1, 4
                    - ((cornerFrame.getHeight() / 2) * 1), 20);
        }

        g.setClip(0, 0, getWidth(), getHeight());
        if (game.gameMode != WB_z600.HELP_MODE) {
            g.drawImage(healthFrame, getWidth() - healthFrame.getWidth(), background.getHeight() + 3, 20);
            // While the player is locked, the player's frame and fill are drawn on odd ticks only,
            // so they blink.
            if (!player.isLocked() || tickCount % 2L == 1L) {
                g.drawImage(healthFrame, 0, background.getHeight() + 3, 20);
                if (player.getHealth() < player.getMaxHealth()) {
                    // The fill covers the lost part of the bar, from k to the end. With a 60-pixel
                    // fill and health 30 of 100, k = 18, so the clip starts at x = 20 and is 42
                    // pixels wide. At full health nothing is drawn.
                    int k = (healthFill.getWidth() * player.getHealth()) / player.getMaxHealth();
                    g.setClip(2 + k, background.getHeight() + 5,
                            healthFill.getWidth() - k,
                            healthFill.getHeight());

                    g.drawImage(healthFill, 2, background.getHeight() + 5, 20);
                }
            }
        }
        // The opponent's bar is drawn the same way from the right edge, but without blinking.
        if (game.gameMode != WB_z600.HELP_MODE && opponent.getHealth() < opponent.getMaxHealth()) {
            int i1 = (healthFill.getWidth() * opponent.getHealth()) / opponent.getMaxHealth();
            g.setClip((getWidth() - healthFrame.getWidth()) + 2, background.getHeight() + 5,
                    healthFill.getWidth() - i1, healthFill.getHeight());

            g.drawImage(healthFill, (getWidth() - healthFrame.getWidth()) + 2, background.getHeight() + 5, 20);
        }
        g.setClip(0, 0, getWidth(), getHeight());

        g.setFont(Font.getFont(64, 1, 0));
        g.setColor(0x9a6734);
        int l1 = 30;
        // The intro shows "ROUND n", and the knockout shows both names and bonuses in four lines.
        // These stay visible when the menu opens over those states. In every other state, the
        // fighters are drawn instead, with the opponent left out in help mode.
        if (state == STATE_INTRO || (savedState == STATE_INTRO && state == STATE_MENU)) {
            int j1 = getWidth() / 2;
            drawOutlinedText(g, "ROUND", j1, l1, 1 | 0x10);
            drawOutlinedText(g, String.valueOf(round), j1, l1 + 20, 1 | 0x10);
            g.setClip(0, 0, getWidth(), getHeight());
        } else if (state == STATE_KNOCKOUT || (savedState == STATE_KNOCKOUT && state == STATE_MENU)) {
            int k1 = getWidth() / 2;
            if (!surrendered && !finished) {
                drawOutlinedText(g, game.getPlayerName(), k1, l1 + 2 + (0 * g.getFont().getHeight()), 1 | 0x10);
                drawOutlinedText(g, String.valueOf(player.getBonus()), k1, l1 + 2 + (1 * g.getFont().getHeight()), 1 | 0x10);
                drawOutlinedText(g, GameData.OPPONENT_NAMES[opponent.getCharacterIndex()], k1, l1 + 2 + (2 * g.getFont().getHeight()), 1 | 0x10);
                drawOutlinedText(g, String.valueOf(opponent.getBonus()), k1, l1 + 2 + (3 * g.getFont().getHeight()), 1 | 0x10);
            }
        } else {
            if (game.gameMode != WB_z600.HELP_MODE) {
                opponent.paint(g);
            }
            player.paint(g);
        }
        g.setClip(0, 0, getWidth(), getHeight());
        g.drawImage(bottomEmblem, getWidth() / 2, getHeight(), 32 | 1);
        // Stamina bar clipped to a width proportional to power / maxPower, starting at x = 37.
        if (player.getPower() > 0) {
            g.setClip(37, getHeight() - 6, (staminaFill.getWidth() * player.getPower()) / player.getMaxPower(), 8);
            g.drawImage(staminaFill, 37, getHeight() - 6, 20);
            g.setClip(0, 0, getWidth(), getHeight());
        }
        // Small white lines of the current tutorial step, 11 pixels apart from y = 30.
        if (game.gameMode == WB_z600.HELP_MODE) {
            g.setFont(Font.getFont(64, 1, 8));
            g.setColor(0xffffff);
            for (int l = 0; l < tutorialText[tutorialStep].length; l++) {
                g.drawString(tutorialText[tutorialStep][l], getWidth() / 2, 30 + l * 11, 1 | 0x10);
            }

        }
        // The selected entry is drawn outlined, and the other entry in grey.
        if (state == STATE_MENU) {
            g.setFont(Font.getFont(64, 1, 0));
            for (int k2 = 0; k2 < menuLabels.length; k2++) {
                if (k2 == menuSelection) {
                    drawOutlinedText(g, menuLabels[k2], getWidth() / 2, 64 + (14 * k2), 1 | 0x10);
                } else {
                    g.setColor(0xbbbbbb);
                    g.drawString(menuLabels[k2], getWidth() / 2, 64 + (14 * k2), 1 | 0x10);
                }
            }

        }
        // A tied score counts as a win. In championship mode the player's level is shown under the
        // result.
        if (finished) {
            g.setFont(Font.getFont(64, 1, 0));
            String s = "You've Won";
            if (player.getScore() < opponent.getScore()) {
                s = "You've Lost";
            }
            if (game.gameMode == WB_z600.CHAMPIONSHIP) {
                drawOutlinedText(g, s, getWidth() / 2, 55, 1 | 0x10);
                drawOutlinedText(g, "Your Rank is " + game.getPlayerLevel(), getWidth() / 2, 75, 1 | 0x10);
            } else {
                drawOutlinedText(g, s, getWidth() / 2, 65, 1 | 0x10);
            }
        }
    }

    /**
     * Fakes an outline by drawing the text in white at the four diagonal one-pixel offsets, then
     * in black on top.
     */
    private void drawOutlinedText(Graphics graphics, String s, int i, int j, int k) {
        graphics.setColor(0xffffff);
        graphics.drawString(s, i - 1, j - 1, k);
        graphics.drawString(s, i + 1, j - 1, k);
        graphics.drawString(s, i - 1, j + 1, k);
        graphics.drawString(s, i + 1, j + 1, k);
        graphics.setColor(0);
        graphics.drawString(s, i, j, k);
    }

    // The digit image is a vertical strip of 11 glyphs; draws the last l digits of i.
    private void drawDigits(Graphics graphics, Image image, int i, int j, int k,
            int l) {
        // For position i1 of l, the divisor is 10^(l - i1 - 1). With i = 1234 and l = 2, the
        // digits are 123 % 10 = 3 and then 4, so "34" is drawn. Glyphs are spaced one pixel apart,
        // and each is shown by clipping to one glyph's height and shifting the strip up by digit ×
        // glyph height.
        for (int i1 = 0; i1 < l; i1++) {
            int j1 = 1;
            for (int k1 = 0; k1 < (l - i1) - 1; k1++) {
                j1 *= 10;
            }

            int l1 = (i / j1) % 10;
            graphics.setClip(j + (image.getWidth() + 1) * i1, k, image.getWidth(),
                    image.getHeight() / 11);
            graphics.drawImage(image, j + (image.getWidth() + 1) * i1,
                    k - ((image.getHeight() / 11) * l1), 20);
        }

    }

    /**
     * Raw key codes 48 to 57 are the digit keys 0 to 9, 42 is '*' and 35 is '#'. getKeyCode maps
     * the game actions UP (1), DOWN (6) and FIRE (8).
     */
    protected void keyPressed(int i) {
        if (state == STATE_MENU) {
            // UP, DOWN, '2' or '8' toggles between the two entries, since 1 - 0 = 1 and 1 - 1 = 0.
            if (i == getKeyCode(1) || i == getKeyCode(6) || i == 50 || i == 56 || i == getKeyCode(1) || i == getKeyCode(6)) {
                menuSelection = 1 - menuSelection;
            }
            // '5' or FIRE carries out the selected entry, the same as the Select command.
            if (i == 53 || i == getKeyCode(8)) {
                if (menuSelection == 0) {
                    setState(savedState);
                    startThread();
                    startClock();
                } else {
                    stopThread();
                    playMusic(-1);
                    game.showGameType();
                }
            }
            return;
        }
        // Input reaches the fighter only during STATE_FIGHT; intro, slide-in, clash and knockout
        // ignore it.
        if (state == STATE_FIGHT) {
            if (game.gameMode != WB_z600.HELP_MODE) {

                if (i == 49) {
                    player.setAction(ACTION_HEAD_LEFT_PRESS);
                } else if (i == 51) {
                    player.setAction(ACTION_HEAD_RIGHT_PRESS);
                } else if (i == 52) {
                    player.setAction(ACTION_BODY_LEFT_PRESS);
                } else if (i == 54) {
                    player.setAction(ACTION_BODY_RIGHT_PRESS);
                } else if (i == 55) {
                    player.setAction(ACTION_UPPERCUT_LEFT_PRESS);
                } else if (i == 57) {
                    player.setAction(ACTION_UPPERCUT_RIGHT_PRESS);
                } else if (i == 50) {
                    player.setAction(ACTION_BLOCK_PRESS);
                } else if (i == 42) {
                    player.moveLeft();
                } else if (i == 35) {
                    player.moveRight();
                } else if (i == 48) {
                    player.toggleLock();
                }
            } else if (i == 49 && tutorialStep > 1) {
                player.setAction(ACTION_HEAD_LEFT_PRESS);
                onePressed = true;
            } else if (i == 51 && tutorialStep > 1) {
                player.setAction(ACTION_HEAD_RIGHT_PRESS);
                threePressed = true;
            } else if (i == 52 && tutorialStep > 2) {
                player.setAction(ACTION_BODY_LEFT_PRESS);
                fourPressed = true;
            } else if (i == 54 && tutorialStep > 2) {
                player.setAction(ACTION_BODY_RIGHT_PRESS);
                sixPressed = true;
            } else if (i == 55 && tutorialStep > 3) {
                player.setAction(ACTION_UPPERCUT_LEFT_PRESS);
                sevenPressed = true;
            } else if (i == 57 && tutorialStep > 3) {
                player.setAction(ACTION_UPPERCUT_RIGHT_PRESS);
                ninePressed = true;
            } else if (i == 50 && tutorialStep > 0) {
                player.setAction(ACTION_BLOCK_PRESS);
                twoPressed = true;
            } else if (i == 42) {
                player.moveLeft();
                starPressed = true;
            } else if (i == 35) {
                player.moveRight();
                hashPressed = true;
            } else if (i == 48) {
                player.toggleLock();
            }
        }
    }

    /**
     * Only the six attack keys send release actions.
     */
    protected void keyReleased(int i) {
        if (state == STATE_FIGHT) {
            // With no power left, any key release starts the fighter's counter window instead of
            // an attack release.
            if (player.getPower() <= 0) {
                player.beginCounterWindow();
                return;
            }
            if (i == 49) {
                player.setAction(ACTION_HEAD_LEFT_RELEASE);
            }
            if (i == 51) {
                player.setAction(ACTION_HEAD_RIGHT_RELEASE);
            }
            if (i == 52) {
                player.setAction(ACTION_BODY_LEFT_RELEASE);
            }
            if (i == 54) {
                player.setAction(ACTION_BODY_RIGHT_RELEASE);
            }
            if (i == 55) {
                player.setAction(ACTION_UPPERCUT_LEFT_RELEASE);
            }
            if (i == 57) {
                player.setAction(ACTION_UPPERCUT_RIGHT_RELEASE);
            }
        }
    }

    /**
     * Prepares both fighters and resets match flags. It does not start the game loop; showNotify
     * or a resume from the menu does that. Help mode skips rounds and the clock and goes straight
     * to STATE_FIGHT with the tutorial reset.
     */
    public void startMatch(int i) {
        if (thread != null) {
            stopThread();
        }
        opponent.loadCharacter(i);
        player.initStats();
        opponent.initStats();
        round = 0;
        finished = false;
        surrendered = false;
        if (game.gameMode == WB_z600.HELP_MODE)
        {
            player.reset();
            player.setPosition(0);
            setState(STATE_FIGHT);
            tutorialStep = 0;
            starPressed = false;
            hashPressed = false;
            twoPressed = false;
            onePressed = false;
            threePressed = false;
            fourPressed = false;
            sixPressed = false;
            sevenPressed = false;
            ninePressed = false;
            advanceDelay = 0;

        } else {
            nextRound();
        }
    }

    /**
     * Called once from startMatch and otherwise from tick() when a knockout finishes.
     */
    public void nextRound() {
        round++;
        // The match ends once round passes the configured count, or at once after a surrender;
        // round is stepped back so the last round number stays shown.
        if (round > WB_z600.roundCounts[game.getRounds()] || surrendered) {
            round--;
            if (!surrendered) {
                // The match is won on score, ties included. Music 2 plays for a win and 4 for a
                // loss.
                if (player.getScore() >= opponent.getScore()) {
                    playMusic(2);
                } else {
                    playMusic(4);
                }
                if (game.gameMode == WB_z600.CHAMPIONSHIP) {
                    // In championship mode, the opponent's level is 9 minus its character index,
                    // so index 6 gives level 3. A win lowers the player's level to it only if the
                    // current level is higher; a loss sets the level just below the opponent's,
                    // with score 0.
                    if (player.getScore() >= opponent.getScore() && game.getPlayerLevel() > (9 - opponent.getCharacterIndex())) {
                        game.updatePlayer((9 - opponent.getCharacterIndex()), player.getScore());
                    } else if (player.getScore() < opponent.getScore()) {
                        game.updatePlayer((9 - opponent.getCharacterIndex()) + 1, 0);
                    }
                }
            } else {
                // After a surrender, the outcome is judged on the player's remaining health rather
                // than on score.
                if (player.getHealth() > 0) {
                    playMusic(2);
                } else {
                    playMusic(4);
                }
                if (game.gameMode == WB_z600.CHAMPIONSHIP) {
                    if (player.getHealth() > 0 && game.getPlayerLevel() > (9 - opponent.getCharacterIndex())) {
                        game.updatePlayer((9 - opponent.getCharacterIndex()), player.getScore());
                    } else if (player.getHealth() == 0) {
                        game.updatePlayer((9 - opponent.getCharacterIndex()) + 1, 0);
                    }
                }
            }
            // The result is painted right away. The 5-second sleep runs on the game-loop thread,
            // so the screen holds still before control returns to the game-type screen.
            finished = true;
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(5000L);
            } catch (Exception exception) {
            }
            stopThread();
            game.showGameType();
        } else {
            // Setting elapsed to 0 makes the next startClock take a fresh start time. slideOffset
            // and separation restart the intro and slide-in animations.
            player.reset();
            opponent.reset();
            elapsed = 0;
            setState(STATE_INTRO);
            slideOffset = 0;
            separation = 100;
            playMusic(0);
        }
    }

    /**
     * Always clears paused, but creates a thread only when none is held, so repeated calls do not
     * start a second loop.
     */
    public void startThread() {
        paused = false;
        if (thread == null) {
            stopped = false;
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * The running loop sees stopped on its next check and exits; dropping the reference lets
     * startThread create a new one.
     */
    public void stopThread() {
        stopped = true;
        thread = null;
    }

    public void pauseGame() {
        paused = true;
        stopClock();
    }

    protected void hideNotify() {
        pauseGame();
    }

    protected void showNotify() {
        startThread();
        startClock();
    }

    /**
     * Only acts during a fight outside help mode. If elapsed is 0, the clock starts now. Otherwise
     * startTime is moved forward by the pause length: started at 10000 ms, paused at 40000 ms and
     * resumed at 55000 ms, startTime becomes 25000 ms, so elapsed is still 30.
     */
    public void startClock() {
        if (state != STATE_FIGHT) {
            return;
        }
        if (game.gameMode == WB_z600.HELP_MODE) {
            return;
        }
        if (elapsed == 0) {
            startTime = System.currentTimeMillis();
        } else {
            startTime += System.currentTimeMillis() - pauseTime;
        }
    }

    /**
     * During the first second of a fight elapsed is still 0, so no pause time is kept; on resume,
     * startClock then restarts the clock from the current time.
     */
    public void stopClock() {
        if (state != STATE_FIGHT) {
            return;
        }
        if (elapsed != 0) {
            pauseTime = System.currentTimeMillis();
        }
    }

    /**
     * Stops every player and then starts player i. For -1, all players are stopped and the failing
     * start is caught, so -1 acts as silence. Nothing happens when sound is off.
     */
    public void playMusic(int i) {
        if (game.isSoundOn()) {
            try {
                for (int j = 0; j < game.loader.players.length; j++) {
                    game.loader.players[j].stop();
                }
                game.loader.players[i].start();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Goes negative once elapsed passes the round length. A 60-second round ends when elapsed
     * reaches 61.
     */
    public int remainingTime() {
        return ROUND_SECONDS[game.getTime()] - elapsed;
    }

    public void surrender() {
        surrendered = true;
    }

    /**
     * One frame of game logic: tutorial progress first, then the current state's step.
     */
    private void tick() {
        tickCount++;
        // Once a step's keys have all been pressed, a 20-frame delay begins. Step 5 has no check,
        // so the tutorial stays on its last text.
        if (game.gameMode == WB_z600.HELP_MODE && advanceDelay == 0) {
            if (tutorialStep == 0 && starPressed && hashPressed) {
                advanceDelay = ADVANCE_FRAMES;
            }
            if (tutorialStep == 1 && twoPressed) {
                advanceDelay = ADVANCE_FRAMES;
            }
            if (tutorialStep == 2 && onePressed && threePressed) {
                advanceDelay = ADVANCE_FRAMES;
            }
            if (tutorialStep == 3 && fourPressed && sixPressed) {
                advanceDelay = ADVANCE_FRAMES;
            }
            if (tutorialStep == 4 && sevenPressed && ninePressed) {
                advanceDelay = ADVANCE_FRAMES;
            }
        }
        if (game.gameMode == WB_z600.HELP_MODE && advanceDelay > 0) {
            advanceDelay--;
            if (advanceDelay == 0) {
                tutorialStep++;
            }
        }

        // Each transition below is reached by counting a value in steps of 4. After the intro, the
        // fighters are placed 100 units either side of the centre.
        if (state == STATE_INTRO) {
            slideOffset += 4;
            if (slideOffset > getWidth()) {
                setState(STATE_SLIDE_IN);

                player.setPosition(-separation);
                opponent.setPosition(separation);
            }
        } else if (state == STATE_SLIDE_IN) {
            separation -= 4;


            player.setPosition(-separation);
            opponent.setPosition(separation);

            // 100 - 16 = 84 is a multiple of 4, so this exact match happens on the 21st slide
            // tick. The fight starts 4 ticks later, when separation reaches 0.
            if (separation == 16) {
                playMusic(1);
            }
            if (separation <= 0) {
                setState(STATE_FIGHT);
                startClock();
            }
        } else if (state == STATE_FIGHT) {
            if (game.gameMode != WB_z600.HELP_MODE) {
                // Whole seconds since startTime; the cast to int comes before the division, so
                // very long gaps would overflow first.
                elapsed = (int) (System.currentTimeMillis() - startTime) / 1000;
            }
            player.update();
            if (game.gameMode != WB_z600.HELP_MODE) {
                opponent.update();
            }
            // On time-out or surrender, the clock stops, the round moves to STATE_CLASH, and any
            // fighter still standing shows its idle frame.
            if ((remainingTime() < 0 || surrendered) && game.gameMode != WB_z600.HELP_MODE) {
                stopClock();
                playMusic(1);
                setState(STATE_CLASH);
                if (player.getHealth() > 0) {
                    player.setDisplayFrame(Fighter.FRAME_IDLE);
                }
                if (opponent.getHealth() > 0) {
                    opponent.setDisplayFrame(Fighter.FRAME_IDLE);
                }
            }
        } else if (state == STATE_CLASH) {
            // Fighters move apart 4 units per tick. From 0 each, it takes 26 ticks to pass -100
            // and 100. The knockout music then depends on bonus, with ties counting for the
            // player.
            player.setPosition(player.getPosition() - 4);
            opponent.setPosition(opponent.getPosition() + 4);
            if (player.getPosition() < -100 && opponent.getPosition() > 100) {
                setState(STATE_KNOCKOUT);
                if (player.getBonus() >= opponent.getBonus()) {
                    playMusic(3);
                } else {
                    playMusic(5);
                }
            }
        } else if (state == STATE_KNOCKOUT) {
            // Counts slideOffset down from where the intro left it, so the knockout text stays up
            // about as long as the intro did.
            slideOffset -= 4;
            if (slideOffset < 0) {
                nextRound();
            }
        }
    }

    /**
     * Ticks are skipped while paused or in the menu, but painting continues so the menu and the
     * current screen stay drawn. serviceRepaints finishes each paint before the next tick, and the
     * 25 ms sleep caps the loop at about 40 frames per second.
     */
    public void run() {
        startTime = System.currentTimeMillis();
        while (!stopped) {
            if (!paused && state != STATE_MENU) {
                tick();
            }
            repaint();
            serviceRepaints();
            Thread.yield();
            try {
                Thread.sleep(FRAME_DELAY);
            } catch (Exception exception) {
            }
        }
    }
}
