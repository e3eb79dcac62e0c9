/*
 * Drives the game from its own thread at about twenty frames a second: each pass advances the
 * counter, updates state and, in scene 24, ticks the world, all under the canvas lock that the
 * paint and key handlers also take. Frames are drawn into an off-screen image and copied to the
 * display, and key presses become actions that pick slots, move the selection or activate it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Screen extends Canvas implements Runnable {
    public boolean running = true;

    private final Main main;
    private Image buffer;

    public Screen(Main main) {
        this.main = main;
        setFullScreenMode(true);
    }

    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            synchronized (this) {
                GameState.advanceCounter();
                GameState.update();
                if (GameState.getSceneId() == 24) {
                    main.tickWorld();
                }
            }
            repaint();
            serviceRepaints();
            // Pads each frame to 50 ms: a 20 ms pass sleeps 30 ms, while anything over 45 ms still
            // sleeps 5 ms.
            long rest = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
                // An interrupt ends the loop for good.
                return;
            }
        }
    }

    protected final synchronized void paint(Graphics g) {
        // A new image starts blank, so a full redraw is requested whenever the canvas size
        // changes.
        if (buffer == null || buffer.getWidth() != getWidth() || buffer.getHeight() != getHeight()) {
            buffer = Image.createImage(getWidth(), getHeight());
            GameState.requestRedraw(true);
        }
        GameState.render(buffer.getGraphics());
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected final synchronized void keyPressed(int code) {
        int action = code == -6 || code == -7 ? code : getGameAction(code);
        main.keyDown(action);
        if (action < 0) {
            // Soft keys keep their negative codes: -6 activates slot 0 and -7 slot 1.
            GameState.activateSlot(-6 - action);
            return;
        }
        int count = GameState.getQueueSize();
        if (GameState.handleKey(action)) {
            return;
        }
        if ((action == LEFT || action == RIGHT) && GameState.getSceneId() != 24) {
            GameState.activateSlot(3);
        } else if (count > 0 && (action == UP || action == DOWN)) {
            // Adding count-1 steps back with wrap-around: from 0 of 3, UP gives (0+2)%3 = 2.
            GameState.setSelection((GameState.getSelection() + (action == UP ? count - 1 : 1)) % count);
        } else if (count > 0 && action == FIRE) {
            GameState.activateCurrent();
        }
    }

    protected final synchronized void keyReleased(int code) {
        // Soft-key releases are not forwarded, though their presses are.
        if (code != -6 && code != -7) {
            main.keyUp(getGameAction(code));
        }
    }

    protected final synchronized void hideNotify() {
        if (GameState.getSceneId() == 24) {
            GameState.performAction(25);
        }
    }
}
