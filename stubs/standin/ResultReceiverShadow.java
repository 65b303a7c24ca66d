package standin;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * Host fix: empty, so the real ResultReceiver posts a result to its handler as on a phone;
 * Robolectric's own shadow calls it on the sender's thread.
 */
@Implements(ResultReceiver.class)
public class ResultReceiverShadow {}
