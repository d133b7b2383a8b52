package com.torvozo.salamat;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * Robolectric's own ResultReceiver shadow calls onReceiveResult at once on the sending thread;
 * this one lets the framework's send() run, which posts to the receiver's handler as a device does.
 */
@Implements(ResultReceiver.class)
public class RealResultReceiverShadow {
}
