/*
 * Loads a 3D world from the game's pak data and makes a chosen camera active. It renders over the
 * existing canvas image because the colour buffer is not cleared. Time advances 50 per step and
 * loops within part of the animation, and load errors are swallowed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.World;

public final class SplashScene {
    private Graphics3D graphics3D;

    private World world;

    private int animTime;

    public SplashScene() {
        try {
            world = (World) Loader.load(MainCanvas.readPakEntry("splash.m3g"), 0)[0];
            setupCamera(world, 281);
            setClearBackground(world, false);
            animTime = 0;
        } catch (Exception ex) {
        }
    }

    private final Camera setupCamera(World world, int cameraId) {
        // Moves the camera with user ID cameraId to the world root, detaching it from its old
        // group first because an M3G node can have only one parent.
        Camera camera = (Camera) world.find(cameraId);
        Node parent = camera.getParent();

        if (parent != null) {
            ((Group) parent).removeChild(camera);
        }

        world.addChild(camera);
        world.setActiveCamera(camera);
        return camera;
    }

    private final void setClearBackground(World w, boolean clearColor) {
        Background bg = w.getBackground();
        if (bg == null) bg = new Background();
        bg.setColorClearEnable(clearColor);
        bg.setDepthClearEnable(true);
        w.setBackground(bg);
    }

    public final void renderSafely(Graphics g) {
        try {
            renderScene(g);
        } catch (Exception ex) {
            // A failed render can leave the target bound, so it is released here before the next
            // bindTarget.
            if (graphics3D != null) graphics3D.releaseTarget();
            System.gc();
        }
    }

    public final void renderScene(Graphics g) throws Exception {
        graphics3D = Graphics3D.getInstance();
        graphics3D.bindTarget(g);
        graphics3D.render(world);
        graphics3D.releaseTarget();
    }

    public final void advanceAnimation() {
        animTime += 50;
        // past the end of the animation, loop back to time 5585
        if (animTime > 13660) animTime = 5585;
        // For example, 13650 steps to 13700, which passes 13660 and becomes 5585.
        world.animate(animTime);
    }
}
