package co.jaldera.extension;

/**
 * Handed to the native engine with a screen shot or font change; only native code calls it.
 */
public interface OnScreenShootListener {
}
