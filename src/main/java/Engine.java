/*
 * Runs a table-driven screen state machine on top of the game. Table 0 holds one row per state:
 * auto action, timeout length, repaint-always flag, fire event, box type, and enter, per-frame and
 * exit actions. Table 3 maps a state and event to a result, an extra action and a condition. Table
 * 1 sorts each event into a soft-key slot or the selectable list, and table 2 holds conditional
 * branches. changeState runs the old state's exit work, then the new state's entry, which offers
 * its events and schedules a timeout; sendCommand checks a condition, runs actions, then
 * dispatches the table result. init must run first, since every other method reaches the game
 * through the field it sets.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class Engine
{
	/**
	 * One mask per event 0..15. It is a long because bits for states above 31 are used.
	 */
	private static long[] offeredEvents;
	/**
	 * List cursor remembered per state 0..38, so coming back to a state keeps its selection.
	 */
	private static int[] selections;
	private static Main game;
	private static final Stopwatch timer;
	private static int currentState;
	/**
	 * Indexed by event type 0..3, -1 when empty; type-2 events go to listEvents instead.
	 */
	private static int[] softKeyEvents;
	/**
	 * Events whose table 1 type is 2, in offer order; only the first listLength entries belong to
	 * the current state.
	 */
	private static int[] listEvents;
	private static int listLength;
	private static int stateStartTime;
	/**
	 * Time at which updateFrame sends event 16; Integer.MAX_VALUE means none is pending.
	 */
	private static int timeoutDeadline;
	/**
	 * render paints only while this is set or the state's row asks to repaint every frame.
	 */
	private static boolean dirtyFlag;
	/**
	 * Records a requested full redraw, such as after a state change, until render clears it.
	 */
	private static boolean redrawFlag;
	/**
	 * Set when entering a state whose box type is 1, and updated before each command.
	 */
	private static WrappedText textBox;
	/**
	 * Option count and selection for box type 2 states; zero count means no option handling in
	 * sendCommand.
	 */
	private static int optionCount;
	private static int selectedOption;
	/**
	 * Keeps the table 0 column 0 auto action to a single run per state visit, whether it runs
	 * after the first render or on exit.
	 */
	private static boolean autoActionDone;
	/**
	 * Set by the first render after entering a state; updateFrame waits for it before running the
	 * auto action.
	 */
	private static boolean rendered;

	static {
	 	offeredEvents = new long[16];
	 	selections = new int[39];
	 	timer = new Stopwatch();
		currentState = 0;
	 	softKeyEvents = new int[4];
	 	listEvents = new int[16];
		listLength = 0;
		// No timeout can fire before the first state schedules one.
		timeoutDeadline = Integer.MAX_VALUE;
	}

	static final int currentTime() {
		return timer.getElapsed();
	}

	static final int getTimeSinceStart()
	{
		return currentTime() - stateStartTime;
	}

	static final int getState() {
		return currentState;
	}

	static final String label(int type) {
		// Slots hold -1 when empty, so such a slot has no label and gives null.
		int textId = softKeyEvents[type];
		
		if(textId == -1) {
			return null;
		}
		return game.eventLabel(textId);
	}

	static final void sendSoftKey(int type) {
		int event = softKeyEvents[type];
		if(event == -1) {
			return;
		}
		sendCommand(event);
	}

	static final int listSize() {
		return listLength;
	}

	static final int getSelection() {
		return selections[currentState];
	}

	static final void select(int value) {
		selections[currentState] = value;
		markDirty(false);
	}

	static final void markDirty(boolean redraw) {
		dirtyFlag = true;
		// The OR keeps an earlier full-redraw request pending until render clears it.
		redrawFlag |= redraw;
	}

	static final boolean isDirty() {
		// A nonzero value in column 2 makes this state count as dirty on every frame.
		int repaintAlways = Main.tableValue(0, currentState, 2);
		if(!dirtyFlag && repaintAlways == 0) {
			return false;
		}
		
		return true;
	}

	static final boolean isRedrawNeeded() {
		return redrawFlag;
	}

	static final void resume() {
		timer.start();
	}

	static final void pause() {
		if(!game.isGameStarted()) {
			return;
		}
		timer.pause();
	}

	static final void resetClock() {
		if(!game.isGameStarted()) {
			return;
		}
		timer.reset();
		
	}

	private static final void enterInitialState() {
		// State 13 is the first state; its exit work runs against the initial state 0 before
		// entry.
		changeState(13);
	}

	private static final void changeState(int nextState) {
		// prevState is compared afterwards, so re-entering the same state marks it dirty without a
		// full redraw.
		int prevState = currentState;
		// Exit must run while currentState still names the old state, so that its table row and
		// clearQueue apply before the new state's events are offered.
		exitState();
		currentState = nextState;
		enterState();
		game.refreshCommands();
		markDirty(prevState != nextState);
	}

	private static final boolean sendFireEvent() {
		// Column 3 is the state's fire event, with -1 meaning none; a false return lets the caller
		// handle FIRE some other way.
		int fireEvent = Main.tableValue(0, currentState, 3);
		if(fireEvent != -1) {
			sendCommand(fireEvent);
			game.clearHeld();
			return true;
		}
		return false;
	}

	static final boolean handleFire(int action) {
		return action == Canvas.FIRE && sendFireEvent();
	}

	static final void sendCommand(int event) {
		if(!game.isGameStarted()) {
			return;
		}
		if(textBox != null) {
			textBox.update(game);
		}
		if(optionCount > 0) {
			int oldSelection = selectedOption;
			// The selection passes through game.wrapIndex; only an actual change marks the screen
			// dirty and is pushed back to the game.
			selectedOption = game.wrapIndex(selectedOption, optionCount, true);
			if(selectedOption != oldSelection) {
				markDirty(false);
				game.setSelectedOption(selectedOption);
			}
		}
		// stateBefore picks the mode handler and guards dispatch: if the extra action or handler
		// already changed state, the table result is dropped.
		int stateBefore = currentState;
		int condition = getEventCondition(event);
		// A failed condition skips the event after the textBox update above has already run.
		if(condition != 0 && !checkCondition(condition))
		{
			return;
		}

		int extraEffect = getEventExtra(event);
		// Column 3 of the matching table 3 row; 0 means no extra action.
		if(extraEffect != 0) {
			runAction(extraEffect);
		}
		switch (stateBefore)
		{
			case 18:
				game.onClassicEvent(event);
				break;
			case 29:
				game.onMatchEvent(event);
				break;
		}
		if(stateBefore == currentState) {
			int result = getEventResult(event);
			dispatchResult(result);
		}
	}

	private static final void runAction(int action) {
		// Action 0, and any value with no case, does nothing.
		switch (action)
		{
			case 0:
				break;
			case 1:
				game.resetGame();
				break;
			case 2:
				game.onMenuEnter();
				break;
			case 3:
				game.clearArena();
				break;
			case 4:
				game.playResultSound();
				break;
			case 5:
				game.leaveGame();
				break;
			case 6:
				game.onMenuReturn();
				break;
			case 7:
				game.startClassic();
				break;
			case 8:
				game.retry();
				break;
			case 9:
				game.addComputerPlayer();
				break;
			case 10:
				game.startRound();
				break;
			case 11:
				game.computeScore();
				break;
			case 12:
				game.commitScore();
				break;
			case 13:
				game.reviveRunner();
				break;
			case 14:
				game.cycleTitleMenu();
				break;
			case 15:
				game.cyclePlayerCount();
				break;
			case 16:
				game.confirmMenu();
				break;
			case 17:
				game.toggleSound();
				break;
			case 18:
				game.startSolo();
				break;
			case 19:
				game.joinPlayer();
				break;
			case 20:
				game.setCatchMode();
				break;
			case 21:
				game.setRaceMode();
				break;

		}
	}

	final static void activateSelected() {
		
		if(!game.isGameStarted()) {
			return;
		}
		// The current state's remembered selection indexes the queued list events.
		int val = selections[currentState];
		// With no entry queued, entries left from another state are not activated.
		if(val >= listLength) {
			return;
		}
		int event = listEvents[val];
		sendCommand(event);
	}

	/**
	 * 0 and -3 do nothing, -2 activates the selected entry, -1 exits the game, 39 and up run
	 * table 2 row result-39, the rest enter that state.
	 */
	private static final void dispatchResult(int result) {
		if(result == 0) {
			return;
		}
		if(result == -3) //-3 ignored
		{
			return;
		}
		if(result == -2) {
			activateSelected();
		}else
		if(result == -1) {
			exitGame();
		}else
		if(result >= 39) {
			// Values of 39 and up index table 2 after subtracting 39, so 41 reads row 2.
			runSubsequence(result);
		}else {
			changeState(result);
		}
	}

	private static final void exitGame() {
		// State 0 is set directly, so no exit actions run for the state being left.
		currentState = 0;
		clearQueue();
		game.exitApp();
	}

	private static final void runSubsequence(int result) {
		result -= 39;
		// A row's condition of 0 makes checkCondition return false, so the row always takes its
		// false branch, columns 4 and 2.
		int condition = Main.tableValue(2, result, 0);
		boolean cond = checkCondition(condition);
		int action = Main.tableValue(2, result, cond ? 3 : 4);
		
		runAction(action);
		
		int next = Main.tableValue(2, result, cond ? 1 : 2);
		
		// The next result may itself be 39 or more, which chains further table 2 rows through
		// recursion.
		dispatchResult(next);
	}

	private static final boolean checkCondition(int cond) {
		// Callers treat 0 as having no condition and skip this call; here 0 and unknown numbers
		// give false.
		switch (cond)
		{
			case 1:
				return game.noLeader();
			case 2:
				return game.allPlayersJoined();
			case 3:
				return game.allDone();
			case 4:
				return game.fewerThanThree();
			case 5:
				return game.isFrozen();
		}
		return false;
	}

	static final void render(Graphics gfx) {
		if(!game.isGameStarted()) {
			return;
		}
		if(!isDirty()) {
			return;
		}
		// Cleared before drawing, so a markDirty raised while painting survives to the next frame.
		dirtyFlag = false;
		game.paintFrame(gfx);
		
		// States with no case here, such as 0, get only the common frame.
		switch (currentState)
		{
			case 1:
				game.drawTitleMenu();
				break;
			case 2:
				game.drawTitleMenuReturn();
				break;
			case  3:
				game.drawTitleMessage();
				break;
			case  4:
				game.drawTitleNotice();
				break;
			case  5:
				game.drawPlayMessage();
				break;
			case  6:
				game.drawOptionMenu();
				break;
			case  7:
				game.drawScores();
				break;
			case  8:
				game.drawSettings();
				break;
			case  9:
				game.drawMessage();
				break;
			case  10:
				game.drawNameEntry();
				break;
			case  11:
				game.drawScrollScreen();
				break;
			case  12:
				game.drawPopup();
				break;
			case  13:
				game.drawPlayRefresh();
				break;
			case  14:
				game.drawHelp();
				break;
			case  15:
				game.drawOutBanner();
				break;
			case  16:
				game.drawPlayerSelect();
				break;
			case  17:
				game.drawReadyBanner();
				break;
			case  18:
				game.drawPlay();
				break;
			case  19:
				game.drawAbout();
				break;
			case  20:
				game.drawPausedBanner();
				break;
			case  21:
				game.drawPlayStart();
				break;
			case  22:
				game.drawGameOver();
				break;
			case  23:
				game.drawPlayNotice();
				break;
			case  24:
				game.drawTitleConfirm();
				break;
			case  25:
				game.drawJoinPrompt();
				break;
			case  26:
				game.drawCredits();
				break;
			case  27:
				game.drawJoinWaiting();
				break;
			case  28:
				game.drawGoBanner();
				break;
			case  29:
				game.drawPlayRunning();
				break;
			case  30:
				game.drawPlayEnding();
				break;
			case  31:
				game.drawPlayResumed();
				break;
			case  32:
				game.drawInstructions();
				break;
			case  33:
				game.drawRoundResults();
				break;
			case  34:
				game.drawModeBanner();
				break;
			case  35:
				game.drawPlayTick();
				break;
			case  36:
				game.drawMatchResults();
				break;
			case  37:
				game.drawPlayEnded();
				break;
			case  38:
				game.drawLogo();
				break;
		}

		game.clearGraphics();

		redrawFlag = false;
		rendered = true;
	}

	static final void updateClock() {
		timer.update();
	}

	static final void updateFrame() {
		// The test uses greater-than, so the timeout fires on the first frame strictly after the
		// deadline.
		if(currentTime() > timeoutDeadline) {
			// Fires once: entering a state sets the next deadline.
			timeoutDeadline = Integer.MAX_VALUE;
			sendCommand(16);
			return;
		}
		switch (currentState)
		{
			case 18:
			game.onClassicUpdate();
				break;
			case 29:
			game.onMatchUpdate();
				break;
		}
		// Column 6 is a per-frame action; it runs after the mode update and before the auto
		// action.
		runAction(Main.tableValue(0, currentState, 6));
		int automatic = Main.tableValue(0, currentState, 0);
		// The auto action waits until the state has been rendered once, so its screen is shown
		// first.
		if(rendered && !autoActionDone && automatic != 0){
			runAction(automatic);
			autoActionDone = true;
		}
	}

	static final void reloadState() {
		// This re-offers events for the current state without exit or entry actions, so conditions
		// are checked again and the selection is clamped again.
		clearQueue();
		offerEvents();
		game.refreshCommands();
	}
 
	private static final void enterState() {
		autoActionDone = false;
		rendered = false;
		switch (currentState)
		{
			
			case 18:
				game.onClassicResume();
				break;
			case 29:
				game.onMatchResume();
				break;
		}
		// The column 5 entry action runs before box setup and event offering, so it can change
		// what those read.
		runAction(Main.tableValue(0, currentState, 5));
		int boxType = Main.tableValue(0, currentState, 4);
		if(boxType == 1) {
			textBox = game.currentBox();
		}else
		if(boxType == 2) {
			optionCount = game.menuSize();
			selectedOption = game.selectedOption();
			// The game's remembered option is clamped to the last option, e.g. 5 with 3 options
			// becomes 2.
			if(selectedOption >= optionCount) {
				selectedOption = optionCount - 1;
			}
		}
		offerEvents();
		scheduleTimeout();
	}

	private static final void exitState() {
		int autoAction = Main.tableValue(0, currentState, 0);
		// A state left before its first rendered frame still runs its nonzero auto action here,
		// once.
		if(!autoActionDone && autoAction != 0) {
			runAction(autoAction);
			autoActionDone = true;
		}
		switch (currentState)
		{
			case 18:
				game.onClassicPause();
				break;
			case 29:
				game.onMatchPause();
				break;
		}
		// Column 7 is the exit action, run after the mode pause hook.
		runAction(Main.tableValue(0, currentState, 7));
		textBox = null;
		optionCount = 0;
		selectedOption = 0;
		clearQueue();
	}

	private static final int findTransition(int event) {
		// A linear scan where the first row matching both state and event wins. Each of the three
		// getters below rescans, and -1 means no row.
		int rowCount = Main.rowCount(3);
		for (int row = 0; row < rowCount; row++) {
			if(Main.tableValue(3, row, 0) == currentState && Main.tableValue(3, row, 1) == event) {
				return row;
			}
		}
		return -1;
	}

	private static final int getEventResult(int event) {
		int row = findTransition(event);
		
		if(row == -1) {
			// No row gives 0, which dispatchResult ignores and the condition check treats as none.
			return 0;
		}
		return Main.tableValue(3, row, 2);
	}

	private static final int getEventExtra(int event) {
		int row = findTransition(event);
		if(row == -1){
			return 0;
		}
		return Main.tableValue(3, row, 3);
	}

	private static final int getEventCondition(int event) {
		int row = findTransition(event);
		if(row == -1) {
			return 0;
		}
		return Main.tableValue(3, row, 4);
	}

	static void init(Main mainInstance, GameCanvas gameCanvas) {
		
		game = mainInstance;
		clearQueue();
		// bit n of offeredEvents[i] offers event i in state n
		offeredEvents[1] |= 2;
		offeredEvents[13] |= 2;
		offeredEvents[0] |= 2;
		// For example, 32 is bit 5, so event 6 is offered in state 5.
		offeredEvents[6] |= 32;
		offeredEvents[4] |= 32;
		offeredEvents[13] |= 32;
		offeredEvents[1] |= 16384;
		offeredEvents[13] |= 16384;
		offeredEvents[0] |= 65536;
		offeredEvents[6] |= 65536;
		offeredEvents[13] |= 65536;
		offeredEvents[12] |= 262144;
		offeredEvents[7] |= 262144;
		offeredEvents[13] |= 262144;
		offeredEvents[6] |= 524288;
		offeredEvents[13] |= 524288;
		offeredEvents[10] |= 1048576;
		offeredEvents[9] |= 1048576;
		offeredEvents[13] |= 1048576;
		offeredEvents[8] |= 4194304;
		offeredEvents[1] |= 4194304;
		offeredEvents[13] |= 4194304;
		offeredEvents[6] |= 8388608;
		offeredEvents[4] |= 8388608;
		offeredEvents[13] |= 8388608;
		offeredEvents[6] |= 16777216;
		offeredEvents[4] |= 16777216;
		offeredEvents[13] |= 16777216;
		offeredEvents[12] |= 33554432;
		offeredEvents[5] |= 33554432;
		offeredEvents[13] |= 33554432;
		offeredEvents[6] |= 67108864;
		offeredEvents[13] |= 67108864;
		offeredEvents[12] |= 0x20000000;
		offeredEvents[7] |= 0x20000000;
		offeredEvents[13] |= 0x20000000;
		offeredEvents[10] |= 0x80000000L;
		offeredEvents[9] |= 0x80000000L;
		offeredEvents[13] |= 0x80000000L;
		offeredEvents[6] |= 0x100000000L;
		offeredEvents[13] |=0x100000000L;
		offeredEvents[8] |= 0x1000000000L;
		offeredEvents[1] |= 0x1000000000L;
		offeredEvents[13] |=0x1000000000L;

		enterInitialState();
	}

	private static final void offerEvents() {
		for(int i = 0; i < 16; i++) {
			
			// 1L keeps the shift in 64 bits, so states above 31 test the right bit.
			if ((offeredEvents[i] & (1L << currentState)) != 0)
			{
				
				int cond = getEventCondition(i);
				// Events whose condition fails are left out of both the soft-key slots and the
				// list.
				if(cond == 0 || checkCondition(cond)) {
					enqueueEvent(i);
				}
			}
		}
		int selection = selections[currentState];
		// Clamps the selection, e.g. 5 with 3 queued entries becomes 2, and with none 0.
		if(selection > 0 && selection > listLength - 1) {
			
			selections[currentState] = Main.maxInt(listLength - 1, 0);
		}
	}

	static final void enqueueEvent(int event) {
		int eventType = Main.tableValue(1, event, 0);
		// Types other than 2 fill the slot of that number; a later event of the same type
		// overwrites an earlier one.
		if(eventType == 2) {
			listEvents[listLength++] = event;
		}else{
			softKeyEvents[eventType] = event;
		}
	}

	private static final void scheduleTimeout() {
		// The clock is refreshed first so the state start time is current.
		timer.update();
		stateStartTime = currentTime();
		int cond = getEventCondition(16);
		if(cond == 0 || checkCondition(cond)) {
			// Column 1 is the timeout length; zero or less schedules none.
			int len = Main.tableValue(0, currentState, 1);
			if(len > 0) {
				timeoutDeadline = stateStartTime + len;
			}else {
				timeoutDeadline = Integer.MAX_VALUE;
			}
		}
	}

	private static final void clearQueue() {
		// Only the length is reset; old listEvents entries stay in place.
		listLength = 0;
		for(int i = 0; i < softKeyEvents.length; i++) {
			softKeyEvents[i] = -1;
		}
	}
}
