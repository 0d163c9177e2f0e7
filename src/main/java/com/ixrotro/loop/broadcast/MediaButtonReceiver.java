/*
 * Turns a media button release into a start command for MusicService. On ACTION_UP the receiver
 * takes the key event from the broadcast and packs its key code and how long the key was held into
 * a Bundle. It sends that Bundle to the service under the MEDIA_BUTTON_INFO action, with
 * MEDIA_BUTTON_INFO also as the extra key.
 */
package com.ixrotro.loop.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ixrotro.loop.service.MusicService;

public class MediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event != null &&
                    (event.getAction() == KeyEvent.ACTION_UP)) {
                int keyCode = event.getKeyCode();
                // Held time in milliseconds: a key pressed at 1000 and released at 1350 gives 350.
                long eventTime = event.getEventTime() - event.getDownTime();
                Intent mediaButtonIntent = new Intent(context, MusicService.class);
                mediaButtonIntent.setAction(ReceiveAction.MEDIA_BUTTON_INFO);
                Bundle extras = new Bundle();
                extras.putInt(ReceiveAction.KEY_CODE, keyCode);
                extras.putLong(ReceiveAction.EVENT_TIME, eventTime);
                mediaButtonIntent.putExtra(ReceiveAction.MEDIA_BUTTON_INFO, extras);
                context.startService(mediaButtonIntent);
            }
            // Ends an ordered broadcast here, for the key press as for its release, so
            // lower-priority receivers do not also act on the same button.
            abortBroadcast();
        }
    }
}
