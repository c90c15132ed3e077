package unnamed;

/**
 * Представляет точку на плоскости в целочисленных координатах.
 */
public final class Point
{
	/**
	 * Координата по оси x.
	 */
	public int x;

	/**
	 * Координата по оси y.
	 */
	public int y;

	/**
	 * Each call returns a new Point.
	 */
	public static Point of(int x, int y)
	{
		final Point point = allocate();
		point.x = x;
		point.y = y;
		return point;
	}

	private static Point allocate()
	{
		return new Point();
	}
}
