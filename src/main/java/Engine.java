import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Static state machine for states 0..38 driven by tables 0 to 3 through Main.tableValue; results
 * of 39 and up name rows in table 2.
 */
final class Engine
{
	private static long[] featureBits;
	private static int[] stateValues;
	private static Main game;
	private static final Stopwatch timer;
	private static int currentState;
	/**
	 * Indexed by event type 0..3, -1 when empty; type-2 events go to actionQueue instead.
	 */
	private static int[] pendingActions;
	private static int[] actionQueue;
	private static int queueLength;
	private static int stateStartTime;
	private static int timeoutDeadline;
	private static boolean dirtyFlag;
	private static boolean redrawFlag;
	private static WrappedText transition;
	private static int transitionLength;
	private static int transitionProgress;
	private static boolean pendingFlag;
	private static boolean rendered;

	static {
	 	featureBits = new long[16];
	 	stateValues = new int[39];
	 	timer = new Stopwatch();
		currentState = 0;
	 	pendingActions = new int[4];
	 	actionQueue = new int[16];
		queueLength = 0;
		// MAX_VALUE means no timeout, since updateFrame fires only past the deadline.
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

	static final String label(int slot) {
		int textId = pendingActions[slot];
		
		if(textId == -1) {
			return null;
		}
		return game.eventLabel(textId);
	}

	static final void sendAction(int slot) {
		int eventIndex = pendingActions[slot];
		if(eventIndex == -1) {
			return;
		}
		sendCommand(eventIndex);
	}

	static final int size() {
		return queueLength;
	}

	static final int current() {
		return stateValues[currentState];
	}

	static final void setCounter(int value) {
		stateValues[currentState] = value;
		markDirty(false);
	}

	static final void markDirty(boolean redraw) {
		dirtyFlag = true;
		redrawFlag |= redraw;
	}

	static final boolean isDirty() {
		int transitionEvent = Main.tableValue(0, currentState, 2);
		// A nonzero table 0 column 2 repaints the state every frame.
		if(!dirtyFlag && transitionEvent == 0) {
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

	static final void flushBuffer() {
		if(!game.isGameStarted()) {
			return;
		}
		timer.pause();
	}

	static final void flushAll() {
		if(!game.isGameStarted()) {
			return;
		}
		timer.reset();
		
	}

	private static final void enterInitialState() {
		changeState(13);
	}

	private static final void changeState(int nextState) {
		int prevState = currentState;
		// exitState reads currentState, so it must run before the assignment; only a real change
		// requests a full redraw.
		exitState();
		currentState = nextState;
		enterState();
		game.refreshCommands();
		markDirty(prevState != nextState);
	}

	private static final boolean trySpecialTransition() {
		int cancelEvent = Main.tableValue(0, currentState, 3);
		if(cancelEvent != -1) {
			sendCommand(cancelEvent);
			game.clearHeld();
			return true;
		}
		return false;
	}

	static final boolean handleSpecialKey(int action) {
		return action == Canvas.FIRE && trySpecialTransition();
	}

	static final void sendCommand(int eventIndex) {
		if(!game.isGameStarted()) {
			return;
		}
		if(transition != null) {
			transition.update(game);
		}
		if(transitionLength > 0) {
			int oldProgress = transitionProgress;
			transitionProgress = game.wrapIndex(transitionProgress, transitionLength, true);
			if(transitionProgress != oldProgress) {
				markDirty(false);
				game.setSelectedOption(transitionProgress);
			}
		}
		// Snapshot of the state: if the extra action or a state hook changes it, the event's own
		// result is not dispatched.
		int currentEvent = currentState;
		int condition = getEventCondition(eventIndex);
		// A failed condition skips the event after the transition update above has already run.
		if(condition != 0 && !checkCondition(condition))
		{
			return;
		}

		int extraEffect = getEventExtra(eventIndex);
		if(extraEffect != 0) {
			runAction(extraEffect);
		}
		switch (currentEvent)
		{
			case 18:
				game.onKey(eventIndex);
				break;
			case 29:
				game.onKeyAlt(eventIndex);
				break;
		}
		if(currentEvent == currentState) {
			int result = getEventArg(eventIndex);
			dispatchResult(result);
		}
	}

	private static final void runAction(int eventType) {
		switch (eventType)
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
		int val = stateValues[currentState];
		// With no entry queued, entries left from another state are not activated.
		if(val >= queueLength) {
			return;
		}
		int eventIndex = actionQueue[val];
		sendCommand(eventIndex);
	}

	/**
	 * 0 and -3 do nothing, -2 activates the selected entry, -1 returns to the menu, 39 and up run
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
			returnToMenu();
		}else
		if(result >= 39) {
			runSubsequence(result);
		}else {
			changeState(result);
		}
	}

	/**
	 * Sets the state directly, so no exit or enter actions run.
	 */
	private static final void returnToMenu() {
		currentState = 0;
		clearQueue();
		game.exitApp();
	}

	private static final void runSubsequence(int subEvent) {
		subEvent -= 39;
		// Table 2 columns: 0 condition, 1 and 2 result if true or false, 3 and 4 action if true or
		// false. The result may chain into another row.
		int checker = Main.tableValue(2, subEvent, 0);
		boolean cond = checkCondition(checker);
		int action = Main.tableValue(2, subEvent, cond ? 3 : 4);
		
		runAction(action);
		
		int result = Main.tableValue(2, subEvent, cond ? 1 : 2);
		
		dispatchResult(result);
	}

	private static final boolean checkCondition(int cond) {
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
		// Unknown codes, including 0, are false; callers treat 0 as unconditional before calling.
		return false;
	}

	static final void render(Graphics gfx) {
		if(!game.isGameStarted()) {
			return;
		}
		if(!isDirty()) {
			return;
		}
		// Cleared before painting so a markDirty from a render hook survives to the next frame.
		dirtyFlag = false;
		game.paintFrame(gfx);
		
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
		// Lets the automatic action in updateFrame wait until the state has been painted once.
		rendered = true;
	}

	static final void refreshStage() {
		timer.update();
	}

	static final void updateFrame() {
		if(currentTime() > timeoutDeadline) {
			// Fires once: entering a state sets the next deadline.
			timeoutDeadline = Integer.MAX_VALUE;
			sendCommand(16);
			return;
		}
		switch (currentState)
		{
			case 18:
			game.onUpdate();
				break;
			case 29:
			game.onUpdateAlt();
				break;
		}
		// Column 6 runs every frame; column 0 runs once per visit, after the first paint.
		runAction(Main.tableValue(0, currentState, 6));
		int automatic = Main.tableValue(0, currentState, 0);
		if(rendered && !pendingFlag && automatic != 0){
			runAction(automatic);
			pendingFlag = true;
		}
	}

	static final void reloadState() {
		clearQueue();
		applyStateFlags();
		game.refreshCommands();
	}
 
	private static final void enterState() {
		pendingFlag = false;
		rendered = false;
		switch (currentState)
		{
			
			case 18:
				game.onResume();
				break;
			case 29:
				game.onResumeAlt();
				break;
		}
		runAction(Main.tableValue(0, currentState, 5));
		int transType = Main.tableValue(0, currentState, 4);
		if(transType == 1) {
			transition = game.currentBox();
		}else
		if(transType == 2) {
			transitionLength = game.menuSize();
			transitionProgress = game.selectedOption();
			// Keeps the selection on the last entry; with no entries a selection of 0 or more
			// becomes -1.
			if(transitionProgress >= transitionLength) {
				transitionProgress = transitionLength - 1;
			}
		}
		applyStateFlags();
		scheduleTimeout();
	}

	private static final void exitState() {
		int transferAction = Main.tableValue(0, currentState, 0);
		// Runs the column 0 action once per visit even if the state is left before updateFrame ran
		// it.
		if(!pendingFlag && transferAction != 0) {
			runAction(transferAction);
			pendingFlag = true;
		}
		switch (currentState)
		{
			case 18:
				game.onPause();
				break;
			case 29:
				game.onPauseAlt();
				break;
		}
		runAction(Main.tableValue(0, currentState, 7));
		transition = null;
		transitionLength = 0;
		transitionProgress = 0;
		clearQueue();
	}

	/**
	 * Table 3 columns: 0 state, 1 event, 2 result, 3 extra action, 4 condition. The first matching
	 * row wins; -1 if none, which the getters below turn into 0.
	 */
	private static final int findEventIndex(int type) {
		int rowCount = Main.rowCount(3);
		for (int current = 0; current < rowCount; current++) {
			if(Main.tableValue(3, current, 0) == currentState && Main.tableValue(3, current, 1) == type) {
				return current;
			}
		}
		return -1;
	}

	private static final int getEventArg(int eventType) {
		int eventIndex = findEventIndex(eventType);
		
		if(eventIndex == -1) {
			return 0;
		}
		return Main.tableValue(3, eventIndex, 2);
	}

	private static final int getEventExtra(int eventType) {
		int eventIndex = findEventIndex(eventType);
		if(eventIndex == -1){
			return 0;
		}
		return Main.tableValue(3, eventIndex, 3);
	}

	private static final int getEventCondition(int eventType) {
		int eventIndex = findEventIndex(eventType);
		if(eventIndex == -1) {
			return 0;
		}
		return Main.tableValue(3, eventIndex, 4);
	}

	static void init(Main mainInstance, GameCanvas gameCanvas) {
		
		game = mainInstance;
		clearQueue();
		// bit n of featureBits[i] offers event i in state n
		featureBits[1] |= 2;
		featureBits[13] |= 2;
		featureBits[0] |= 2;
		featureBits[6] |= 32;
		featureBits[4] |= 32;
		featureBits[13] |= 32;
		featureBits[1] |= 16384;
		featureBits[13] |= 16384;
		featureBits[0] |= 65536;
		featureBits[6] |= 65536;
		featureBits[13] |= 65536;
		featureBits[12] |= 262144;
		featureBits[7] |= 262144;
		featureBits[13] |= 262144;
		featureBits[6] |= 524288;
		featureBits[13] |= 524288;
		featureBits[10] |= 1048576;
		featureBits[9] |= 1048576;
		featureBits[13] |= 1048576;
		featureBits[8] |= 4194304;
		featureBits[1] |= 4194304;
		featureBits[13] |= 4194304;
		featureBits[6] |= 8388608;
		featureBits[4] |= 8388608;
		featureBits[13] |= 8388608;
		featureBits[6] |= 16777216;
		featureBits[4] |= 16777216;
		featureBits[13] |= 16777216;
		featureBits[12] |= 33554432;
		featureBits[5] |= 33554432;
		featureBits[13] |= 33554432;
		featureBits[6] |= 67108864;
		featureBits[13] |= 67108864;
		featureBits[12] |= 0x20000000;
		featureBits[7] |= 0x20000000;
		featureBits[13] |= 0x20000000;
		// Long literals from here: an int 0x80000000 would sign-extend and set bits 32 to 63 too.
		featureBits[10] |= 0x80000000L;
		featureBits[9] |= 0x80000000L;
		featureBits[13] |= 0x80000000L;
		featureBits[6] |= 0x100000000L;
		featureBits[13] |=0x100000000L;
		featureBits[8] |= 0x1000000000L;
		featureBits[1] |= 0x1000000000L;
		featureBits[13] |=0x1000000000L;

		enterInitialState();
	}

	private static final void applyStateFlags() {
		for(int i = 0; i < 16; i++) {
			
			// 1L keeps shifts of 32 and more from wrapping, e.g. bit 36 for state 36.
			if ((featureBits[i] & (1L << currentState)) != 0)
			{
				
				int cond = getEventCondition(i);
				if(cond == 0 || checkCondition(cond)) {
					enqueueEvent(i);
				}
			}
		}
		int counter = stateValues[currentState];
		// Clamps the selection, e.g. 5 with 3 queued entries becomes 2, and with none 0.
		if(counter > 0 && counter > queueLength - 1) {
			
			stateValues[currentState] = Main.maxInt(queueLength - 1, 0);
		}
	}

	static final void enqueueEvent(int eventIndex) {
		// Table 1 column 0 is the event type; a second event of the same non-2 type replaces the
		// first, and more than 16 type-2 events overflow the array.
		int eventType = Main.tableValue(1, eventIndex, 0);
		if(eventType == 2) {
			actionQueue[queueLength++] = eventIndex;
		}else{
			pendingActions[eventType] = eventIndex;
		}
	}

	private static final void scheduleTimeout() {
		timer.update();
		stateStartTime = currentTime();
		int cond = getEventCondition(16);
		// If the condition fails, the previous deadline is kept.
		if(cond == 0 || checkCondition(cond)) {
			int len = Main.tableValue(0, currentState, 1);
			if(len > 0) {
				// Start 1000 and length 3000: event 16 fires once currentTime exceeds 4000.
				timeoutDeadline = stateStartTime + len;
			}else {
				timeoutDeadline = Integer.MAX_VALUE;
			}
		}
	}

	private static final void clearQueue() {
		// Only the length is reset; old actionQueue entries stay in place.
		queueLength = 0;
		for(int i = 0; i < pendingActions.length; i++) {
			pendingActions[i] = -1;
		}
	}
}
