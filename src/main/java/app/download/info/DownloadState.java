/*
 * DownloadDbTask stores the constant's name, so renaming a constant changes the stored text.
 */
package app.download.info;

public enum DownloadState {
	Downloading, Pause, Complete, Error
}
