package standin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.List;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host fixes: what a phone has and Robolectric lacks. The app is installed as signed by the
 * build's release key; the manifest's android:enableOnBackInvokedCallback, which Debian's aapt
 * can't compile, is set on the app as Android would read it; the documents provider behind the
 * pickers is there; and the person's back gesture reaches the window's back callback.
 */
public final class Phone {
  private Phone() {}

  public static void setUp(Context app) throws Exception {
    app.getApplicationInfo().privateFlagsExt |= ApplicationInfo.PRIVATE_FLAG_EXT_ENABLE_ON_BACK_INVOKED_CALLBACK;
    install(app, "update");
    Robolectric.setupContentProvider(FilesProvider.class, FilesProvider.AUTHORITY);
  }

  /** Installs this app as signed by the key under alias in the build's release key store. */
  public static void install(Context context, String alias) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (FileInputStream input = new FileInputStream(System.getProperty("velravex.release.keystore"))) {
      store.load(input, "velravex".toCharArray());
    }
    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
        PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS
            | PackageManager.GET_META_DATA | PackageManager.GET_PERMISSIONS);
    info.signingInfo = new SigningInfo(3, List.of(new Signature(store.getCertificate(alias).getEncoded())), null, null);
    shadowOf(context.getPackageManager()).installPackage(info);
  }

  public static void back(Activity activity) {
    activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();
  }
}
