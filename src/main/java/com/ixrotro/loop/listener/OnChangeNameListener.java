/*
 * Single-method callback that receives a new music name together with an editOgg flag.
 */
package com.ixrotro.loop.listener;

/**
 * 改变音乐名称
 * 
 */
public interface OnChangeNameListener {
	void onChangeName(String newName, boolean editOgg);
}
