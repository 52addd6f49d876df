/*
 * A static entry point that returns a new HttpConnector on every call; the class cannot be
 * instantiated.
 */
package app.download;

import android.content.Context;

public final class HttpConnectorFactory {

	private HttpConnectorFactory() {
	}

	public static HttpConnector create(Context context) {
		return new HttpConnector();
	}
}
