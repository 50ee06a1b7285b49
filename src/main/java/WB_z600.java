/*
 * Runs a boxing game as a MIDlet. It keeps four settings and up to five player profiles in record
 * stores and owns the intro music player. It also switches the display between the splash screen,
 * the title menu, a shared options screen and the fight canvas. startApp shows the splash; its
 * worker starts asset loading in the background and, once loading is done, hands over to the title
 * menu. There a player is chosen or created, and the options screens start fights. The nested
 * screens read and write the outer instance's settings, player arrays, selectedPlayer and gameMode
 * directly, often through the static instance.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class WB_z600 extends MIDlet {
	/**
	 * Set by the constructor and cleared by quitGame; the nested screens reach the MIDlet through
	 * it without holding their own reference.
	 */
	private static WB_z600 instance;
	private FightCanvas fightCanvas;
	private TitleMenu titleMenu;
	public Assets loader;
	/**
	 * One byte per setting, indexed by SOUND, DIFFICULTY, ROUNDS and TIME; each byte is an index
	 * into the matching row of settingValues.
	 */
	public byte[] settings = new byte[4];
	private static final int SOUND = 0;
	private static final int DIFFICULTY = 1;
	private static final int ROUNDS = 2;
	private static final int TIME = 3;
	private static final String[] settingNames = {"Sound", "Difficulty",
			"Rounds", "Time"};
	/**
	 * Each row lists the display values of one setting in settingNames order; a setting byte must
	 * stay below its row length, or paint indexes past the row.
	 */
	private static final String[][] settingValues = {{"Off", "On"},
			{"Easy", "Hard"}, {"3", "8", "12"}, {"1", "2", "3"}};
	/**
	 * Maps the ROUNDS setting index to a round count, so setting 1 means 8 rounds.
	 */
	public static final int[] roundCounts = {3, 8, 12};
	private Player musicPlayer;
	private static final int MAX_PLAYERS = 5;
	/**
	 * Parallel arrays, one slot per profile; savePlayers writes only named slots in order, so
	 * after a reload the named slots come first with no gap.
	 */
	private String[] playerNames = new String[MAX_PLAYERS];
	private int[] playerScores = new int[MAX_PLAYERS];
	private byte[] playerLevel = new byte[MAX_PLAYERS];
	private byte[] playerRank = new byte[MAX_PLAYERS];
	/**
	 * Index into the player arrays; it must stay below MAX_PLAYERS and is moved by the load screen
	 * and by addPlayer.
	 */
	private int selectedPlayer;
	private static final String[] modeNames = {"Single Fight", "Championship",
			"Help Mode"};
	public static final int SINGLE_FIGHT = 0;
	public static final int CHAMPIONSHIP = 1;
	public static final int HELP_MODE = 2;
	public int gameMode = SINGLE_FIGHT;
	private OptionsScreen optionsScreen;

	/**
	 * Settings and players are loaded before TitleMenu is built because its constructor reads
	 * playerNames[0] to choose between the load and create screens.
	 */
	public WB_z600() {
		instance = this;
		loadSettings();
		loadPlayers();
		titleMenu = new TitleMenu(this);
		System.gc();
		try {
			// Any failure here leaves musicPlayer null; startMusic and stopMusic then fail inside
			// their own catch blocks, so the game runs silently.
			musicPlayer = Manager.createPlayer(
					getClass().getResourceAsStream("/sounds/intro.mid"),
					"audio/midi");
			musicPlayer.setLoopCount(1);
			musicPlayer.prefetch();
			System.gc();
		} catch (Exception e) {
		}
		System.gc();
	}

	/**
	 * Reads record 1 of the settings store, creating the store if needed; a missing record gives
	 * the defaults, and a store error keeps the current array.
	 */
	public void loadSettings() {
		try {
			RecordStore store = RecordStore.openRecordStore("box_setup", true);
			try {
				// Copies only settings.length bytes, so a longer stored record is truncated.
				byte[] record = store.getRecord(1);
				for (int i = 0; i < this.settings.length; i++) {
					this.settings[i] = record[i];
				}
			} catch (InvalidRecordIDException e) {
				// Defaults are sound on and the first value of every other setting.
				this.settings = new byte[]{1, 0, 0, 0};
			}
			store.closeRecordStore();
			store = null;
		} catch (RecordStoreException e) {
		}
		System.gc();
	}

	/**
	 * Clears every slot first, so slots without a record stay empty; record id n fills slot n-1.
	 */
	public void loadPlayers() {
		for (int i = 0; i < this.playerNames.length; i++) {
			this.playerNames[i] = "";
			this.playerScores[i] = 0;
			this.playerLevel[i] = 0;
			this.playerRank[i] = 0;
		}
		try {
			// Opened without create, so a first run throws and drops into the outer catch, which
			// leaves all names empty.
			RecordStore store = RecordStore.openRecordStore("box_player", false);
			try {
				// Record ids run from 1 to the count with no gaps, because savePlayers recreates
				// the store each time.
				for (int index = 1; index <= store.getNumRecords(); index++) {
					byte[] data = store.getRecord(index);
					try {
						ByteArrayInputStream bytes = new ByteArrayInputStream(
								data);
						DataInputStream input = new DataInputStream(bytes);
						// Record layout, matching savePlayers: UTF name, int score, level byte,
						// rank byte.
						this.playerNames[index - 1] = input.readUTF();
						this.playerScores[index - 1] = input.readInt();
						this.playerLevel[index - 1] = input.readByte();
						this.playerRank[index - 1] = input.readByte();
						input.close();
						bytes.close();
					} catch (Exception e) {
						// A record that fails to parse leaves its slot empty instead of partly
						// filled.
						this.playerNames[index - 1] = "";
						this.playerScores[index - 1] = 0;
						this.playerLevel[index - 1] = 0;
						this.playerRank[index - 1] = 0;
					}
				}
			} catch (Exception e) {
			}
			store.closeRecordStore();
			store = null;
			System.gc();
		} catch (RecordStoreException e) {
			for (int i = 0; i < this.playerNames.length; i++) {
				this.playerNames[i] = "";
			}
		}
	}

	/**
	 * Rewrites the whole store: the old store is deleted, then one record is added per named slot
	 * in array order. Empty slots are skipped, so later profiles move up on the next load.
	 */
	public void savePlayers() {
		try {
			// Deleting fails on the first save, when no store exists yet; the error is only
			// printed and saving goes on.
			RecordStore.deleteRecordStore("box_player");
		} catch (RecordStoreException e) {
			System.out.println("RS exception: " + e);
		}
		try {
			RecordStore store = RecordStore.openRecordStore("box_player", true);
			try {
				for (int i = 0; i < this.playerNames.length; i++) {
					if (this.playerNames[i].length() > 0) {
						try {
							ByteArrayOutputStream bytes = new ByteArrayOutputStream();
							DataOutputStream output = new DataOutputStream(bytes);
							output.writeUTF(this.playerNames[i]);
							output.writeInt(this.playerScores[i]);
							output.writeByte(this.playerLevel[i]);
							output.writeByte(this.playerRank[i]);
							byte[] data = bytes.toByteArray();
							// A failure on one profile skips that profile only; the loop continues
							// with the next slot.
							store.addRecord(data, 0, data.length);
							output.close();
							bytes.close();
						} catch (Exception e) {
						}
					}
				}
			} catch (Exception e) {
			}
			store.closeRecordStore();
			store = null;
			System.gc();
		} catch (RecordStoreException e) {
			System.out.println("RS exception: " + e);
		}
	}

	/**
	 * Copies the settings and overwrites record 1, or adds it when it does not exist yet; on a new
	 * store addRecord gets id 1, which is the id loadSettings reads.
	 */
	public void saveSettings() {
		try {
			RecordStore store = RecordStore.openRecordStore("box_setup", true);
			byte[] data = new byte[this.settings.length];
			for (int i = 0; i < this.settings.length; i++) {
				data[i] = this.settings[i];
			}
			try {
				store.setRecord(1, data, 0, this.settings.length);
			} catch (InvalidRecordIDException e) {
				store.addRecord(data, 0, this.settings.length);
			}
			store.closeRecordStore();
			store = null;
		} catch (RecordStoreException e) {
			System.out.println("RS exception: " + e);
		}
		System.gc();
	}

	public void toggleSound() {
		// Flips between 0 and 1; a value outside those two would not toggle back.
		this.settings[SOUND] = (byte) (1 - this.settings[SOUND]);
	}

	public boolean isSoundOn() {
		return this.settings[SOUND] == 1;
	}

	public byte getDifficulty() {
		return this.settings[DIFFICULTY];
	}

	public byte getRounds() {
		return this.settings[ROUNDS];
	}

	public byte getTime() {
		return this.settings[TIME];
	}

	/**
	 * Does nothing while sound is off; any player error is swallowed.
	 */
	public void startMusic() {
		if (isSoundOn()) {
			try {
				this.musicPlayer.start();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Also gated on the sound setting, so turning sound off while music plays leaves it playing.
	 */
	public void stopMusic() {
		if (isSoundOn()) {
			try {
				this.musicPlayer.stop();
			} catch (Exception e) {
			}
		}
	}

	public void startApp() {
		showSplash();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Static so screens can end the app without a MIDlet reference; instance is cleared after
	 * notifyDestroyed.
	 */
	public static void quitGame() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public void showFight(int opponent) {
		if (this.fightCanvas == null) {
			// One fight canvas serves every match; it takes the loaded images when it is made.
			this.fightCanvas = new FightCanvas(this);
		}
		this.fightCanvas.startMatch(opponent);
		Display.getDisplay(this).setCurrent(this.fightCanvas);
	}

	/**
	 * Music is started again on every return to the title menu.
	 */
	public void showTitleMenu() {
		if (this.titleMenu == null) {
			this.titleMenu = new TitleMenu(this);
		}
		Display.getDisplay(this).setCurrent(this.titleMenu);
		startMusic();
	}

	/**
	 * A new splash is built on each call; its worker thread shows the title menu when it finishes.
	 */
	public void showSplash() {
		SplashScreen splash = new SplashScreen(this);
		Display.getDisplay(this).setCurrent(splash);
		splash.startWorker();
		splash = null;
		System.gc();
	}

	/**
	 * All five option pages share one lazily built OptionsScreen; openScreen sets the page and
	 * resets the selection before it is shown.
	 */
	public void showOpponentSelect() {
		if (this.optionsScreen == null) {
			this.optionsScreen = new OptionsScreen(this);
		}
		this.optionsScreen.openScreen(OptionsScreen.SCREEN_OPPONENT);
		Display.getDisplay(this).setCurrent(this.optionsScreen);
		System.gc();
	}

	public void showGameType() {
		if (this.optionsScreen == null) {
			this.optionsScreen = new OptionsScreen(this);
		}
		this.optionsScreen.openScreen(OptionsScreen.SCREEN_GAME_TYPE);
		Display.getDisplay(this).setCurrent(this.optionsScreen);
		System.gc();
	}

	public void showSettings() {
		if (this.optionsScreen == null) {
			this.optionsScreen = new OptionsScreen(this);
		}
		this.optionsScreen.openScreen(OptionsScreen.SCREEN_SETTINGS);
		Display.getDisplay(this).setCurrent(this.optionsScreen);
		System.gc();
	}

	public void showHelp() {
		if (this.optionsScreen == null) {
			this.optionsScreen = new OptionsScreen(this);
		}
		this.optionsScreen.openScreen(OptionsScreen.SCREEN_HELP);
		Display.getDisplay(this).setCurrent(this.optionsScreen);
		System.gc();
	}

	public void showAbout() {
		if (this.optionsScreen == null) {
			this.optionsScreen = new OptionsScreen(this);
		}
		this.optionsScreen.openScreen(OptionsScreen.SCREEN_ABOUT);
		Display.getDisplay(this).setCurrent(this.optionsScreen);
		System.gc();
	}

	public String getPlayerName() {
		return this.playerNames[this.selectedPlayer];
	}

	/**
	 * Returns 10 minus the selected player's rank, never below 0; a new player with rank 10 gets
	 * 0, and rank 3 gives 7.
	 */
	public int getAvailableOpponents() {
		int count = 9 - this.playerRank[this.selectedPlayer] + 1;
		if (count < 0) {
			count = 0;
		}
		return count;
	}

	public int getPlayerLevel() {
		return this.playerLevel[this.selectedPlayer];
	}

	/**
	 * Stores the new level, adds the score and lowers rank to the level when the level is smaller.
	 * Rank therefore keeps the lowest level reached: rank 7 then level 5 gives rank 5, and a later
	 * level 8 leaves it at 5. Every call saves all profiles.
	 */
	public void updatePlayer(int level, int score) {
		this.playerLevel[this.selectedPlayer] = (byte) level;
		this.playerScores[this.selectedPlayer] += score;
		if (this.playerRank[this.selectedPlayer] > this.playerLevel[this.selectedPlayer]) {
			this.playerRank[this.selectedPlayer] = this.playerLevel[this.selectedPlayer];
		}
		savePlayers();
	}

	/**
	 * One canvas that draws and drives five pages, chosen by screen. Settings cycles values and
	 * saves them on Back. Game type picks gameMode. Opponent select starts a fight. Help and about
	 * only show text.
	 */
	public static class OptionsScreen extends FullCn implements CommandListener {
		public static final int SCREEN_SETTINGS = 0;
		public static final int SCREEN_HELP = 1;
		public static final int SCREEN_ABOUT = 2;
		public static final int SCREEN_OPPONENT = 3;
		public static final int SCREEN_GAME_TYPE = 4;
		private int screen;
		private String[] screenTitles;
		private Image placeholderImage;
		private Image backgroundImage;
		/**
		 * Row under the cursor: a setting index on the settings page, an opponent index on the
		 * opponent page; the game type page uses gameMode instead.
		 */
		private int selectedIndex;
		private Image statIcon;
		private String[] aboutLines;
		private String[] helpLines;
		private Command selectCommand;
		private Command backCommand;
		private final WB_z600 game;

		/**
		 * Only Back is added here; setScreen adds Select for the pages that need it.
		 */
		public OptionsScreen(WB_z600 game) {
			this.game = game;
			this.screenTitles = new String[]{"SETTINGS", "HELP", "ABOUT",
					"SELECT OPPONENT", "GAME TYPE"};
			this.aboutLines = new String[]{"(c) Developer:", "studio.example", "",
					"(c) Publisher:", "publisher.example"};
			this.helpLines = new String[]{"Controls:",
					"Press [1][4][7]-", "[3][6][9] once", "or twice to hit,",
					"Press [2] to", "block face,", "Press [*][#]", "to move,",
					"Press Right Soft Key", "to end fight."};
			try {
				this.statIcon = Image.createImage("/images/stat.png");
			} catch (Exception e) {
			}
			this.selectCommand = new Command("Select", Command.OK, 1);
			this.backCommand = new Command("Back", Command.BACK, 2);
			addCommand(this.backCommand);
			setCommandListener(this);
		}

		/**
		 * Select and Back do the same things as the keypad keys in keyPressed, so the two paths
		 * must be kept in step.
		 */
		public void commandAction(Command command, Displayable displayable) {
			if (command == this.selectCommand) {
				if (this.screen == SCREEN_OPPONENT) {
					WB_z600.instance.showFight(this.selectedIndex);
				} else if (this.screen == SCREEN_GAME_TYPE) {
					// Help mode starts fight 0 without the opponent list.
					if (this.game.gameMode == WB_z600.HELP_MODE) {
						WB_z600.instance.showFight(0);
					} else {
						setScreen(SCREEN_OPPONENT);
						this.selectedIndex = 0;
						repaint();
						serviceRepaints();
					}
				} else if (this.screen == SCREEN_SETTINGS) {
					// Advances the selected setting and wraps to 0 after its last value: Rounds
					// goes 0, 1, 2, 0.
					this.game.settings[this.selectedIndex] = (byte) (this.game.settings[this.selectedIndex] < WB_z600.settingValues[this.selectedIndex].length - 1
							? this.game.settings[this.selectedIndex] + 1
							: 0);
					repaint();
					serviceRepaints();
				}
			} else if (command == this.backCommand) {
				// Settings are saved only when leaving the settings page, so changes made there
				// are not stored until Back is pressed.
				if (this.screen == SCREEN_SETTINGS) {
					WB_z600.instance.saveSettings();
				}
				// Back from the opponent list returns to game type; every other page returns to
				// the title menu.
				if (this.screen == SCREEN_OPPONENT) {
					setScreen(SCREEN_GAME_TYPE);
					repaint();
					serviceRepaints();
				} else {
					this.game.showTitleMenu();
				}
			}
		}

		/**
		 * Used when entering from outside; setScreen alone keeps the current selection index.
		 */
		public void openScreen(int screen) {
			setScreen(screen);
			this.selectedIndex = 0;
		}

		/**
		 * Select is removed first so it is never added twice, then added again for the pages that
		 * use it.
		 */
		public void setScreen(int screen) {
			this.screen = screen;
			try {
				removeCommand(this.selectCommand);
			} catch (Exception e) {
			}
			// help and about screens only offer "Back"
			if (screen != SCREEN_HELP && screen != SCREEN_ABOUT) {
				addCommand(this.selectCommand);
			}
		}

		/**
		 * Keys 2 and 8 (MIDP codes 50 and 56) or the UP and DOWN game actions move the cursor; key
		 * 5 (53) or FIRE confirms.
		 */
		protected void keyPressed(int keyCode) {
			if (this.screen == SCREEN_OPPONENT) {
				// Number of opponents listed, 11 minus the player's level, capped at 9: level 10
				// gives 1, level 5 gives 6, level 1 gives 9.
				int opponentCount = 9 - this.game.playerLevel[this.game.selectedPlayer]
						+ 2;
				if (opponentCount > 9) {
					opponentCount = 9;
				}
				// Up wraps from the first opponent to the last; down stops at the last.
				if (keyCode == 50 || keyCode == getKeyCode(1)) {
					this.selectedIndex = this.selectedIndex > 0
							? this.selectedIndex - 1
							: opponentCount - 1;
					repaint();
					serviceRepaints();
					return;
				}
				if (keyCode == 56 || keyCode == getKeyCode(6)) {
					this.selectedIndex = this.selectedIndex < opponentCount - 1
							? this.selectedIndex + 1
							: this.selectedIndex;
					repaint();
					serviceRepaints();
					return;
				}
				if (keyCode == 53 || keyCode == getKeyCode(8)) {
					WB_z600.instance.showFight(this.selectedIndex);
					return;
				}
			}
			if (this.screen == SCREEN_GAME_TYPE) {
				// Up wraps from the first mode to the last; down stops at Help Mode.
				if (keyCode == 50 || keyCode == getKeyCode(1)) {
					this.game.gameMode = this.game.gameMode > 0
							? this.game.gameMode - 1
							: WB_z600.modeNames.length - 1;
					repaint();
					serviceRepaints();
					return;
				}
				if (keyCode == 56 || keyCode == getKeyCode(6)) {
					this.game.gameMode = this.game.gameMode < WB_z600.modeNames.length
							- 1 ? this.game.gameMode + 1 : this.game.gameMode;
					repaint();
					serviceRepaints();
					return;
				}
				if (keyCode == 53 || keyCode == getKeyCode(8)) {
					// Help mode skips opponent selection and goes straight to the fight.
					if (this.game.gameMode == WB_z600.HELP_MODE) {
						WB_z600.instance.showFight(0);
					} else {
						setScreen(SCREEN_OPPONENT);
						this.selectedIndex = 0;
						repaint();
						serviceRepaints();
					}
					return;
				}
			}
			if (this.screen == SCREEN_SETTINGS) {
				// Settings rows wrap in both directions across the four settings.
				if (keyCode == 50 || keyCode == getKeyCode(1)) {
					this.selectedIndex = this.selectedIndex > 0
							? this.selectedIndex - 1
							: WB_z600.settingNames.length - 1;
					repaint();
					serviceRepaints();
					return;
				}
				if (keyCode == 56 || keyCode == getKeyCode(6)) {
					this.selectedIndex = this.selectedIndex < WB_z600.settingNames.length
							- 1 ? this.selectedIndex + 1 : 0;
					repaint();
					serviceRepaints();
					return;
				}
				// Key 5 cycles the selected setting's value, as the Select command does.
				if (keyCode == 53 || keyCode == getKeyCode(8)) {
					this.game.settings[this.selectedIndex] = (byte) (this.game.settings[this.selectedIndex] < WB_z600.settingValues[this.selectedIndex].length
							- 1 ? this.game.settings[this.selectedIndex] + 1 : 0);
					repaint();
					serviceRepaints();
					return;
				}
			}
		}

		/**
		 * Clears the screen, draws the title of the current page, then only the body of that page.
		 */
		public void paint(Graphics g) {
			g.setColor(136);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setFont(Font.getFont(64, 1, 0));
			g.setColor(16776960);
			g.drawString(this.screenTitles[this.screen],
					getWidth() / 2, 3, 16 | 1);
			g.setFont(Font.getFont(64, 1, 0));
			g.setColor(16777215);
			if (this.screen == SCREEN_OPPONENT) {
				g.setFont(Font.getFont(64, 1, 8));
				// Same count as in keyPressed; the two must agree, or the cursor can move onto
				// rows that are never drawn.
				int opponentCount = 9
						- this.game.playerLevel[this.game.selectedPlayer] + 2;
				if (opponentCount > 9) {
					opponentCount = 9;
				}
				// Two rows fit on screen. Once the selection passes index 1, the list scrolls so
				// the selection is the second row: selection 4 shows rows 3 and 4.
				int firstVisible = 0;
				if (this.selectedIndex > 1) {
					firstVisible = this.selectedIndex - 1;
				}
				for (int index = firstVisible; index < opponentCount; index++) {
					if (index < firstVisible + 2) {
						// Rows are 45 pixels apart, starting at y 25.
						int rowY = (index - firstVisible) * 45 + 25;
						// Rank shown for row index, counting down from 9 and skipping the player's
						// level. At level 5, rows 0 to 5 show 10, 9, 8, 7, 6, 4.
						int number = 9 - index;
						if (number >= this.game.playerLevel[this.game.selectedPlayer]) {
							number++;
						}
						g.setClip(0, 0, getWidth(), getHeight());
						g.setColor(16777215);
						g.drawString(number + ".", 10, 4 + rowY,
								4 | 16);
						g.drawString(GameData.OPPONENT_NAMES[index], 30,
								4 + rowY, 16 | 4);
						g.drawImage(this.statIcon, getWidth() / 2 - 60 + 10,
								rowY + 17, 16 | 4);
						g.setColor(16711680);
						// Three stat bars for the opponent, each up to 50 pixels wide, scaled from
						// a 0 to 100 value; a value of 60 gives 30 pixels.
						g
								.fillRect(getWidth() / 2 - 60 + 50, 3 + rowY
										+ 15, 50
										* GameData.levelStrength[index] / 100,
										3);
						g.setColor(255);
						g.fillRect(getWidth() / 2 - 60 + 50, 3 + rowY + 20,
								50 * GameData.levelAggression[index] / 100, 3);
						g.setColor(65280);
						g.fillRect(getWidth() / 2 - 60 + 50, 3 + rowY + 25,
								50 * GameData.levelSpeed[index] / 100, 3);
					}
				}
				g.setColor(16777215);
				// Frame around the selected row; its y uses the same scroll offset as the rows.
				g.drawRect(getWidth() / 2 - 56, 25
						+ (this.selectedIndex - firstVisible) * 45, 112, 35);
			}
			// Each setting row shows the name at x 10 and the current value centred at x 100, with
			// the selected row drawn in reverse.
			if (this.screen == SCREEN_SETTINGS) {
				for (int i = 0; i < WB_z600.settingNames.length; i++) {
					int y = 20 + (i + 1) * 16;
					g.setColor(16777215);
					if (i == this.selectedIndex) {
						g.fillRect(5, y, getWidth() - 10, 14);
					}
					if (i == this.selectedIndex) {
						g.setColor(0);
					} else {
						g.setColor(16777215);
					}
					g.setFont(Font.getFont(64, 1, 0));
					g.drawString(WB_z600.settingNames[i], 10,
							y, 16 | 4);
					g.drawString(
							WB_z600.settingValues[i][this.game.settings[i]],
							100, y, 16 | 1);
				}
			}
			if (this.screen == SCREEN_GAME_TYPE) {
				for (int i = 0; i < WB_z600.modeNames.length; i++) {
					int y = 20 + (i + 1) * 16;
					g.setColor(16777215);
					if (i == this.game.gameMode) {
						g.fillRect(15, y, getWidth() - 30, 14);
					}
					if (i == this.game.gameMode) {
						g.setColor(0);
					} else {
						g.setColor(16777215);
					}
					g.setFont(Font.getFont(64, 1, 0));
					g.drawString(WB_z600.modeNames[i],
							getWidth() / 2, y, 16 | 1);
				}
			}
			// Help and about lines are spaced one font height plus one pixel apart.
			if (this.screen == SCREEN_HELP) {
				g.setFont(Font.getFont(64, 1, 8));
				for (int i = 0; i < this.helpLines.length; i++) {
					g.drawString(this.helpLines[i], getWidth() / 2, 20
							+ (g.getFont().getHeight() + 1) * i, 16 | 1);
				}
			}
			if (this.screen == SCREEN_ABOUT) {
				g.setFont(Font.getFont(64, 1, 8));
				for (int i = 0; i < this.aboutLines.length; i++) {
					g.drawString(this.aboutLines[i], getWidth() / 2, 40
							+ (g.getFont().getHeight() + 1) * i, 16 | 1);
				}
			}
		}
	}

	/**
	 * Shows the splash image while the assets load, then moves to the title menu. A worker thread
	 * polls every 200 ms. A key press or a timeout calls advanceFrame, which finishes once loading
	 * has completed and the frames have run out.
	 */
	public static class SplashScreen extends FullCn implements Runnable {
		/**
		 * Starts at -1 so the first advanceFrame shows frame 0 and starts the asset loader.
		 */
		private int frameIndex;
		private String[] splashImages;
		private long lastTick;
		private boolean finished;
		private Thread worker;
		private Image splashImage;
		final WB_z600 game;

		public SplashScreen(WB_z600 game) {
			this.game = game;
			this.splashImages = new String[]{"/splash.png"};
			// A key press or the worker may make the first advance; whichever does starts the
			// loader.
			this.frameIndex = -1;
		}

		/**
		 * A key press resets the timer and advances; once the assets are loaded this ends the
		 * splash.
		 */
		protected void keyPressed(int keyCode) {
			this.lastTick = System.currentTimeMillis();
			advanceFrame();
		}

		/**
		 * Finishing needs all three: the frames used up, a loader present and its loadedCount at
		 * least assetCount. Otherwise the next frame, if any, is loaded and shown.
		 */
		private void advanceFrame() {
			this.frameIndex++;
			if (this.frameIndex >= this.splashImages.length
					&& this.game.loader != null
					&& this.game.loader.loadedCount >= this.game.loader.assetCount) {
				finish();
			} else {
				if (this.frameIndex < this.splashImages.length) {
					try {
						this.splashImage = Image
								.createImage(this.splashImages[this.frameIndex]);
					} catch (Exception e) {
					}
					repaint();
					serviceRepaints();
				}
				// frameIndex is 0 only once, so a single loader thread is started; game.loader
				// stays null until the Assets constructor returns.
				if (this.frameIndex == 0) {
					// load the game assets in the background while the splash is shown
					new Thread() {
						public void run() {
							SplashScreen.this.game.loader = new Assets();
							SplashScreen.this.game.loader.loadAssets();
						}
					}.start();
				}
			}
		}

		public void paint(Graphics g) {
			if (this.splashImage != null) {
				g.drawImage(this.splashImage, getWidth() / 2,
						getHeight() / 2, 1 | 2);
			}
		}

		/**
		 * Flags any earlier worker to stop before starting a new one.
		 */
		public void startWorker() {
			if (this.worker != null) {
				finish();
				this.worker = null;
			}
			this.worker = new Thread(this);
			this.worker.start();
		}

		public void finish() {
			this.finished = true;
		}

		/**
		 * Sets finished to false itself, then shows the first frame and polls every 200 ms until
		 * finish is called.
		 */
		public void run() {
			this.finished = false;
			this.lastTick = System.currentTimeMillis();
			advanceFrame();
			while (!this.finished) {
				// Before a loader exists, frames advance every 3 seconds; with one image this only
				// raises frameIndex.
				if (System.currentTimeMillis() - this.lastTick > 3000L
						&& this.game.loader == null) {
					this.lastTick = System.currentTimeMillis();
					advanceFrame();
				}
				// Once loading is complete and 3 seconds have passed since the last advance, the
				// splash finishes. lastTick is not reset here, so this can fire again on the next
				// tick.
				if (this.game.loader != null
						&& this.game.loader.loadedCount >= this.game.loader.assetCount
						&& System.currentTimeMillis() - this.lastTick > 3000L) {
					advanceFrame();
				}
				// Music starts once a fifth of the assets are loaded; with 20 assets that is after
				// 4. The call repeats on every later tick.
				if (this.game.loader != null
						&& this.game.loader.loadedCount >= this.game.loader.assetCount
								/ 5) {
					WB_z600.instance.startMusic();
				}
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(200L);
				} catch (Exception e) {
				}
			}
			// The image is released before the title menu takes the display.
			this.splashImage = null;
			System.gc();
			this.game.showTitleMenu();
		}
	}

	/**
	 * Title canvas with three states: 0 is the main menu, 1 is the list of saved players and 2 is
	 * multi-tap name entry. Commands and keys move between them. A ticker thread runs only during
	 * name entry, to blink the cursor and accept a letter after a pause.
	 */
	public static class TitleMenu extends FullCn
			implements
				Runnable,
				CommandListener {
		/**
		 * Direction codes passed to moveCursor; only their being different matters.
		 */
		private int nextDirection;
		private int prevDirection;
		public int selectedItem;
		private int itemCount;
		private Image logoImage;
		private Image cursorImage;
		/**
		 * State values stored in state; setState and the switch statements use the literals 0, 1
		 * and 2, which match these.
		 */
		private final int STATE_MENU;
		private final int STATE_LOAD;
		private final int STATE_CREATE;
		private int state;
		private static final int LAST_CHAR_INDEX = 7;
		private static final int VISIBLE_ROWS = 4;
		private int pendingValue;
		private int pendingCount;
		/**
		 * Index of the name cell being edited, kept from 0 to 7 by the edit paths, so
		 * nameChars[charCursor] stays in bounds. getName uses it as the name length.
		 */
		private int charCursor;
		private static final int NAME_LENGTH = 8;
		/**
		 * Name characters, with 0 marking an empty cell; paint skips zeros.
		 */
		private byte[] nameChars;
		/**
		 * Raised by the ticker each 200 ms; odd values show the cursor, so it blinks.
		 */
		private int tick;
		private long lastKeyTime;
		/**
		 * Position in the current key's letter list; -1 means the next press starts at that key's
		 * first letter.
		 */
		private int letterIndex;
		private int lastKey;
		/**
		 * Letters of keys 2 to 9 in order; keys 7 and 9 hold four letters, the others three.
		 */
		private char[][] keypadLetters;
		private Thread worker;
		private boolean stopped;
		private Command selectCommand;
		private Command createCommand;
		private Command clearCommand;
		private String[] menuItems;
		private final WB_z600 game;

		public TitleMenu(WB_z600 game) {
			this.nextDirection = 1;
			this.prevDirection = 2;
			this.selectedItem = 0;
			this.itemCount = 5;
			this.STATE_MENU = 0;
			this.STATE_LOAD = 1;
			this.STATE_CREATE = 2;
			this.nameChars = new byte[NAME_LENGTH];
			this.lastKeyTime = 0L;
			this.keypadLetters = new char[][]{{'A', 'B', 'C'}, {'D', 'E', 'F'},
					{'G', 'H', 'I'}, {'J', 'K', 'L'}, {'M', 'N', 'O'},
					{'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'},
					{'W', 'X', 'Y', 'Z'}};
			this.game = game;
			this.menuItems = new String[]{"Start Game", "Settings", "Help",
					"About", "Exit"};
			this.selectCommand = new Command("Select", Command.OK, 1);
			this.createCommand = new Command("Create", Command.BACK, 2);
			this.clearCommand = new Command("Clear", Command.BACK, 2);
			setCommandListener(this);
			// No name in slot 0 means no saved players, because saves keep named slots packed from
			// 0; the menu then opens on player creation.
			if (game.playerNames[0].length() == 0) {
				setState(2);
			} else {
				setState(1);
			}
		}

		/**
		 * Removes all three commands before adding the set for the new state, so none is ever
		 * added twice.
		 */
		public void setState(int newState) {
			try {
				removeCommand(this.selectCommand);
				removeCommand(this.createCommand);
				removeCommand(this.clearCommand);
			} catch (Exception e) {
			}
			this.state = newState;
			switch (newState) {
				case 0 :
					addCommand(this.selectCommand);
					break;
				case 1 :
					addCommand(this.selectCommand);
					addCommand(this.createCommand);
					break;
				case 2 :
					addCommand(this.selectCommand);
					addCommand(this.clearCommand);
					break;
			}
		}

		/**
		 * Select opens the chosen menu page in state 0, confirms the highlighted player in state 1
		 * and stores the typed name in state 2.
		 */
		public void commandAction(Command command, Displayable displayable) {
			if (command == this.selectCommand) {
				switch (this.state) {
					case 0 :
						if (this.selectedItem == 0) {
							WB_z600.instance.showGameType();
						} else if (this.selectedItem == 1) {
							WB_z600.instance.showSettings();
						} else if (this.selectedItem == 2) {
							WB_z600.instance.showHelp();
						} else if (this.selectedItem == 3) {
							WB_z600.instance.showAbout();
						} else if (this.selectedItem == 4) {
							WB_z600.quitGame();
						}
						this.game.stopMusic();
						break;
					case 1 :
						// An empty highlighted slot keeps the load screen.
						if (this.game.playerNames[this.game.selectedPlayer]
								.length() > 0) {
							setState(0);
						}
						repaint();
						serviceRepaints();
						break;
					case 2 :
						// An empty name is refused. A letter still pending at the cursor is kept
						// by moving the cursor past it before the name is read: "AB" with B
						// pending at cell 1 becomes length 2.
						if (this.charCursor > 0) {
							stopTicker();
							if (this.nameChars[this.charCursor] != 0) {
								this.charCursor++;
							}
							setState(1);
							// addPlayer saves the profiles, then they are reloaded from the store
							// so the arrays match what was written.
							addPlayer(getName());
							this.game.loadPlayers();
							repaint();
							serviceRepaints();
						}
						break;
				}
			} else if (command == this.createCommand) {
				// Creating is allowed only while the last slot is empty, that is while fewer than
				// five players exist.
				if (this.game.playerNames[this.game.playerNames.length - 1]
						.length() == 0) {
					setName("");
					setState(2);
					startTicker();
				}
				repaint();
				serviceRepaints();
			} else if (command == this.clearCommand) {
				// Deletes a pending letter at the cursor and steps back; if the cursor cell is
				// empty, steps back first and clears the previous cell. At cell 0 it only clears
				// that cell.
				if (this.charCursor > 0) {
					if (this.nameChars[this.charCursor] != 0) {
						this.nameChars[this.charCursor--] = 0;
					} else {
						this.nameChars[--this.charCursor] = 0;
					}
				} else {
					this.nameChars[this.charCursor] = 0;
				}
			}
		}

		/**
		 * Copies up to eight bytes of the name and zeroes the rest. The cursor goes to the end of
		 * the name but stays at or below 7: an eight-letter name leaves the cursor on its last
		 * letter.
		 */
		public void setName(String name) {
			for (int i = 0; i < this.nameChars.length; i++) {
				if (i < name.length()) {
					this.nameChars[i] = name.getBytes()[i];
				} else {
					this.nameChars[i] = 0;
				}
			}
			this.charCursor = name.length();
			if (this.charCursor == NAME_LENGTH) {
				this.charCursor--;
			}
		}

		/**
		 * Builds the name from the first charCursor bytes, so a letter at the cursor cell is left
		 * out unless the cursor was moved past it.
		 */
		public String getName() {
			return new String(this.nameChars, 0, this.charCursor);
		}

		/**
		 * Restarts the ticker when name entry becomes visible again.
		 */
		protected void showNotify() {
			if (this.state == 2) {
				startTicker();
			}
		}

		protected void hideNotify() {
		}

		/**
		 * Flags the old thread to stop before starting a new one.
		 */
		public void startTicker() {
			if (this.worker != null) {
				stopTicker();
				this.worker = null;
			}
			this.worker = new Thread(this);
			this.worker.start();
		}

		public void stopTicker() {
			this.stopped = true;
		}

		/**
		 * The loop also checks that it is still the current worker. A replacement thread sets
		 * stopped back to false, so without that check the old thread would keep running.
		 */
		public void run() {
			this.stopped = false;
			while (!this.stopped && this.worker == Thread.currentThread()) {
				this.tick++;
				// after a second without input the current letter is accepted
				if (System.currentTimeMillis() - this.lastKeyTime > 1000L) {
					// Accepting a letter means moving to the next cell if the current one holds a
					// letter and is below cell 7; cell 7 stays the cursor cell.
					this.letterIndex = -1;
					if (this.nameChars[this.charCursor] != 0
							&& this.charCursor < LAST_CHAR_INDEX) {
						this.charCursor++;
					}
				}
				repaint();
				serviceRepaints();
				Thread.yield();
				try {
					Thread.sleep(200L);
				} catch (Exception e) {
				}
			}
		}

		/**
		 * Draws the main menu, the player list with each named player's level, or the name box,
		 * depending on state.
		 */
		protected void paint(Graphics g) {
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(136);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0, 0, 0);
			g.setClip(0, 0, getWidth(), getHeight());
			if (this.state == 0) {
				g.setColor(16776960);
				g.setFont(Font.getFont(64, 1, 0));
				g.setColor(16776960);
				g.drawString("Wireless Boxing", getWidth() / 2, 3, 16 | 1);
				for (int i = 0; i < this.menuItems.length; i++) {
					int y = 10 + (i + 1) * 16;
					g.setColor(16777215);
					if (i == this.selectedItem) {
						g.fillRect(15, y, getWidth() - 30, 14);
					}
					if (i == this.selectedItem) {
						g.setColor(0);
					} else {
						g.setColor(16777215);
					}
					g.drawString(this.menuItems[i], getWidth() / 2,
							y, 16 | 1);
				}
			}
			if (this.state == 1) {
				g.setColor(16776960);
				g.setFont(Font.getFont(64, 1, 0));
				g.drawString("LOAD  PLAYER", getWidth() / 2, 3, 16 | 1);
				g.drawString("NAME", 10, 24, 16 | 4);
				g.drawString("RANK", 108, 24, 16 | 1);
				for (int i = 0; i < this.game.playerNames.length; i++) {
					int y = 25 + (i + 1) * 16;
					g.setColor(16777215);
					if (i == this.game.selectedPlayer) {
						g.fillRect(5, y, getWidth() - 10, 14);
					}
					if (i == this.game.selectedPlayer) {
						g.setColor(0);
					} else {
						g.setColor(16777215);
					}
					if (this.game.playerNames[i].length() > 0) {
						g.drawString(this.game.playerNames[i], 10, y,
								16 | 4);
						g.drawString(String.valueOf(this.game.playerLevel[i]),
								108, y, 16 | 1);
					}
				}
			}
			if (this.state == 2) {
				g.setColor(16776960);
				g.setFont(Font.getFont(64, 1, 0));
				g.drawString("CREATE PLAYER", getWidth() / 2, 20, 16 | 1);
				int boxY = 40;
				g.drawRoundRect(15, boxY, getWidth() - 30,
						g.getFont().getHeight() + 7, 4, 4);
				g.drawRoundRect(16, boxY + 1, getWidth() - 30 - 2,
						g.getFont().getHeight() + 5, 4, 4);
				for (int i = 0; i < this.nameChars.length; i++) {
					if (this.nameChars[i] > 0) {
						g.setColor(16776960);
						g.drawString(String.valueOf((char) this.nameChars[i]),
								25 + 11 * i, boxY + 16, 32 | 1);
					}
				}
				// Underline under the cursor cell, 11 pixels per cell, drawn on odd ticks only.
				if (this.charCursor < NAME_LENGTH && this.tick % 2 == 1) {
					for (int line = 0; line < 2; line++) {
						g.setColor(16776960);
						g.drawLine(21 + 11 * this.charCursor,
								boxY + 16 + line, 28 + 11 * this.charCursor,
								boxY + 16 + line);
					}
				}
			}
		}

		/**
		 * In states 0 and 1, digit keys and game actions move and confirm. In state 2, keys 2 to 9
		 * type letters.
		 */
		protected void keyPressed(int keyCode) {
			if (this.state == 0) {
				if (keyCode == 53 || keyCode == getKeyCode(8)) {
					if (this.selectedItem == 0) {
						WB_z600.instance.showGameType();
					} else if (this.selectedItem == 1) {
						WB_z600.instance.showSettings();
					} else if (this.selectedItem == 2) {
						WB_z600.instance.showHelp();
					} else if (this.selectedItem == 3) {
						WB_z600.instance.showAbout();
					} else if (this.selectedItem == 4) {
						WB_z600.quitGame();
					}
					this.game.stopMusic();
				} else if (keyCode == 52 || keyCode == getKeyCode(2) || keyCode == 50
						|| keyCode == getKeyCode(1)) {
					moveCursor(this.prevDirection);
					this.game.stopMusic();
				} else if (keyCode == 54 || keyCode == getKeyCode(5) || keyCode == 56
						|| keyCode == getKeyCode(6)) {
					moveCursor(this.nextDirection);
					this.game.stopMusic();
				}
			} else if (this.state == 1) {
				// Up stops at slot 0 instead of wrapping.
				if (keyCode == 50 || keyCode == getKeyCode(1)) {
					this.game.selectedPlayer = this.game.selectedPlayer > 0
							? this.game.selectedPlayer - 1
							: 0;
					repaint();
					serviceRepaints();
				} else if (keyCode == 56 || keyCode == getKeyCode(6)) {
					// Down steps to the next slot but moves back if it is empty, so the highlight
					// stays on named players; this relies on named slots being packed from 0.
					this.game.selectedPlayer = this.game.selectedPlayer < this.game.playerNames.length
							- 1 ? this.game.selectedPlayer + 1 : this.game.selectedPlayer;
					if (this.game.playerNames[this.game.selectedPlayer]
							.length() == 0) {
						this.game.selectedPlayer--;
					}
					repaint();
					serviceRepaints();
				} else if (keyCode == 53 || keyCode == getKeyCode(8)) {
					if (this.game.playerNames[this.game.selectedPlayer]
							.length() > 0) {
						setState(0);
					}
					repaint();
					serviceRepaints();
				}
			} else if (this.state == 2) {
				// a different key accepts the current letter and moves on
				if (this.lastKey != keyCode && keyCode != -8) {
					this.letterIndex = -1;
					if (this.nameChars[this.charCursor] != 0
							&& this.charCursor < LAST_CHAR_INDEX) {
						this.charCursor++;
					}
				}
				// Each press resets the one-second timer the ticker uses to accept a letter.
				this.lastKeyTime = System.currentTimeMillis();
				this.lastKey = keyCode;
				if (this.charCursor < NAME_LENGTH) {
					int keyIndex = -1;
					// Maps keys 2 to 9 (codes 50 to 57) to rows of keypadLetters; other keys type
					// nothing.
					switch (keyCode) {
						case 50 :
							keyIndex = 0;
							break;
						case 51 :
							keyIndex = 1;
							break;
						case 52 :
							keyIndex = 2;
							break;
						case 53 :
							keyIndex = 3;
							break;
						case 54 :
							keyIndex = 4;
							break;
						case 55 :
							keyIndex = 5;
							break;
						case 56 :
							keyIndex = 6;
							break;
						case 57 :
							keyIndex = 7;
							break;
					}
					if (keyIndex >= 0) {
						// Repeated presses of one key cycle through its letters. Pressing 2 twice
						// gives A then B; a third and fourth press give C then A again.
						this.letterIndex++;
						if (this.letterIndex >= this.keypadLetters[keyIndex].length) {
							this.letterIndex = 0;
						}
						this.nameChars[this.charCursor] = (byte) this.keypadLetters[keyIndex][this.letterIndex];
					}
				}
			}
		}

		/**
		 * Moves the menu selection by one and wraps at both ends over the itemCount entries.
		 */
		private void moveCursor(int direction) {
			System.gc();
			if (direction == this.nextDirection) {
				if (++this.selectedItem >= this.itemCount) {
					this.selectedItem = 0;
				}
			} else if (direction == this.prevDirection
					&& --this.selectedItem < 0) {
				this.selectedItem = this.itemCount - 1;
			}
			repaint();
			serviceRepaints();
		}

		/**
		 * Uses the lowest empty slot, or overwrites the last slot when none is empty. The new
		 * profile starts with score 0 and level and rank 10, becomes the selected player and is
		 * saved at once.
		 */
		private void addPlayer(String name) {
			int slot = this.game.playerNames.length - 1;
			for (int i = this.game.playerNames.length - 1; i >= 0; i--) {
				if (this.game.playerNames[i].length() == 0) {
					slot = i;
				}
			}
			this.game.playerNames[slot] = name;
			this.game.playerScores[slot] = 0;
			// Level 10 lists a single opponent in the options screen, and rank 10 gives
			// getAvailableOpponents 0.
			this.game.playerLevel[slot] = 10;
			this.game.playerRank[slot] = 10;
			this.game.selectedPlayer = slot;
			this.game.savePlayers();
		}
	}
}
