package io.b.h;

import io.b.d_2;

/**
 * Represents an object that is both an observer and an observable.
 * <p>
 * It receives events like an observer and forwards them to the observers
 * subscribed to it.
 *
 * @param <T>
 *            the type of items observed and emitted by the subject
 */
public abstract class b_2<T> extends io.b.b_2<T> implements d_2<T> {}
