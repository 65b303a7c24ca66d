package standin;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

/**
 * Host fix: empty, so the real SigningInfo keeps the signers that the package parser read;
 * Robolectric's own shadow drops them.
 */
@Implements(SigningInfo.class)
public class SigningInfoShadow {}
