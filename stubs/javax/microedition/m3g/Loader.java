/*
 * Stand-in for the JSR-184 (M3G) 3D API, which only a phone supplies. It carries the members
 * this game calls and no rendering; see BlankObject and the README.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

/** Does not parse M3G files: a resource that exists loads as one blank World. */
public class Loader {
    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null)
            throw new IOException(name + ": not found");
        in.close();
        return new Object3D[] { BlankObject.newWorld() };
    }
}
