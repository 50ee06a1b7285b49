import java.io.File;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Runs the MIDlet on MicroEmulator with no window and works its keys and commands. */
class Phone {
	/**
	 * Key codes of '5', '2' and '8'.
	 */
	static final int SELECT = 53;
	static final int UP = 50;
	static final int DOWN = 56;

	/** Forgets every saved player and setting: the record stores live under user.home. */
	static void wipe() {
		delete(new File(System.getProperty("user.home"), ".microemulator"));
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		// listFiles gives null for a plain file or a missing folder, which ends the recursion.
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		// Children go first because a folder must be empty to delete.
		file.delete();
	}

	/** Starts the MIDlet as the phone does, its record stores in files under user.home. */
	static void launch() {
		// The system class loader makes the MIDlet's classes the same ones the tests cast to and
		// read fields of.
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "WB_z600"});
	}

	/** Starts the MIDlet and waits for the title canvas. */
	static WB_z600 start() {
		launch();
		await(WB_z600.TitleMenu.class);
		return (WB_z600) MIDletBridge.getCurrentMIDlet();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	static Object await(Class<?> screen) {
		// Fails after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!screen.isInstance(current())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(screen.getSimpleName() + " not shown, " + current() + " is");
			}
			sleep(50);
		}
		return current();
	}

	static void press(int... keys) {
		for (int i = 0; i < keys.length; i++) {
			display().keyPressed(keys[i]);
			display().keyReleased(keys[i]);
			// Each key is handled before the next is sent, so it acts on the screen the last one
			// made.
			settle();
		}
	}

	/**
	 * Waits until the display has handled every key and command sent so far, and the screen that
	 * they made current is shown: that comes in a second pass of the event queue.
	 */
	static void settle() {
		for (int pass = 0; pass < 2; pass++) {
			CountDownLatch handled = new CountDownLatch(1);
			display().getDisplay().callSerially(handled::countDown);
			try {
				// After five seconds the wait ends without an error and the test goes on.
				handled.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Holds a key down for a while, as a wind-up before a strike. */
	static void hold(int key, long millis) {
		display().keyPressed(key);
		sleep(millis);
		display().keyReleased(key);
		settle();
	}

	/** Runs the command that the current screen shows under this label. */
	static void command(String label) {
		Enumeration<?> commands = display().getCurrentUI().getCommandsUI().elements();
		while (commands.hasMoreElements()) {
			Command command = ((CommandUI) commands.nextElement()).getCommand();
			// The first command whose label matches exactly is run.
			if (command.getLabel().equals(label)) {
				display().commandAction(command, current());
				settle();
				return;
			}
		}
		throw new AssertionError("no " + label + " on " + current());
	}

	/** Types a name: each string is the key presses of one letter, with the pause that accepts it. */
	static void type(String... letters) {
		for (int i = 0; i < letters.length; i++) {
			for (int j = 0; j < letters[i].length(); j++) {
				press(letters[i].charAt(j));
			}
			// The pause accepts the letter; "55" then "33" types "KE".
			sleep(1300);
		}
	}

	/** Creates player KE on a new phone and opens the title menu. */
	static WB_z600 startWithPlayer() {
		wipe();
		WB_z600 game = start();
		type("55", "33");
		command("Select");
		command("Select");
		return game;
	}

	/** From the title menu to the fight with the first opponent, in the game type that is set. */
	static FightCanvas fight(WB_z600 game, int gameType) {
		command("Select");
		// Moves down from the game mode already set; a lower gameType gives no presses.
		for (int i = game.gameMode; i < gameType; i++) {
			press(DOWN);
		}
		command("Select");
		// Help mode needs one Select fewer to reach the fight.
		if (gameType != WB_z600.HELP_MODE) {
			command("Select");
		}
		FightCanvas fight = (FightCanvas) await(FightCanvas.class);
		// A fixed seed gives the same random sequence on every run; draws made before this line
		// are not covered.
		fight.random = new Random(7);
		return fight;
	}

	/** Menu, then End Game. */
	static void endGame() {
		command("Menu");
		press(DOWN);
		command("Select");
	}

	static void awaitState(FightCanvas fight, int state) {
		// 80 seconds, long enough for a round to run out.
		long end = System.currentTimeMillis() + 80000;
		while (fight.state != state) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("fight state " + fight.state + ", not " + state);
			}
			sleep(20);
		}
	}

	/** Locks the player, follows the opponent and lands uppercuts until GAME TYPE shows. */
	static void box(FightCanvas fight) {
		awaitState(fight, FightCanvas.STATE_FIGHT);
		press('0');
		long end = System.currentTimeMillis() + 90000;
		while (current() == fight && System.currentTimeMillis() < end) {
			// With a gap of 10 the player steps with '#'; within 6 either way he throws an
			// uppercut.
			int gap = fight.opponent.getPosition() - fight.player.getPosition();
			if (fight.state != FightCanvas.STATE_FIGHT) {
				sleep(50);
			} else if (gap > 6) {
				press('#');
			} else if (gap < -6) {
				press('*');
			} else {
				hold('7', 300);
				sleep(200);
			}
		}
		// If the fight outlasts 90 seconds, this still fails after 20 more.
		await(WB_z600.OptionsScreen.class);
	}

	static Object field(Object owner, String name) {
		try {
			// Only fields declared on the object's own class are found, not inherited ones.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
