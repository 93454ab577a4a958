/*
 * Three-component float vector kept in one array, whose add, subtract, scale and normalize change
 * the receiver in place while cross returns a new instance. Callers that need the old values must
 * copy first with the copy constructor.
 */
package veltanor.alexey.pribcess_multi_race.math;

public class Vector3
{
	protected float[] values;
	public Vector3()
	{
		values = new float[3];
	}

	public Vector3(float x, float y, float z)
	{
		values = new float[3];
		values[0] = x;
		values[1] = y;
		values[2] = z;
	}

	/**
	 * Copies each component, so the new vector shares no array with v and later in-place changes
	 * to either one do not affect the other.
	 */
	public Vector3(Vector3 v)
	{
		values = new float[3];
		values[0] = v.values[0];
		values[1] = v.values[1];
		values[2] = v.values[2];
	}

	public float getX()
	{
		return values[0];
	}

	public float getY()
	{
		return values[1];
	}

	public float getZ()
	{
		return values[2];
	}

	public void setX(float x)
	{
		values[0] = x;
	}

	public void setY(float y)
	{
		values[1] = y;
	}

	public void setZ(float z)
	{
		values[2] = z;
	}

	public void set(float x, float y, float z)
	{
		values[0] = x;
		values[1] = y;
		values[2] = z;
	}

	/**
	 * Right-handed cross product that leaves both operands unchanged; for example (1,0,0) ×
	 * (0,1,0) gives (0,0,1).
	 */
	public Vector3 cross(Vector3 other)
	{
		Vector3 retValue = new Vector3(getY() * other.getZ() - getZ() * other.getY(),
                                                getZ() * other.getX() - getX() * other.getZ(),
                                                getX() * other.getY() - getY() * other.getX());
		return retValue;
	}

	public void subtract(Vector3 other)
	{
		values[0] -= other.values[0];
		values[1] -= other.values[1];
		values[2] -= other.values[2];
	}

	public void add(Vector3 other)
	{
		values[0] += other.values[0];
		values[1] += other.values[1];
		values[2] += other.values[2];
	}

	public float length()
	{
		return (float) Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);
	}

	/**
	 * Divides each component by the length, computed in double; a zero vector is left as it is
	 * instead of becoming NaN. For example (3,0,4) has length 5 and becomes (0.6,0,0.8).
	 */
	public void normalize()
	{
		double length = Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);
		if(length == 0)
		{
			return;
		}

		values[0] /= length;
		values[1] /= length;
		values[2] /= length;
	}

	public void scale(float scale)
	{
		values[0] *= scale;
		values[1] *= scale;
		values[2] *= scale;
	}

	@Override
	public boolean equals(Object other)
	{
		Vector3 otherVec = (Vector3) other;

		return this.getX() == otherVec.getX() && this.getY() == otherVec.getY() &&
            this.getZ() == otherVec.getZ();
	}

	public String toString()
	{
		return "X:" + values[0] + " Y:" + values[1] + " Z:" + values[2];
	}
}
