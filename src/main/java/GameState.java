/*
 * Runs the game's screens as a table-driven state machine. Each scene id selects rows in Main's
 * tables that give its entry, exit, per-update and one-shot commands, its timeout and the actions
 * it offers. Keys and timeouts become action numbers. performAction looks up the matching (scene,
 * action) row for a condition, a command and a result, and processResult then changes scene,
 * returns to start, follows a conditional chain or reruns the selected queued action. Entering a
 * scene fills the slots and the selectable queue from the scene's bit mask, and render dispatches
 * to the scene's drawing method. init must run first, since almost every path dereferences main.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameState {
    /**
     * Owner stored by init; commands, conditions, labels and drawing are all delegated to it.
     */
    private static Main main;

    /**
     * Shared tick source; elapsed time, remaining time and the scene deadline are all measured in
     * its ticks.
     */
    private static final GameClock counter = new GameClock(null);

    private static int sceneId = 0;
    /**
     * Count of valid entries at the front of queue; entries beyond it are leftovers from earlier
     * scenes.
     */
    private static int queueSize;

    /**
     * Holds actions whose table-1 slot column is not 2, indexed by that column; -1 marks an empty
     * slot, as set by clearQueue.
     */
    private static int[] slots = new int[4];
    /**
     * Selectable actions in mask-bit order; a scene offering more than 16 queued actions would
     * overflow this array.
     */
    private static int[] queue = new int[16];

    /**
     * redrawPending and refreshRequested collect requests between frames; render copies
     * refreshRequested into lastRefreshRequested only for the duration of drawing.
     */
    private static boolean redrawPending;
    private static boolean refreshRequested;
    private static boolean lastRefreshRequested;
    /**
     * actionFired keeps the scene's column-0 command to at most one run per visit; armed becomes
     * true only after the first completed render, so update cannot fire that command before the
     * scene has been drawn.
     */
    private static boolean actionFired;
    private static boolean armed;
    /**
     * True only inside changeScene, so resetState calls made by entry or exit commands do not
     * rebuild the queue halfway through a switch.
     */
    private static boolean transitioning = false;

    /**
     * Paging state is set only for scenes whose mode column is 1 (text pager) or 2 (page count),
     * and leaveScene clears it.
     */
    private static TextPager pager;
    private static int pageCount;
    private static int page;
    private static int startTick;
    /**
     * MAX_VALUE disables the timeout, because getTicks can never exceed it.
     */
    private static int deadline = Integer.MAX_VALUE;

    /**
     * Indexed by scene id; bit i of a mask offers action i. selections keeps each scene's cursor
     * across visits.
     */
    private static long[] actionMasks = new long[44];
    private static int[] selections = new int[44];

    public static final int getTicks() {
        return counter.ticks;
    }

    public static final int getElapsed() {
        return getTicks() - startTick;
    }

    /**
     * With no timeout this is MAX_VALUE minus the current ticks.
     */
    public static final int getRemaining() {
        return deadline - getTicks();
    }

    public static final int getSceneId() {
        return sceneId;
    }

    public static final GameClock getCounter() {
        return counter;
    }

    /**
     * Returns null for a slot that clearQueue left at -1 and that no later enqueue filled.
     */
    public static final String getSlotLabel(int slot) {
        int index = slots[slot];
        if (index == -1)
            return null;
        return main.getLabel(index);
    }

    public static final void activateSlot(int slot) {
        int index = slots[slot];
        if (index != -1)
            performAction(index);
    }

    public static final int getQueueSize() {
        return queueSize;
    }

    public static final int getSelection() {
        return selections[sceneId];
    }

    /**
     * Stored per scene, so returning to a scene restores its cursor; the redraw does not request a
     * refresh.
     */
    public static final void setSelection(int selection) {
        selections[sceneId] = selection;
        requestRedraw(false);
    }

    public static final String getQueuedLabel(int index) {
        return main.getLabel(queue[index]);
    }

    /**
     * Requests accumulate: once any caller asks for a refresh, the flag stays set until render
     * consumes it.
     */
    public static final void requestRedraw(boolean refresh) {
        redrawPending = true;
        refreshRequested = refreshRequested || refresh;
    }

    /**
     * A nonzero column 2 in the scene's table-0 row forces a redraw every frame, as does main
     * reporting that it is running.
     */
    public static final boolean isRedrawNeeded() {
        boolean drawableScene = Main.getTableValue(0, sceneId, 2) != 0;
        return redrawPending || drawableScene || main.isRunning();
    }

    /**
     * lastRefreshRequested is true only while render is drawing, so outside render only
     * main.isRunning decides.
     */
    public static final boolean isRefreshable() {
        return lastRefreshRequested || main.isRunning();
    }

    public static final void advanceCounter() {
        counter.tick();
    }

    /**
     * Both start and stop are skipped while main has no screen.
     */
    public static final void startCounter() {
        if (main.hasScreen()) {
            counter.start();
        }
    }

    public static final void stopCounter() {
        if (main.hasScreen()) {
            counter.stop();
        }
    }

    private static final void enterInitialScene() {
        changeScene(7);
    }

    /**
     * Order matters: leaveScene must run while sceneId still names the old scene so that its exit
     * row is used, and loadScene must run after sceneId changes so that the new rows are read. A
     * refresh is requested only when the id actually changed.
     */
    private static final void changeScene(int scene) {
        int previousScene = sceneId;
        transitioning = true;
        leaveScene();
        sceneId = scene;
        loadScene();
        transitioning = false;
        requestRedraw(previousScene != scene);
    }

    /**
     * Column 3 of the scene row names the action FIRE triggers; -1 means none, so handleKey falls
     * through to the per-scene keys.
     */
    private static final boolean applyDefaultAction() {
        int action = Main.getTableValue(0, sceneId, 3);
        if (action != -1) {
            performAction(action);
            return true;
        }
        return false;
    }

    /**
     * Returns whether the key was consumed. FIRE is offered to the default action first, so in
     * scene 29 FIRE reaches runCommand(22) only when that scene has no default action. Other keys
     * map to fixed action numbers; for example, LEFT in scene 3 performs action 6.
     */
    public static final boolean handleKey(int key) {
        if (key == Canvas.FIRE && applyDefaultAction()) {
            return true;
        }

        switch (sceneId) {
            case 3:
                if (key == Canvas.LEFT) {
                    performAction(6);
                    return true;
                }
                break;

            case 4:
                if (key == Canvas.RIGHT) {
                    performAction(3);
                    return true;
                }
                break;

            case 31:
                if (key == Canvas.LEFT) {
                    performAction(5);
                    return true;
                } else if (key == Canvas.RIGHT) {
                    performAction(3);
                    return true;
                }
                break;

            case 12:
                if (key == Canvas.LEFT) {
                    performAction(5);
                    return true;
                } else if (key == Canvas.RIGHT) {
                    performAction(3);
                    return true;
                }
                break;

            case 14:
                if (key == Canvas.LEFT) {
                    performAction(6);
                    return true;
                }
                break;

            case 1:
                if (key == Canvas.RIGHT) {
                    performAction(3);
                    return true;
                }
                break;

            case 34:
                if (key == Canvas.RIGHT) {
                    performAction(3);
                    return true;
                }
                break;

            case 33:
                if (key == Canvas.LEFT) {
                    performAction(6);
                    return true;
                }
                break;

            case 6:
                if (key == Canvas.LEFT) {
                    performAction(6);
                    return true;
                }
                break;

            case 29:
                if (key == Canvas.FIRE) {
                    runCommand(22);
                    return true;
                }
                break;
        }

        return false;
    }

    public static final void performAction(int action) {
        if (!main.hasScreen()) {
            return;
        }

        // On paged scenes every action first asks main to step the page. The new page is pushed
        // back to main and redrawn only when it differs from the old one.
        if (pageCount > 0) {
            int oldPage = page;
            page = main.stepSelection(page, pageCount, true);
            if (page != oldPage) {
                requestRedraw(false);
                main.setPage(page);
            }
        }

        // A missing table-3 row yields condition 0, command 0 and result 0, so an unknown action
        // does nothing. The result is applied only if the command left sceneId unchanged, so a
        // command that switched scenes is not overridden by a stale result.
        int scene = sceneId;
        int condition = getSceneCondition(action);
        if (condition == 0 || checkCondition(condition)) {
            int sceneAction = getSceneAction(action);
            if (sceneAction != 0) {
                runCommand(sceneAction);
            }

            if (scene == sceneId) {
                processResult(getNextScene(action));
            }
        }
    }

    /**
     * Command 0 and unknown numbers match no case and do nothing, which is why the tables use 0
     * for "no command".
     */
    private static final void runCommand(int command) {
        switch (command) {
            case 1:
                main.tickPlayTime();
                break;

            case 2:
                main.startLoading();
                break;

            case 3:
                main.resetProgress();
                break;

            case 4:
                main.nextPage();
                break;

            case 5:
                main.loseLife();
                break;

            case 6:
                main.abandonGame();
                break;

            case 7:
                main.suspendGame();
                break;

            case 8:
                main.endGame();
                break;

            case 9:
                main.startLevel();
                break;

            case 10:
                main.clearMessage();
                break;

            case 11:
                main.resetMenu();
                break;

            case 12:
                main.addTimeBonus();
                break;

            case 13:
                main.unlockNextLevel();
                break;

            case 14:
                main.closeMenu();
                break;

            case 15:
                main.redrawScreen();
                break;

            case 16:
                main.exitApp();
                break;

            case 17:
                main.goToMenu();
                break;

            case 18:
                main.resumeGame();
                break;

            case 19:
                main.pauseGame();
                break;

            case 20:
                main.saveGame();
                break;

            case 21:
                main.loadWorld();
                break;

            case 22:
                main.toggleSound();
                break;

            case 23:
                main.selectIntro();
                break;

            case 24:
                main.enterHub();
                break;

            case 25:
                main.restartLevel();
                break;

            case 26:
                main.resetAnim();
                break;

            case 27:
                main.tickTimer();
                break;
        }
    }

    // Runs the queued action at the current scene's selection.
    public static final void activateCurrent() {
        if (!main.hasScreen()) {
            return;
        }
        int index = selections[sceneId];
        performAction(queue[index]);
    }

    /**
     * 0 and -3 do nothing, -2 reruns the selected queued action, -1 returns to start, and 44 or
     * more indexes a chain row (result 47 reads row 3). Any other value is passed to changeScene
     * as a scene id.
     */
    private static final void processResult(int result) {
        if (result == 0 || result == -3) {
            return;
        }

        if (result == -2) {
            activateCurrent();
            return;
        }

        if (result == -1) {
            returnToStart();
        } else if (result >= 44) {
            processChain(result);
        } else {
            changeScene(result);
        }
    }

    /**
     * Sets sceneId to 0 directly, so neither leaveScene nor loadScene runs and no exit or entry
     * commands execute before main.initGame is called.
     */
    private static final void returnToStart() {
        sceneId = 0;
        clearQueue();
        main.initGame();
    }

    /**
     * Chain row columns are 0 for the condition, 3 and 1 for the command and result when it holds,
     * and 4 and 2 when it fails. The command runs before the result, and a result of 44 or more
     * recurses into another chain.
     */
    private static final void processChain(int chain) {
        int chainIndex = chain - 44;
        boolean conditionMet = checkCondition(Main.getTableValue(2, chainIndex, 0));
        runCommand(Main.getTableValue(2, chainIndex, conditionMet ? 3 : 4));
        processResult(Main.getTableValue(2, chainIndex, conditionMet ? 1 : 2));
    }

    /**
     * A positive code tests a Main predicate and its negative tests the negation. 0 and unknown
     * codes return false; processChain passes its code unfiltered, so a chain with code 0 takes
     * its failing branch.
     */
    private static final boolean checkCondition(int code) {
        switch (code) {
            case 1:
                return main.isStopped();
            case -1:
                return !main.isStopped();
            case 2:
                return main.hasSave();
            case -2:
                return !main.hasSave();
            case 3:
                return main.isLocked();
            case -3:
                return !main.isLocked();
            case 4:
                return main.canAdvance();
            case -4:
                return !main.canAdvance();
            case 5:
                return main.ready;
            case -5:
                return !main.ready;
            default:
                return false;
        }
    }

    /**
     * Flags are cleared before drawing, so a redraw requested by a draw method schedules the next
     * frame instead of being lost. Setting armed after drawing lets update fire the one-shot
     * command from then on.
     */
    public static final void render(Graphics graphics) {
        if (!main.hasScreen() || !isRedrawNeeded()) {
            return;
        }

        redrawPending = false;
        lastRefreshRequested = refreshRequested;
        refreshRequested = false;

        // Graphics is attached only for the duration of the scene's draw call and detached right
        // after it.
        main.attachGraphics(graphics);

        switch (sceneId) {
            case 35:
                main.showHelpText();
                break;
            case 2:
                main.showAreaBanner();
                break;
            case 16:
                main.showSpeed();
                break;
            case 19:
                main.showWorldLoading();
                break;
            case 24:
                main.showPlay();
                break;
            case 42:
                main.showTimeBonus();
                break;
            case 26:
                main.showSummary();
                break;
            case 41:
                main.showLeaderboard();
                break;
            case 17:
                main.showAreaLoading();
                break;
            case 5:
                main.showSaving();
                break;
            case 20:
                main.showGetReady();
                break;
            case 36:
                main.showWarning();
                break;
            case 15:
                main.showSplash();
                break;
            case 11:
                main.showSiteLink();
                break;
            case 10:
                main.showSaveError();
                break;
            case 27:
                main.showResults();
                break;
            case 39:
                main.showPaused();
                break;
            case 9:
                main.showAutosave();
                break;
            case 7:
                main.paintLoading();
                break;
            case 43:
                main.showExit();
                break;
            case 34:
                main.showLoadError();
                break;
            case 37:
                main.showNotice();
                break;
            case 23:
                main.showStartup();
                break;
            case 32:
                main.showNewGame();
                break;
            case 31:
                main.showAbout();
                break;
            case 12:
                main.showHelpTopics();
                break;
            case 30:
                main.showAreaComplete();
                break;
            case 29:
                main.showOptions();
                break;
            case 38:
                main.showAlert();
                break;
            case 28:
                main.showStats();
                break;
            case 1:
                main.showMainMenu();
                break;
            case 33:
                main.showOverwrite();
                break;
            case 3:
                main.showSave();
                break;
            case 18:
                main.showStory();
                break;
            case 22:
                main.showScore();
                break;
            case 21:
                main.showHints();
                break;
            case 4:
                main.showPauseMenu();
                break;
            case 6:
                main.showSaved();
                break;
            case 40:
                main.showEnding();
                break;
            case 8:
                main.showTitle();
                break;
            case 13:
                main.showAreaCard();
                break;
            case 14:
                main.showGameOver();
                break;
            case 25:
                main.showLifeLost();
                break;
        }

        main.detachGraphics();
        lastRefreshRequested = false;
        armed = true;
    }

    public static final void refreshCounter() {
        counter.refresh();
    }

    /**
     * The comparison is strict: a scene with timeout 50 entered at tick 100 performs action 22 on
     * the first update at tick 151, and that update skips the rest of its work.
     */
    public static final void update() {
        if (getTicks() > deadline) {
            performAction(22);
            return;
        }

        // Column 6 runs on every update; 0 is a no-op.
        runCommand(Main.getTableValue(0, sceneId, 6));

        int command = Main.getTableValue(0, sceneId, 0);
        // The column-0 command fires once after the first render; if the scene is left before
        // that, leaveScene runs it instead.
        if (armed && !actionFired && command != 0) {
            actionFired = true;
            runCommand(command);
        }

        if (pager != null) {
            pager.update();
        }
    }

    /**
     * Rebuilds slots and queue for the current scene, for example after a condition's outcome
     * changes. It is ignored inside changeScene, where loadScene already queues.
     */
    public static final void resetState() {
        if (!transitioning) {
            clearQueue();
            queueActions();
            requestRedraw(true);
        }
    }

    /**
     * One-shot flags are reset before the entry command in column 5. In mode 2 the page is clamped
     * to the last page, so page 5 with 3 pages becomes 2 and is written back to main. The queue
     * and deadline are built last, so entry commands can affect the conditions they check.
     */
    private static final void loadScene() {
        actionFired = false;
        armed = false;
        runCommand(Main.getTableValue(0, sceneId, 5));

        int mode = Main.getTableValue(0, sceneId, 4);
        if (mode == 1) {
            pager = main.loadText();
        } else if (mode == 2) {
            pageCount = main.getPageCount();
            page = main.getPage();
            if (page >= pageCount) {
                page = pageCount - 1;
                main.setPage(page);
            }
        }

        queueActions();
        updateTimerDeadline();
    }

    private static final void leaveScene() {
        // When leaving through changeScene before the one-shot command ran, it runs here, so a
        // nonzero command still runs once even if the scene was never drawn.
        int command = Main.getTableValue(0, sceneId, 0);
        if (!actionFired && command != 0) {
            runCommand(command);
            actionFired = true;
        }

        // The exit command in column 7 runs after the one-shot command, and paging and queue state
        // are then cleared for the next scene.
        runCommand(Main.getTableValue(0, sceneId, 7));
        pager = null;
        pageCount = 0;
        page = 0;
        clearQueue();
    }

    /**
     * Linear scan returning the first table-3 row whose columns 0 and 1 match the current scene
     * and the action, or -1 if none. Each of the three getters below rescans, so performAction
     * scans up to three times.
     */
    private static final int findSceneEntry(int action) {
        int count = Main.getTableLength(3);
        for (int index = 0; index < count; index++) {
            if (Main.getTableValue(3, index, 0) == sceneId && Main.getTableValue(3, index, 1) == action) {
                return index;
            }
        }

        return -1;
    }

    private static final int getNextScene(int action) {
        int entry = findSceneEntry(action);
        return entry == -1 ? 0 : Main.getTableValue(3, entry, 2);
    }

    private static final int getSceneAction(int action) {
        int entry = findSceneEntry(action);
        return entry == -1 ? 0 : Main.getTableValue(3, entry, 3);
    }

    private static final int getSceneCondition(int action) {
        int entry = findSceneEntry(action);
        return entry == -1 ? 0 : Main.getTableValue(3, entry, 4);
    }

    /**
     * Scene 0 keeps a zero mask. Entering scene 7 goes through changeScene, so scene 0's one-shot
     * and exit commands run first.
     */
    public static final void init(Main owner, Screen screen) {
        main = owner;
        clearQueue();

        actionMasks[1] = 3768584;
        actionMasks[2] = 0;
        actionMasks[3] = 36928;
        actionMasks[4] = 3834120;
        actionMasks[5] = 0;
        actionMasks[6] = 32832;
        actionMasks[7] = 0;
        actionMasks[8] = 6145;
        actionMasks[9] = 0;
        actionMasks[10] = 32774;
        actionMasks[11] = 0;
        actionMasks[12] = 32808;
        actionMasks[13] = 0;
        actionMasks[14] = 36928;
        actionMasks[15] = 0;
        actionMasks[16] = 0;
        actionMasks[17] = 0;
        actionMasks[18] = 0;
        actionMasks[19] = 0;
        actionMasks[20] = 0;
        actionMasks[21] = 0;
        actionMasks[22] = 0;
        actionMasks[23] = 0;
        actionMasks[24] = 41472;
        actionMasks[25] = 32774;
        actionMasks[26] = 0;
        actionMasks[27] = 0;
        actionMasks[28] = 0;
        actionMasks[29] = 4097;
        actionMasks[30] = 33808;
        actionMasks[31] = 32808;
        actionMasks[32] = 0;
        actionMasks[33] = 36928;
        actionMasks[34] = 32774;
        actionMasks[35] = 0;
        actionMasks[36] = 0;
        actionMasks[37] = 0;
        actionMasks[38] = 0;
        actionMasks[39] = 0;
        actionMasks[40] = 8320;
        actionMasks[41] = 0;
        actionMasks[42] = 0;
        actionMasks[43] = 4097;

        enterInitialScene();
    }

    /**
     * Walks the mask from its lowest bit, so bit i offers action i if its scene condition passes;
     * a mask of binary 101 queues actions 0 and 2. The saved selection is then clamped to the last
     * queue entry, and an empty queue turns a positive selection into -1.
     */
    private static final void queueActions() {
        int index = 0;
        for (long mask = actionMasks[sceneId]; mask != 0L; mask >>= 1) {
            if (mask % 2L != 0L) {
                int condition = getSceneCondition(index);
                if (condition == 0 || checkCondition(condition)) {
                    enqueue(index);
                }
            }
            index++;
        }

        int sel = selections[sceneId];
        if (sel > 0 && sel > queueSize - 1) {
            selections[sceneId] = queueSize - 1;
        }
    }

    /**
     * Table-1 column 0 picks the destination: 2 appends to the queue, and any other value is used
     * as an index into slots, so it must be 0 to 3. A later action overwrites an earlier one in
     * the same slot.
     */
    public static final void enqueue(int action) {
        int slot = Main.getTableValue(1, action, 0);
        if (slot == 2) {
            queue[queueSize++] = action;
        } else {
            slots[slot] = action;
        }
    }

    /**
     * startTick is always reset. The deadline changes only when the scene's action-22 condition
     * passes or is 0: a positive column-1 timeout sets it to startTick plus the timeout, and
     * anything else disables it.
     */
    private static final void updateTimerDeadline() {
        counter.refresh();
        startTick = getTicks();

        int condition = getSceneCondition(22);
        if (condition == 0 || checkCondition(condition)) {
            int timeout = Main.getTableValue(0, sceneId, 1);
            if (timeout > 0) {
                deadline = startTick + timeout;
            } else {
                deadline = Integer.MAX_VALUE;
            }
        }
    }

    /**
     * Only the count is reset; old queue entries stay in place until they are overwritten.
     */
    private static final void clearQueue() {
        queueSize = 0;
        for (int index = 0; index < slots.length; index++) {
            slots[index] = -1;
        }
    }
}
