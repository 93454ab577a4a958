/*
 * Declares no members; BitmapLoader creates one lazily and calls nothing on it.
 */
package veltanor.alexey.pribcess_multi_race.util;

public class BitmapPool {
}
