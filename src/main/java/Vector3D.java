/**
 * Mutable three-component fixed-point vector, with 65536 as one unit in the axis constants. Every
 * method that returns a Vector3D overwrites this and returns it, so a.add(b).multiply(k) changes
 * a, while the constructors, set and setComponents copy values in. Products and lengths go through
 * FixedMath, while sums and differences are plain int arithmetic. The static direction constants
 * are shared instances, so they must never be the target of a mutating call.
 */
public class Vector3D {
	static final Vector3D UNIT_X = new Vector3D(65536, 0, 0);
	static final Vector3D UNIT_Y = new Vector3D(0, 65536, 0);
	static final Vector3D UNIT_Z = new Vector3D(0, 0, 65536);
	static final Vector3D UP = new Vector3D(0, 65536, 0);
	static final Vector3D DOWN = new Vector3D(0, -65536, 0);
	static final Vector3D LEFT = new Vector3D(-65536, 0, 0);
	static final Vector3D RIGHT = new Vector3D(65536, 0, 0);
	static final Vector3D FORWARD = new Vector3D(0, 0, 65536);
	int coordX;
	int coordY;
	int coordZ;

	public Vector3D() {
	}

	public Vector3D(Vector3D vector) {
		this.coordX = vector.coordX;
		this.coordY = vector.coordY;
		this.coordZ = vector.coordZ;
	}

	public Vector3D(int coordX, int coordY, int coordZ) {
		this.coordX = coordX;
		this.coordY = coordY;
		this.coordZ = coordZ;
	}

	public Vector3D cross(Vector3D vector) {
		// The old components are saved first because this is both operand and result; for example,
		// (65536,0,0) crossed with (0,65536,0) gives (0,0,65536) when FixedMath.mul is a 16.16
		// product.
		int vx = this.coordX;
		int vy = this.coordY;
		int vz = this.coordZ;
		this.coordX = FixedMath.mul(vy, vector.coordZ)
				- FixedMath.mul(vz, vector.coordY);
		this.coordY = FixedMath.mul(vz, vector.coordX)
				- FixedMath.mul(vx, vector.coordZ);
		this.coordZ = FixedMath.mul(vx, vector.coordY)
				- FixedMath.mul(vy, vector.coordX);
		return this;
	}

	public Vector3D subtract(Vector3D vector) {
		this.coordX -= vector.coordX;
		this.coordY -= vector.coordY;
		this.coordZ -= vector.coordZ;
		return this;
	}

	public Vector3D setDifference(Vector3D vector1, Vector3D vector2) {
		// Either argument may be this itself, since each component is read before it is written.
		this.coordX = vector1.coordX - vector2.coordX;
		this.coordY = vector1.coordY - vector2.coordY;
		this.coordZ = vector1.coordZ - vector2.coordZ;
		return this;
	}

	public Vector3D add(Vector3D vector) {
		this.coordX += vector.coordX;
		this.coordY += vector.coordY;
		this.coordZ += vector.coordZ;
		return this;
	}

	public Vector3D setSum(Vector3D vector1, Vector3D vector2) {
		this.coordX = vector1.coordX + vector2.coordX;
		this.coordY = vector1.coordY + vector2.coordY;
		this.coordZ = vector1.coordZ + vector2.coordZ;
		return this;
	}

	public Vector3D multiply(int factor) {
		this.coordX = FixedMath.mul(this.coordX, factor);
		this.coordY = FixedMath.mul(this.coordY, factor);
		this.coordZ = FixedMath.mul(this.coordZ, factor);
		return this;
	}

	public int dot(Vector3D vector) {
		return FixedMath.mul(this.coordX, vector.coordX)
				+ FixedMath.mul(this.coordY, vector.coordY)
				+ FixedMath.mul(this.coordZ, vector.coordZ);
	}

	/** Normalizes this vector and passes its dot product with UNIT_Y to FixedMath.acos. */
	public int angleToUp() {
		// The receiver keeps its normalized value afterwards, and a vector too short to normalize
		// gives acos of 0.
		return FixedMath.acos(this.normalize().dot(Vector3D.UNIT_Y));
	}

	/**
	 * Normalizes this vector; a squared length of 6 or less yields the zero
	 * vector.
	 **/
	public Vector3D normalize() {
		int dot = this.dot(this);
		// This avoids dividing by a near-zero square root; a vector this short is treated as
		// having no direction.
		if (dot <= 6) {
			this.coordX = 0;
			this.coordY = 0;
			this.coordZ = 0;
		} else {
			int length = FixedMath.sqrt(dot);
			this.coordX = FixedMath.div(this.coordX, length);
			this.coordY = FixedMath.div(this.coordY, length);
			this.coordZ = FixedMath.div(this.coordZ, length);
		}
		return this;
	}

	public String toString() {
		return new StringBuffer().append("[Vector3D: X = ").append(
				FixedMath.format(this.coordX)).append(", Y = ").append(
				FixedMath.format(this.coordY)).append(", Z = ").append(
				FixedMath.format(this.coordZ)).append("]").toString();
	}

	public boolean equals(Object object) {
		// Components are compared exactly, and any object that is not a Vector3D, including null,
		// is unequal.
		if (this == object)
			return true;
		if (!(object instanceof Vector3D))
			return false;
		Vector3D vector = (Vector3D) object;
		if (this.coordX != vector.coordX)
			return false;
		if (this.coordY != vector.coordY)
			return false;
		if (this.coordZ != vector.coordZ)
			return false;
		return true;
	}

	public Vector3D set(Vector3D vector) {
		this.coordX = vector.coordX;
		this.coordY = vector.coordY;
		this.coordZ = vector.coordZ;
		return this;
	}

	public Vector3D setComponents(int coordX, int coordY, int coordZ) {
		this.coordX = coordX;
		this.coordY = coordY;
		this.coordZ = coordZ;
		return this;
	}

	public int squaredLength() {
		return dot(this);
	}

	/**
	 * Returns the sum of squared X and Y differences.
	 */
	int squaredDistanceXY(Vector3D vector) {
		return FixedMath.square(this.coordX - vector.coordX)
				+ FixedMath.square(this.coordY - vector.coordY);
	}

	int squaredDistanceTo(Vector3D vector) {
		// Squared distance, so comparisons against a squared radius need no square root.
		return FixedMath.square(this.coordX - vector.coordX)
				+ FixedMath.square(this.coordY - vector.coordY)
				+ FixedMath.square(this.coordZ - vector.coordZ);
	}
}
