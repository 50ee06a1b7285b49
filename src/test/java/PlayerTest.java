/*
 * Checks a first start: splash, then the title in name-entry state 2, then a multi-tap name saved
 * to the box_player store with rank 10 and listed again after a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class PlayerTest {
	@Before
	public void newPhone() {
		Phone.wipe();
	}

	@Test
	public void startShowsSplashThenNameEntry() {
		Phone.launch();
		// 500 ms is short enough to catch the splash before the title replaces it.
		Phone.sleep(500);
		assertTrue(Phone.current() instanceof WB_z600.SplashScreen);
		WB_z600.TitleMenu title = (WB_z600.TitleMenu) Phone.await(WB_z600.TitleMenu.class);
		assertEquals(2, Phone.field(title, "state"));
	}

	@Test
	public void multiTapNameIsSavedAndListedWithRankTen() throws Exception {
		WB_z600 game = Phone.start();
		Phone.command("Select");
		assertEquals("", ((String[]) Phone.field(game, "playerNames"))[0]);
		assertEquals(2, Phone.field(Phone.current(), "state"));

		// Key 5 twice gives K and key 3 twice gives E; the pause after each group accepts the
		// letter.
		Phone.type("55", "33");
		Phone.command("Select");
		assertEquals(1, Phone.field(Phone.current(), "state"));
		assertEquals("KE", ((String[]) Phone.field(game, "playerNames"))[0]);
		assertEquals(10, ((byte[]) Phone.field(game, "playerRank"))[0]);
		assertEquals(1, RecordStore.openRecordStore("box_player", false).getNumRecords());
	}

	@Test
	public void savedPlayerIsListedAndSelectableAfterRestart() {
		Phone.startWithPlayer();
		WB_z600 game = Phone.start();
		assertEquals("KE", ((String[]) Phone.field(game, "playerNames"))[0]);
		assertEquals(1, Phone.field(Phone.current(), "state"));
		// The select key picks the listed player, moving the title to state 0.
		Phone.press(Phone.SELECT);
		assertEquals(0, Phone.field(Phone.current(), "state"));
	}
}
