package com.ixrotro.loop.listener;

import android.app.Dialog;

/**
 * 保存用户编辑的循环列表
 * 
 */
public interface OnSaveListListener {
	/**
	 * @param name
	 *            保存列表的名字
	 * @param dialog
	 *            当前要保存列表对话框
	 */
	boolean onSave(String name, Dialog dialog);
}
