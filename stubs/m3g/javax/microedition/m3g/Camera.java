// Stand-in for the M3G (JSR 184) API, which no Maven package serves: only the members the splash
// scene calls. Not a 3-D engine.
package javax.microedition.m3g;

public class Camera extends Node {
}
