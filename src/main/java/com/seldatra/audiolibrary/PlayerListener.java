package com.seldatra.audiolibrary;

import java.nio.ByteBuffer;

/**
 * 播放相关监听类 Listeners
 */
public class PlayerListener {
    public interface OnDownloadedListener {
        /**
         * 数据到达
         *
         * @param fmlPlayer
         *            当前对象
         * @param data
         *            返回的数据
         * @param length
         *            返回的数据长度
         */
        void onDownloaded(FmlPlayer fmlPlayer, ByteBuffer data, int length);
    }

    public interface OnPreparedListener {
        /**
         * 准备完成 开始 播放的 回调
         *
         * @param fmlPlayer
         *            当前对象
         * @param isOggLoopInfoCorrect
         *            循环信息是否在音频范围内（不支持循环时为 true）
         */
        void OnPrepared(FmlPlayer fmlPlayer, boolean isOggLoopInfoCorrect);
    }

    public interface OnCompletionListener {
        /**
         * 播放完成时 的回调
         *
         * @param fmlPlayer
         *            当前对象
         */
        void onCompletion(FmlPlayer fmlPlayer);
    }

    public interface OnErrorListener {
        /**
         * 运行中 发生错误的回调
         *
         * @param fmlPlayer
         *            当前对象
         * @param errorCode
         *            错误码
         */
        void onError(FmlPlayer fmlPlayer, int errorCode);
    }

    /**
     * Unlike the other callbacks, these get no player argument, so one listener cannot tell
     * players apart.
     */
    public interface OnPlayStatusListener {// 音频开始播放和暂停时的回调
        void onStart();

        void onPauseOrStop();
    }
}
