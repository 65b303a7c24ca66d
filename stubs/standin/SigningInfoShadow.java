package standin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.List;

import org.robolectric.annotation.Implements;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host fix: empty, so the real SigningInfo keeps the signers that the package parser read
 * (Robolectric's own shadow drops them). install gives the installed app the signing info that a
 * phone would have, from the build's release key store.
 */
@Implements(SigningInfo.class)
public class SigningInfoShadow {
  /** Installs this app as signed by the key under alias in the release key store. */
  public static void install(Context context, String alias) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (FileInputStream input = new FileInputStream(System.getProperty("velravex.release.keystore"))) {
      store.load(input, "velravex".toCharArray());
    }
    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    info.signingInfo = new SigningInfo(3, List.of(new Signature(store.getCertificate(alias).getEncoded())), null, null);
    shadowOf(context.getPackageManager()).installPackage(info);
  }
}
