/*
 * Looks up an object by id in a scene's group and keeps it cast to Appearance, so callers such as
 * Particle.spawn can pass it on to meshes.
 */
import javax.microedition.m3g.Appearance;

public final class AppearanceHolder {
	private final Appearance appearance;

	private AppearanceHolder(Appearance appearance) {
		this.appearance = appearance;
	}

	public static AppearanceHolder load(Scene3D scene, int id) {
		return new AppearanceHolder((Appearance) scene.group
				.find(id));
	}

	public Appearance getAppearance() {
		return appearance;
	}
}
