/*
 * Names the intent actions for player events such as prepared, playing, pause, completion and
 * error, plus the actions and keys for media button and volume requests. Both the sender and the
 * receiver of an intent must use these constants so that actions match exactly.
 */
package com.ixrotro.loop.broadcast;

/**
 * 接收action
 **/
public class ReceiveAction {

    public static final String PREPARED = "com.ixrotro_loop.action.PREPARED";

    public static final String START = "com.ixrotro_loop.action.START";

    public static final String PLAYING = "com.ixrotro_loop.action.PLAYING";

    public static final String PAUSE = "com.ixrotro_loop.action.PAUSE";

    public static final String RESTART = "com.ixrotro_loop.action.RESTART";

    public static final String COMPLETION = "com.ixrotro_loop.action.COMPLETION";

    public static final String INFO = "com.ixrotro_loop.action.INFO";

    public static final String STOP = "com.ixrotro_loop.action.STOP";

    public static final String DOWNLOADED = "com.ixrotro_loop.action.DOWNLOADED";

    public static final String ERROR = "com.ixrotro_loop.action.ERROR";

    public static final String SHOW_DIALOG = "com.ixrotro_loop.action.SHOW_DIALOG";

    public static final String MEDIA_BUTTON_INFO = "com.ixrotro_loop.action.MEDIA_BUTTON_INFO";

    public static final String UPDATE_NET_LOCAL_PATH = "com.ixrotro_loop.action.UPDATE_NET_LOCAL_PATH";

    /**
     * KEY_CODE and EVENT_TIME are keys inside the MEDIA_BUTTON_INFO bundle, not actions, even
     * though they share the action prefix.
     */
    public static final String KEY_CODE = "com.ixrotro_loop.action.KET_CODE";

    public static final String EVENT_TIME = "com.ixrotro_loop.action.EVENT_TIME";

    public static final String CHANGE_VOLUME = "com.ixrotro_loop.action.CHANGE_VOLUME";
}
