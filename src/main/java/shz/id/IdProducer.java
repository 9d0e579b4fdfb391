/*
 * Supplies successive ids of type T; the example binds next to an AtomicLong counter.
 */
package shz.id;

public interface IdProducer<T, S> {
    T next();
}
