/*
 * Checks the title menu and the settings screen: settings persist through a restart, each of the
 * first four items opens its screen and Back returns, and Exit ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
	@Test
	public void settingsCycleAndAreReadBackAfterRestart() {
		WB_z600 game = Phone.startWithPlayer();
		Phone.press(Phone.DOWN, Phone.SELECT);
		assertEquals(0, Phone.field(Phone.current(), "screen"));
		Phone.command("Select");
		Phone.press(Phone.DOWN, Phone.SELECT);
		assertFalse(game.isSoundOn());
		Phone.command("Back");
		assertTrue(Phone.current() instanceof WB_z600.TitleMenu);

		// No wipe, so the record store supplies sound off, difficulty 1 and rounds 0.
		game = Phone.start();
		assertFalse(game.isSoundOn());
		assertEquals(1, game.getDifficulty());
		assertEquals(0, game.getRounds());
	}

	@Test
	public void titleMenuLeadsToEachScreenAndExitEndsTheMidlet() {
		WB_z600 game = Phone.startWithPlayer();
		// The screen values opened by title items 0 to 3, in order.
		int[] screens = {4, 0, 1, 2};
		for (int item = 0; item < screens.length; item++) {
			Phone.command("Select");
			assertEquals(screens[item], Phone.field(Phone.current(), "screen"));
			Phone.command("Back");
			assertTrue(Phone.current() instanceof WB_z600.TitleMenu);
			Phone.press(Phone.DOWN);
		}
		// A fifth DOWN wraps to item 0, and UP from there wraps to the last item, Exit.
		Phone.press(Phone.DOWN);
		assertEquals(0, ((WB_z600.TitleMenu) Phone.current()).selectedItem);
		Phone.press(Phone.UP);
		Phone.command("Select");
		assertTrue(MIDletBridge.getCurrentMIDlet() != game);
	}
}
