import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * A SceneNode over a Mesh: reads the mesh's vertex positions and sets its appearance, its tint and
 * its fade.
 */
public class Bone extends SceneNode {

    Bone(Node node) {
        super(node);
    }

    static Bone load(Scene3D scene, int id) {
        return new Bone((Node) scene.group.find(id));
    }

    int getVertexCount() {
        return ((Mesh) this.node).getVertexBuffer().getVertexCount();
    }

    /**
     * Vertex i in mesh coordinates as 16.16, scaled and biased as the vertex buffer says. Each
     * call returns a new vector, so callers may keep and change it.
     */
    Vector3D getVertex(int i) {
        float[] scaleBias = new float[4];
        VertexArray positions = ((Mesh) this.node).getVertexBuffer().getPositions(scaleBias);
        float[] v = new float[3];
        // Component type 1 holds bytes, 2 holds shorts.
        if (positions.getComponentType() == 1) {
            byte[] b = new byte[3];
            positions.get(i, 1, b);
            for (int k = 0; k < 3; k++)
                v[k] = b[k];
        } else {
            short[] s = new short[3];
            positions.get(i, 1, s);
            for (int k = 0; k < 3; k++)
                v[k] = s[k];
        }
        return new Vector3D((int) ((v[0] * scaleBias[0] + scaleBias[1]) * 65536.0F),
                            (int) ((v[1] * scaleBias[0] + scaleBias[2]) * 65536.0F),
                            (int) ((v[2] * scaleBias[0] + scaleBias[3]) * 65536.0F));
    }

    void setAppearance(AppearanceHolder holder) {
        ((Mesh) this.node).setAppearance(0, holder.getAppearance());
    }

    /**
     * Tints the mesh with an 0xRRGGBB colour, through the vertex buffer's default colour.
     */
    void setColor(int rgb) {
        VertexBuffer buffer = ((Mesh) this.node).getVertexBuffer();
        buffer.setDefaultColor(0xFF000000 | rgb);
    }

    /**
     * Fades the node out as progress rises from 0 to 65536 (1.0).
     */
    void setProgress(int progress) {
        this.node.setAlphaFactor(1.0F - progress * 1.5258789e-05F);
    }
}
