/*
 * Base canvas for the game screens. It runs full-screen, drives an optional 3D splash scene
 * through a numbered phase call, and sends integer audio commands to one shared music controller.
 * It also flags pauses when the display is hidden and turns device key codes into key masks. The
 * splash phases must run as create, then advance or render, then discard, because advancing or
 * rendering with no scene fails. Pause state and soft-key swapping live in static MainCanvas
 * fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class GameCanvas extends Canvas {
    public static final int[][] cheatCodes = new int[][]{
            {'1', '1', '7', '7', '1'},
            {'1', '7', '7', '1', '1'}
    };

    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int fontHeight = font.getHeight();

    public static Navigation music = new Navigation();

    private SplashScene scene;

    public GameCanvas() {
        this.setFullScreenMode(true);
    }

    public abstract void paint(Graphics g);

    /**
     * Phase 0 creates the splash scene only if none exists, 1 steps its animation, 2 draws it to
     * g, and 3 drops it so that a later phase 0 loads it again; other phases do nothing.
     */
    public final void titleEffect(Graphics g, int phase) {
        switch (phase) {
            case 0:
                if (scene == null) {
                    scene = new SplashScene();
                    return;
                }
                break;
            case 1:
                scene.advanceAnimation();
                return;
            case 2:
                scene.renderSafely(g);
                return;
            case 3:
                scene = null;
                break;
        }
    }

    /**
     * Passes track -1, so audio(0) loads every track and audio(3) calls play with -1.
     */
    public static final int audio(int command) {
        return audioTrack(command, -1);
    }

    /**
     * A track of -1 means no track, so command 0 loads a non-negative track and all tracks
     * otherwise. Commands 2 and 4 return 1 or 0, and all others return 0.
     */
    public static final int audioTrack(int command, int track) {
        switch (command) {
            case 0:
                if (track > -1) {
                    music.load(track);
                    break;
                }
                music.loadAll();
                break;
            case 1:
                music.stop();
                break;
            case 2:
                return music.ensurePlaying() ? 1 : 0;
            case 3:
                music.play(track);
                break;
            case 4:
                return music.isPlaying() ? 1 : 0;
        }

        return 0;
    }

    public final void hideNotify() {
        MainCanvas.pendingResume = true;
        MainCanvas.paused = true;
    }

    public final void showNotify() {
        // Only paused is cleared here, so pendingResume stays set after the canvas is shown again.
        MainCanvas.paused = false;
    }

    // maps a device key code to the game's key bit mask
    public final int mapKeyCode(int keyCode) {
        // Checking the number keys before getGameAction keeps them on their own bits.
        if (keyCode == KEY_NUM5) return 16;
        // The two soft keys trade masks through swapSoftKeys: with it false, -1 gives 64 and -4
        // gives 128; with it true, the other way round.
        if (keyCode == -1) return MainCanvas.swapSoftKeys ? 128 : 64;
        if (keyCode == -4) return MainCanvas.swapSoftKeys ? 64 : 128;
        if (keyCode == KEY_NUM2) return 1;
        if (keyCode == KEY_NUM8) return 2;
        if (keyCode == KEY_NUM4) return 4;
        if (keyCode == KEY_NUM6) return 8;
        if (keyCode == KEY_NUM1) return 256;
        if (keyCode == KEY_NUM3) return 512;
        if (keyCode == KEY_NUM7) return 1024;
        if (keyCode == KEY_NUM9) return 2048;
        if (keyCode == KEY_NUM0) return 32;
        if (keyCode == KEY_STAR) return 4096;
        if (keyCode == KEY_POUND) return 35;
        if (keyCode == -8) return 35;

        // Keys not matched above fall back to their game action, so arrow and fire keys reach the
        // same masks as 2, 8, 4, 6 and 5.
        switch (this.getGameAction(keyCode)) {
            case UP:
                return 1;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case DOWN:
                return 2;
            case FIRE:
                return 16;
        }

        // Any unmapped key yields 8192, a bit that no listed key returns.
        return 8192;
    }
}
