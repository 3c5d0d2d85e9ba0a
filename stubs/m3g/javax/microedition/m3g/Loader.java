// Stand-in for the M3G (JSR 184) API, which no Maven package serves: only the members the splash
// scene calls. Not a 3-D engine.
package javax.microedition.m3g;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class Loader {
    private static final byte[] FILE_IDENTIFIER = {
            (byte) 0xAB, 'J', 'S', 'R', '1', '8', '4', (byte) 0xBB, '\r', '\n', 0x1A, '\n'
    };

    /**
     * Reads the placeholder scene: the M3G file identifier, then the user ID of its camera as a
     * big-endian int. Gives one World holding that Camera.
     */
    public static Object3D[] load(byte[] data, int offset) throws IOException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
        for (int i = 0; i < FILE_IDENTIFIER.length; i++) {
            if (dis.readByte() != FILE_IDENTIFIER[i]) {
                throw new IOException("not an M3G file");
            }
        }
        Camera camera = new Camera();
        camera.userID = dis.readInt();
        World world = new World();
        world.addChild(camera);
        return new Object3D[]{world};
    }
}
