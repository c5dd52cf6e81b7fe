/*
 * Declares an empty public class that has no fields or methods.
 */
package nc.zimme;

public class MusicUtils {
}
