// Stand-in for the M3G (JSR 184) API, which no Maven package serves: only the members the splash
// scene calls. Not a 3-D engine: render draws nothing.
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;
    private Object target;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        if (this.target != null) {
            throw new IllegalStateException("target already bound");
        }
        this.target = target;
    }

    public void render(World world) {
    }

    public void releaseTarget() {
        target = null;
    }
}
