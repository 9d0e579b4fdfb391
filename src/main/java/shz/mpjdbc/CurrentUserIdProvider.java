/*
 * Returns the current user's id; the example always returns 7.
 */
package shz.mpjdbc;

public interface CurrentUserIdProvider<T> {
    T id();
}
