/*
 * Contract for easing curves, where t is elapsed time, b the start value, c the total change and d
 * the duration.
 */
package vk.dkondratyev.android;

public interface Easing {
  public double easeOut(double t, double b, double c, double d);
  public double easeIn(double t, double b, double c, double d);
  public double easeInOut(double t, double b, double c, double d);
}
