/*
 * Stand-in for the JSR-184 (M3G) 3D API, which only a phone supplies. It carries the members
 * this game calls and renders nothing; Loader builds the objects from the placeholder scene.
 */
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

/**
 * Reads the placeholder scene, a plain-text outline rather than the M3G format: one object a
 * line, nested by indentation, as "kind userID" with optional values, for example
 * "mesh 0 at 1 2 0 turn 90 1 0 0 box -0.4 -0.4 0 0.4 0.4 4" or "controller 7 interval 0 1000".
 * Kinds are world, group, mesh, camera, controller and appearance; "at" is a translation, "turn"
 * an orientation (degrees about an axis), "box" a mesh's box and "interval" a controller's active
 * interval. A node nested under a group is its child; anything else nested is an object the one
 * above refers to. The first camera is the world's active camera. Lines starting with # are
 * comments.
 */
public class Loader {
    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null)
            throw new IOException(name + ": not found");
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;)
            text.write(b);
        in.close();
        World world = null;
        Stack parents = new Stack();
        Stack indents = new Stack();
        String[] lines = text.toString("UTF-8").split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.startsWith("#"))
                continue;
            int indent = lines[i].indexOf(line.charAt(0));
            while (!indents.isEmpty() && ((Integer) indents.peek()).intValue() >= indent) {
                indents.pop();
                parents.pop();
            }
            String[] words = line.split("\\s+");
            Object3D object = create(words);
            object.userID = Integer.parseInt(words[1]);
            if (object instanceof World)
                world = (World) object;
            else if (object instanceof Node)
                ((Group) parents.peek()).addChild((Node) object);
            else
                ((Object3D) parents.peek()).references.addElement(object);
            if (object instanceof Camera && world.getActiveCamera() == null)
                world.setActiveCamera((Camera) object);
            parents.push(object);
            indents.push(Integer.valueOf(indent));
        }
        return new Object3D[] { world };
    }

    private static Object3D create(String[] words) {
        String kind = words[0];
        if (kind.equals("world"))
            return new World();
        if (kind.equals("group"))
            return place(new Group(), words);
        if (kind.equals("mesh"))
            return place(new Mesh(values(words, "box", 6)), words);
        if (kind.equals("camera"))
            return place(new Camera(), words);
        if (kind.equals("appearance"))
            return new Appearance();
        if (!kind.equals("controller"))
            throw new IllegalArgumentException(kind);
        AnimationController controller = new AnimationController();
        float[] interval = values(words, "interval", 2);
        if (interval != null)
            controller.setActiveInterval((int) interval[0], (int) interval[1]);
        return controller;
    }

    private static Node place(Node node, String[] words) {
        float[] at = values(words, "at", 3);
        if (at != null)
            node.setTranslation(at[0], at[1], at[2]);
        float[] turn = values(words, "turn", 4);
        if (turn != null)
            node.setOrientation(turn[0], turn[1], turn[2], turn[3]);
        return node;
    }

    /** The count numbers after the keyword, or null when the line does not have it. */
    private static float[] values(String[] words, String keyword, int count) {
        for (int i = 2; i < words.length; i++)
            if (words[i].equals(keyword)) {
                float[] values = new float[count];
                for (int k = 0; k < count; k++)
                    values[k] = Float.parseFloat(words[i + 1 + k]);
                return values;
            }
        return null;
    }
}
