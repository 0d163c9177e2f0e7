/*
 * Groups the string constants that name playback actions and related values, so each sender and
 * the playback service use one shared spelling. The class holds no state and has no methods; each
 * field is a public static final String.
 */
package com.ixrotro.loop.service;

/**
 * 播放相关动作
 * 
 */
public class PlayAction {
	/**
	 * Apart from CLEAR_PLAYED_INDEX, each value is spelled exactly like its constant name, so
	 * adding a value only needs one new field following that pattern.
	 */
	public static final String START = "START";

	public static final String STOP = "STOP";

	public static final String NEXT = "NEXT";

	public static final String SEEK_TO = "SEEK_TO";

	public static final String PROGRESS = "PROGRESS";

	public static final String LOOP_COUNT = "LOOP_COUNT";

	public static final String PAUSE_OR_CONTINUE = "PAUSE_OR_CONTINUE";

	public static final String CHANGE_VOLUME = "CHANGE_VOLUME";

	public static final String UPDATE_LOOP_COUNT = "UPDATE_LOOP_COUNT";

	public static final String UPDATE_URL = "UPDATE_URL";

	public static final String URL = "URL";

	public static final String POSITION = "POSITION";

	public static final String STOP_TIMER = "STOP_TIMER";

	public static final String PLAY_LIST = "PLAY_LIST";

	public static final String GET_INFO = "GET_INFO";

	public static final String MEDIA_BUTTON_INFO = "MEDIA_BUTTON_INFO";

	/**
	 * 音乐信息
	 */
	public static final String MUSIC_INFO = "MUSIC_INFO";

	/**
	 * 音量
	 */
	public static final String VOLUME = "VOLUME";

	public static final String IS_LOOP = "IS_LOOP";

	public static final String UPDATE_LIST = "UPDATE_LIST";

	/**
	 * Senders and the service must both use this constant, because the value is spelled
	 * differently from the constant name.
	 */
	public static final String CLEAR_PLAYED_INDEX = "CLEAR_PLAYER_INDEX";
}
