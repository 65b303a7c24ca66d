package standin;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host fix: the package parser then reads an APK with Os.pread instead of a mapped buffer that
 * Java 17 refuses, so getPackageArchiveInfo parses a real APK.
 */
@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
public class IncrementalManagerShadow {
  @Implementation
  protected static boolean isIncrementalFileFd(FileDescriptor fd) { return true; }
}
