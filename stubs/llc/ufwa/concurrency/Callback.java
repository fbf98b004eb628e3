/*
 * Stand-in for the outside utility library llc.ufwa.concurrency, which no registry serves:
 * only the members this project calls.
 */
package llc.ufwa.concurrency;

/** A call that takes one value and gives one back. */
public interface Callback<R, T> {
    R call(T value);
}
