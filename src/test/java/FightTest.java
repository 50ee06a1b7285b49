/*
 * Drives whole fights through Phone on a headless emulator and checks what they leave behind: the
 * screen reached, health, score, saved rank, power, tutorial steps, the round clock, the
 * opponent's randomChance and the sound players. Each test creates player KE on a wiped phone,
 * then walks the menus by command label and key code. Phone.fight seeds the canvas random with 7
 * so the opponent acts alike on every run. The fight runs on its own thread, so checks poll with
 * awaitState or sleep a set time before reading its state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

public class FightTest {
	/**
	 * Runs after every test, passed or failed, so a fight thread left running does not outlive its
	 * test; on any other screen nothing is done.
	 */
	@After
	public void stopTheFight() {
		if (Phone.current() instanceof FightCanvas) {
			((FightCanvas) Phone.current()).stopThread();
		}
	}

	@Test
	public void singleFightAgainstTheOneOpponentEndsInAResultThenGameType() {
		WB_z600 game = Phone.startWithPlayer();
		Phone.command("Select");
		Phone.command("Select");
		// With only the first opponent open to a new player, DOWN leaves the selection on index 0.
		Phone.press(Phone.DOWN);
		assertEquals(0, Phone.field(Phone.current(), "selectedIndex"));
		Phone.command("Select");
		FightCanvas fight = (FightCanvas) Phone.await(FightCanvas.class);
		assertEquals(FightCanvas.STATE_INTRO, fight.state);
		assertEquals(1, Phone.field(fight, "round"));

		// After box the game-type screen, screen 4, is current; with the fixed seed the player
		// ends at full health.
		Phone.box(fight);
		assertEquals(4, Phone.field(Phone.current(), "screen"));
		assertEquals(0, fight.opponent.getHealth());
		assertEquals(fight.player.getMaxHealth(), fight.player.getHealth());
		assertTrue(fight.player.getScore() > 0);
		// A single fight leaves the rank at 10, where a championship win brings it to 9.
		assertEquals(10, game.getPlayerLevel());
	}

	@Test
	public void championshipWinRaisesTheSavedRankAndOpensTheNextOpponent() {
		WB_z600 game = Phone.startWithPlayer();
		// Phone.fight presses DOWN from the stored gameMode up to CHAMPIONSHIP.
		Phone.box(Phone.fight(game, WB_z600.CHAMPIONSHIP));
		assertEquals(9, game.getPlayerLevel());

		// No wipe here, so the restart must read rank 9 back from the record store once the saved
		// player is chosen.
		game = Phone.start();
		Phone.command("Select");
		assertEquals(9, game.getPlayerLevel());
		Phone.command("Select");
		Phone.command("Select");
		// Two DOWNs reach index 1, the opponent that the win opened.
		Phone.press(Phone.DOWN, Phone.DOWN);
		assertEquals(1, Phone.field(Phone.current(), "selectedIndex"));
		Phone.command("Select");
		FightCanvas fight = (FightCanvas) Phone.await(FightCanvas.class);
		assertEquals(1, fight.opponent.getCharacterIndex());
		assertEquals(1000, fight.opponent.getMaxHealth());
	}

	@Test
	public void heldWindUpBuildsPowerNoFurtherThanMaxPower() {
		FightCanvas fight = Phone.fight(Phone.startWithPlayer(), WB_z600.SINGLE_FIGHT);
		Phone.awaitState(fight, FightCanvas.STATE_FIGHT);
		// The '0' key locks the player, as in box, before the wind-up.
		Phone.press('0');
		Phone.sleep(300);
		// The key is pressed but not released, so the wind-up keeps going; 1500 ms is long enough
		// for power to reach its cap, and the key is released only after the check.
		Phone.display().keyPressed('7');
		Phone.sleep(1500);
		assertEquals(fight.player.getMaxPower(), fight.player.getPower());
		Phone.display().keyReleased('7');
	}

	@Test
	public void helpModeStepsThroughItsTextsAndEndsFromTheMenu() {
		FightCanvas fight = Phone.fight(Phone.startWithPlayer(), WB_z600.HELP_MODE);
		// Each row holds the keys that one tutorial step asks for; after a row the step goes up by
		// one, so five rows end on step 5.
		int[][] steps = {{'*', '#'}, {'2'}, {'1', '3'}, {'4', '6'}, {'7', '9'}};
		for (int step = 0; step < steps.length; step++) {
			assertEquals(step, Phone.field(fight, "tutorialStep"));
			Phone.press(steps[step]);
			Phone.sleep(1500);
		}
		assertEquals(5, Phone.field(fight, "tutorialStep"));
		Phone.endGame();
		assertEquals(4, Phone.field(Phone.current(), "screen"));
	}

	@Test
	public void pauseMenuStopsTheClockAndContinuesUntilTheRoundRunsOut() {
		FightCanvas fight = Phone.fight(Phone.startWithPlayer(), WB_z600.SINGLE_FIGHT);
		Phone.awaitState(fight, FightCanvas.STATE_FIGHT);
		Phone.press('0');
		Phone.sleep(1500);
		Phone.command("Menu");
		// The clock is read once the menu is open; 2500 ms later it must be unchanged.
		int remaining = fight.remainingTime();
		Phone.sleep(2500);
		assertEquals(FightCanvas.STATE_MENU, fight.state);
		assertEquals(remaining, fight.remainingTime());
		Phone.command("Select");
		Phone.sleep(300);
		assertEquals(FightCanvas.STATE_FIGHT, fight.state);
		// One second of slack allows for a tick that lands during the resume.
		assertTrue(fight.remainingTime() >= remaining - 1);

		// Left alone, the round runs out of time: clash, then the intro of round 2.
		Phone.awaitState(fight, FightCanvas.STATE_CLASH);
		Phone.awaitState(fight, FightCanvas.STATE_INTRO);
		assertEquals(2, Phone.field(fight, "round"));
		Phone.endGame();
		assertEquals(4, Phone.field(Phone.current(), "screen"));
	}

	@Test
	public void hardOpponentDecidesTwiceAsOftenAsEasy() {
		WB_z600 game = Phone.startWithPlayer();
		FightCanvas fight = Phone.fight(game, WB_z600.SINGLE_FIGHT);
		// Default difficulty gives randomChance 6.
		assertEquals(6, Phone.field(fight.opponent, "randomChance"));
		Phone.endGame();
		Phone.command("Back");
		// Back on the title, these presses open the settings and change the difficulty; UP then
		// puts the title selection back on its first item for Phone.fight.
		Phone.press(Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT);
		Phone.command("Back");
		Phone.press(Phone.UP);
		fight = Phone.fight(game, WB_z600.SINGLE_FIGHT);
		assertEquals(3, Phone.field(fight.opponent, "randomChance"));
	}

	@Test
	public void soundOnPlaysTheIntroAndFightCuesAndSoundOffPlaysNone() {
		WB_z600 game = Phone.startWithPlayer();
		Player intro = (Player) Phone.field(game, "musicPlayer");
		assertEquals(Player.STARTED, intro.getState());
		FightCanvas fight = Phone.fight(game, WB_z600.SINGLE_FIGHT);
		// Sound on: the intro music plays, loader player 0 starts with the fight and player 7
		// starts on '2'.
		assertEquals(Player.STARTED, game.loader.players[0].getState());
		Phone.awaitState(fight, FightCanvas.STATE_FIGHT);
		Phone.press('2');
		assertEquals(Player.STARTED, game.loader.players[7].getState());

		Phone.endGame();
		Phone.command("Back");
		// The same path as in MenuTest turns the sound off; the restart reads that setting back.
		Phone.press(Phone.DOWN, Phone.SELECT);
		Phone.command("Select");
		Phone.command("Back");
		game = Phone.start();
		Phone.command("Select");
		intro = (Player) Phone.field(game, "musicPlayer");
		assertEquals(Player.PREFETCHED, intro.getState());
		fight = Phone.fight(game, WB_z600.SINGLE_FIGHT);
		Phone.awaitState(fight, FightCanvas.STATE_FIGHT);
		Phone.press('2');
		// With sound off, every player stays prefetched and none is started.
		for (int i = 0; i < game.loader.players.length; i++) {
			assertEquals(Player.PREFETCHED, game.loader.players[i].getState());
		}
	}
}
