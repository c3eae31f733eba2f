package net.nortavan.logpush;

/**
 * A function from one input to one output.
 */
interface Function1<I, O> {
  O apply(I input);
}
