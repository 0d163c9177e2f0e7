/*
 * Single-method callback that receives the Music entry whose loop information changes.
 */
package com.ixrotro.loop.listener;

import com.ixrotro.loop.entity.Music;

/**
 * 改变ogg播放信息
 * 
 */
public interface OnChangeLoopInfoListener {
	void onChangeLoopInfo(Music music);
}
