/*
 * Checks that ResourceCopier copies the raw resource copied_resource.txt byte for byte into the
 * app's private file copy.txt, under a target SDK of Android N.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;
import android.os.Build;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceCopierTest {

	@Test
	public void copiesTheRawResourceIntoPrivateFiles() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		// From Android N on, files readable by other apps are refused.
		context.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		ResourceCopier.copyRawResource("copy.txt", context);
		// The expected bytes come from a path relative to the working directory, so the test must
		// run from the module root.
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/raw/copied_resource.txt")),
				Files.readAllBytes(context.getFileStreamPath("copy.txt").toPath()));
	}
}
