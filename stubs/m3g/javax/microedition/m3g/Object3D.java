// Stand-in for the M3G (JSR 184) API, which no Maven package serves: only the members the splash
// scene calls. Not a 3-D engine.
package javax.microedition.m3g;

public abstract class Object3D {
    int userID;

    public Object3D find(int userID) {
        return this.userID == userID ? this : null;
    }

    /**
     * Nothing in the stand-in is animated, so every time is valid for ever.
     */
    public final int animate(int time) {
        return Integer.MAX_VALUE;
    }
}
