/*
 * Drives the title menu of one running game through the help pages, the sound toggle and exit,
 * with each test starting where the previous one stopped. Test b leaves the fourth item selected,
 * and test c depends on that. Test c writes a saved record, checks that loadSave reads it, then
 * exits and checks both what was stored and what loadSave reads back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title's help pages, sound toggle and exit, in name order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	static Main game;

	@BeforeClass
	public static void start() throws Exception
	{
		game = GameHarness.startAtTitle();
	}

	static void expect(int state) throws InterruptedException
	{
		GameHarness.waitForState(state, 2000);
	}

	@Test
	public void a_helpAboutAndCreditsCycleBackToTheTitleAndBackGoesAPageBack() throws Exception
	{
		// FIRE moves forward one page and Back goes one page back. FIRE on state 26 returns to the
		// title, and Exit from the help pages also returns to state 1.
		GameHarness.softKey("Help");
		expect(14);
		GameHarness.press(GameHarness.FIRE);
		expect(19);
		GameHarness.softKey("Back");
		expect(14);
		GameHarness.press(GameHarness.FIRE);
		expect(19);
		GameHarness.press(GameHarness.FIRE);
		expect(26);
		GameHarness.softKey("Back");
		expect(19);
		GameHarness.press(GameHarness.FIRE);
		expect(26);
		GameHarness.press(GameHarness.FIRE);
		expect(1);
		GameHarness.softKey("Help");
		expect(14);
		GameHarness.softKey("Exit");
		expect(1);
	}

	@Test
	public void b_theFourthItemTogglesMusicAndEffectsTogether() throws Exception
	{
		// From the first item, LEFT wraps around to the fourth, as TitleTest also shows.
		GameHarness.press(GameHarness.LEFT);
		assertTrue(game.isFlagSet(0) && game.isFlagSet(1));
		GameHarness.press(GameHarness.FIRE);
		assertFalse(game.isFlagSet(0) || game.isFlagSet(1));
		// Toggling the sound leaves the game on the title.
		assertEquals(1, Engine.getState());
		GameHarness.press(GameHarness.FIRE);
		assertTrue(game.isFlagSet(0) && game.isFlagSet(1));
	}

	@Test
	public void c_exitSavesTheBestScoreAndSoundFlagsWhichLoadSaveReadsBack() throws Exception
	{
		// A phone with a saved game: sound on (flags 3), best score 258.
		RecordStore store = RecordStore.openRecordStore("gamedata", true);
		store.addRecord(new byte[] {3, 0, 0, 1, 2}, 0, 5);
		store.closeRecordStore();
		game.loadSave();
		assertEquals(258, game.getBestScore());

		// The fourth item is still selected: sound off, then exit.
		GameHarness.press(GameHarness.FIRE);
		assertFalse(game.isFlagSet(1));
		GameHarness.softKey("Exit");
		// Exit first asks in state 24, and OK then passes through state 4 on the way to state 0.
		expect(24);
		GameHarness.softKey("OK");
		expect(4);
		GameHarness.waitForState(0, 4000);

		store = RecordStore.openRecordStore("gamedata", false);
		// Only the first byte changes, to 0, because both sound flags are off; the remaining bytes
		// stay as written.
		assertArrayEquals(new byte[] {0, 0, 0, 1, 2}, store.getRecord(1));
		store.closeRecordStore();
		// Flag 0 is switched back on first, so the check below proves that loadSave overwrote it
		// from the record.
		game.toggleFlag(0);
		game.loadSave();
		assertFalse(game.isFlagSet(0) || game.isFlagSet(1));
		assertEquals(258, game.getBestScore());
	}
}
