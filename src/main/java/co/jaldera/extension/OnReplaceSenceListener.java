package co.jaldera.extension;

/**
 * Handed to the native engine with a scene load; only native code calls it.
 */
public interface OnReplaceSenceListener {
}
