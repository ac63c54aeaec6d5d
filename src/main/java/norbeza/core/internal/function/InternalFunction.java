package norbeza.core.internal.function;

/**
 * Marker interface for internal functions.
 */
public abstract interface InternalFunction {
}
