/*
 * A no-argument source of a T, read through get().
 */
package net.nortavan.logpush;

interface Gettable<T> {
  T get();
}
