package vk.dkondratyev.android;

/**
 * Ease functions
 * <ul>
 * 	 <li>easeIn: accelerating from zero velocity</li>
 * 	 <li>easeOut: decelerating to zero velocity</li>
 * 	 <li>easeInOut: acceleration until halfway, then deceleration</li>
 * </ul>
 **/

public class Cubic implements Easing {
	public Cubic() {}

	/**
	 * t elapsed, b start, c change, d duration. At t = d/2: t/d-1 = -0.5, cube -0.125, so the
	 * result is b + 0.875c.
	 */
	public double easeOut(double t, double b, double c, double d) {
		return c*((t=t/d-1)*t*t + 1) + b;
	}

	public double easeIn(double t, double b, double c, double d) {
		return c*(t/=d)*t*t + b;
	}

	public double easeInOut(double t, double b, double c, double d) {
		// The first half covers b to b+c/2, the second half b+c/2 to b+c.
		if ((t/=d/2) < 1) return c/2*t*t*t + b;
		return c/2*((t-=2)*t*t + 2) + b;
	}
}
