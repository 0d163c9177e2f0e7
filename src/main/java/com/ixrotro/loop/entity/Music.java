/*
 * Models one playable track from local storage, the app's assets or the network, with its derived
 * file name, display names and an optional Ogg loop section. The file name is cut from path, or
 * from onlineLocalPath for a network track once that is set, by a regex over known audio suffixes.
 * An ogg check on that name decides whether the loop flag may stay set. isCanConvert looks on disk
 * for an mp3 or ogg twin of the track and rewrites path, onlineLocalPath and fileName in place, so
 * its result both depends on and changes the object. Tracks move between components by Parcel and
 * are equal by file name alone.
 */
package com.ixrotro.loop.entity;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 音乐实体
 **/
public class Music implements Serializable, Parcelable {

    private String name;

    /**
     * Derived by getFileName from path or onlineLocalPath; equals compares this field and nothing
     * else.
     */
    private String fileName;

    private MusicType musicType;

    private String path;

    /**
     * The constructor and the two-argument setFileName force this to false unless fileName matches
     * the ogg pattern, and isCanConvert clears it when a track falls back to mp3.
     */
    private boolean isSupportOggLoop;

    /**
     * Both public constructors default this to a zero-length PCM loop, and setOggLoopInfo ignores
     * null.
     */
    private OggLoopInfo oggLoopInfo;

    /**
     * Device copy of a network track; when non-null, updateFileName takes fileName from it instead
     * of path.
     */
    private String onlineLocalPath;

    private boolean isDefault;

    private boolean isOnlineDefault;

    private String customName;

    /**
     * 判断是否是合格的文件名，不能以空格开头或者结尾，不能包含以下字符：\/"*?<>|:
     * @param fileName 文件名字
     * @return 是否是合格的文件名
     */
    public static boolean isValidFileName(String fileName) {
        if (TextUtils.isEmpty(fileName) || fileName.length() > 255) {
            return false;
        } else {
            // The pattern needs at least two characters, allows plain spaces only inside the name
            // and forbids a trailing dot: "a b.ogg" passes, while "a", " a.ogg" and "song." fail.
            return fileName.matches("[^\\s\\\\/:\\*\\?\\\"<>\\|](\\x20|[^\\s\\\\/:\\*\\?\\\"<>\\|])*[^\\s\\\\/:\\*\\?\\\"<>\\|\\.]$");
        }
    }

    public enum MusicType {
        LOCAL,
        ASSETS,
        NET
    }

    /**
     * 设置是默认的歌
     */
    public void setDefault() {
        isDefault = true;
    }

    /**
     * 是不是默认的歌
     * @return 是不是默认的歌
     */
    public boolean isDefault() {
        return isDefault;
    }

    public void setNetworkDefault() {
        isOnlineDefault = true;
    }

    public boolean isOnlineDefault() {
        return isOnlineDefault;
    }

    public Music() {
        oggLoopInfo = new OggLoopInfo(0L, 0L);
    }

    public Music(String name, MusicType musicType, String path, boolean isSupportOggLoop, OggLoopInfo oggLoopInfo) {
        this.name = name;
        // fileName must be set before the loop flag because isOggFile tests it; a path with no
        // recognised suffix leaves fileName null, which forces the flag to false.
        this.fileName = getFileName(path);
        this.musicType = musicType;
        this.path = path;
        this.isSupportOggLoop = isOggFile(fileName) ? isSupportOggLoop : false;
        if (oggLoopInfo != null) {
            this.oggLoopInfo = oggLoopInfo;
        } else {
            this.oggLoopInfo = new OggLoopInfo(0L, 0L);
        }
    }

    /**
     * 设置自定义的名字
     * @param customName 自定义的名字
     */
    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public String getCustomName() {
        return this.customName;
    }

    public void updateFileName() {
        // A network track prefers the name of its device copy: with path ending in track.mp3 and
        // onlineLocalPath ending in track.ogg, fileName becomes "track.ogg".
        if (musicType == MusicType.NET) {
            if (onlineLocalPath != null) {
                fileName = getFileName(onlineLocalPath);
            } else {
                fileName = getFileName(path);
            }
        } else {
            fileName = getFileName(path);
        }
    }

    public void set(Music music, boolean isWithOggLoopInfo) {
        // Copies only the name and, when asked, the loop flag and loop info object, which is then
        // shared rather than duplicated; type, paths and fileName stay, so equality is unchanged.
        // A null argument does nothing.
        if (music != null) {
            this.name = music.getName();
            if (isWithOggLoopInfo) {
                this.isSupportOggLoop = music.isSupportOggLoop();
                this.oggLoopInfo = music.getOggLoopInfo();
            }
        }
    }

    /**
     * Keeps the last case-sensitive match of non-slash characters ending in a dot and a known
     * suffix: "/a/b.mp3" gives "b.mp3", "/x.ogg/y.wav" gives "y.wav", and "B.MP3" gives null.
     */
    private String getFileName(String text) {
        String fileName = null;
        String suffixes = "ogg|mp1|mp2|mp3|wav";
        Pattern mPat = Pattern.compile("[^/]+[\\.](" + suffixes + ")");
        Matcher mMc = mPat.matcher(text);
        while (mMc.find()) {
            fileName = mMc.group();
        }
        return fileName;
    }

    /**
     * Any match anywhere in the string counts, not only at its end, so "a.ogg.mp3" also yields
     * true.
     */
    private boolean isOggFile(String path) {
        boolean isOggFile = false;
        if (path != null) {
            String suffixes = "ogg";
            Pattern mPat = Pattern.compile("[^/]+[\\.](" + suffixes + ")");
            Matcher mMc = mPat.matcher(path);
            while (mMc.find()) {
                isOggFile = true;
            }
        }
        return isOggFile;
    }

    private boolean isMp3File(String path) {
        boolean isMp3File = false;
        if (path != null) {
            String suffixes = "mp3";
            Pattern mPat = Pattern.compile("[^/]+[\\.](" + suffixes + ")");
            Matcher mMc = mPat.matcher(path);
            while (mMc.find()) {
                isMp3File = true;
            }
        }
        return isMp3File;
    }

    public boolean isOggFile() {
        return isOggFile(fileName);
    }

    public boolean isMp3File() {
        return isMp3File(fileName);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getShowName() {
        return TextUtils.isEmpty(getCustomName()) ? getName() : getCustomName();
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileName(String fileName, boolean isSupportOggLoop) {
        this.fileName = fileName;
        this.isSupportOggLoop = isOggFile(fileName) ? isSupportOggLoop : false;
    }

    public String getFileName() {
        return fileName;
    }

    public void setMusicType(MusicType musicType) {
        this.musicType = musicType;
    }

    public MusicType getMusicType() {
        return musicType;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public boolean isSupportOggLoop() {
        return isSupportOggLoop;
    }

    public void setOggLoopInfo(OggLoopInfo oggLoopInfo) {
        if (oggLoopInfo != null) {
            this.oggLoopInfo = oggLoopInfo;
        }
    }

    public OggLoopInfo getOggLoopInfo() {
        return oggLoopInfo;
    }

    public void setOnlineLocalPath(String onlineLocalPath) {
        this.onlineLocalPath = onlineLocalPath;
    }

    public String getOnlineLocalPath() {
        return onlineLocalPath;
    }

    /**
     * Returns true when the playable file is an mp3 with no ogg twin, and clears the loop flag in
     * that case. Along the way it switches path or onlineLocalPath to whichever twin exists and
     * refreshes fileName.
     */
    public boolean isCanConvert() {
        boolean isCanConvert = false;
        if (isMp3File()) {
            if (getMusicType() == MusicType.LOCAL) {
                File file = new File(path);
                if (file.exists()) {
                    // For example, /music/a.mp3 is checked as /music/a.ogg; if that exists the
                    // track switches to it and the result stays false.
                    String oggPath = transformOggFilePath(path);
                    File oggFile = new File(oggPath);
                    if (oggFile.exists()) {
                        path = oggPath;
                        updateFileName();
                    } else {
                        isCanConvert = true;
                        isSupportOggLoop = false;
                    }
                }
            } else if (getMusicType() == MusicType.NET) {
                // No device copy is known yet, so look in the LoopMusicPlayer folder on external
                // storage for a file named after fileName, trying its ogg twin first.
                if (TextUtils.isEmpty(onlineLocalPath)) {
                    String localParentPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/LoopMusicPlayer/";
                    File localParentFile = new File(localParentPath);
                    // A missing folder is only created on this call; the lookup happens on a later
                    // call.
                    if (!localParentFile.exists()) {
                        localParentFile.mkdir();
                    } else {
                        String path = localParentPath + fileName;
                        File oggFile = new File(transformOggFilePath(path));
                        if (oggFile.exists()) {
                            onlineLocalPath = oggFile.getAbsolutePath();
                            updateFileName();
                        } else {
                            path = localParentPath + fileName;
                            File musicFile = new File(path);
                            if (musicFile.exists()) {
                                onlineLocalPath = musicFile.getAbsolutePath();
                                updateFileName();
                                isCanConvert = true;
                                isSupportOggLoop = false;
                            }
                        }
                    }

                } else {
                    File file = new File(onlineLocalPath);
                    if (file.exists()) {
                        String oggPath = transformOggFilePath(onlineLocalPath);
                        File oggFile = new File(oggPath);
                        if (oggFile.exists()) {
                            onlineLocalPath = oggPath;
                            updateFileName();
                        } else {
                            isCanConvert = true;
                            isSupportOggLoop = false;
                        }
                    } else {
                        // The recorded copy has gone, so forget it and let fileName fall back to
                        // path.
                        onlineLocalPath = null;
                        updateFileName();
                    }
                }
            }
        } else if (isOggFile()) {
            if (getMusicType() == MusicType.LOCAL) {
                File file = new File(path);
                if (!file.exists()) {
                    String mp3Path = transformMp3FilePath(path);
                    File mp3File = new File(mp3Path);
                    if (mp3File.exists()) {
                        path = mp3Path;
                        updateFileName();
                        isCanConvert = true;
                        isSupportOggLoop = false;
                    }
                }
            }  else if (getMusicType() == MusicType.NET){
                // Same folder lookup as for mp3, but here the ogg name is tried before its mp3
                // twin.
                if (TextUtils.isEmpty(onlineLocalPath)) {
                    String localParentPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/LoopMusicPlayer/";
                    File localParentFile = new File(localParentPath);
                    if (!localParentFile.exists()) {
                        localParentFile.mkdir();
                    } else {
                        String path = localParentPath + fileName;
                        File oggFile = new File(path);
                        if (oggFile.exists()) {
                            onlineLocalPath = oggFile.getAbsolutePath();
                            updateFileName();
                        } else {
                            String mp3Path = transformMp3FilePath(localParentPath + fileName);
                            File mp3File = new File(mp3Path);
                            if (mp3File.exists()) {
                                onlineLocalPath = mp3File.getAbsolutePath();
                                updateFileName();
                                isCanConvert = true;
                                isSupportOggLoop = false;
                            }
                        }
                    }

                } else {
                    File file = new File(onlineLocalPath);
                    if (!file.exists()) {
                        String mp3Path = transformMp3FilePath(onlineLocalPath);
                        File mp3File = new File(mp3Path);
                        if (mp3File.exists()) {
                            onlineLocalPath = mp3Path;
                            updateFileName();
                            isCanConvert = true;
                            isSupportOggLoop = false;
                        } else {
                            // Neither file exists, so drop the stale device path.
                            onlineLocalPath = null;
                            updateFileName();
                        }
                    }
                }
            }
        }
        return isCanConvert;
    }

    /**
     * Replaces the last three characters rather than a parsed extension: "a.mp3" and "a.wav" both
     * give "a.ogg", and a string shorter than three characters makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public static String transformOggFilePath(String path) {
        String oggPath = path;
        oggPath = oggPath.substring(0, oggPath.length() - 3);
        oggPath += "ogg";
        return oggPath;
    }

    public static String transformMp3FilePath(String path) {
        String mp3Path = path;
        mp3Path = mp3Path.substring(0, mp3Path.length() - 3);
        mp3Path += "mp3";
        return mp3Path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor. musicType is stored by ordinal, so it
        // must be non-null here, and reordering MusicType changes how saved parcels read.
        dest.writeString(this.name);
        dest.writeString(this.fileName);
        dest.writeInt(this.musicType.ordinal());
        dest.writeString(this.path);
        dest.writeByte(this.isSupportOggLoop ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.oggLoopInfo, 0);
        dest.writeString(this.onlineLocalPath);
        dest.writeByte(this.isDefault ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isOnlineDefault ? (byte) 1 : (byte) 0);
        dest.writeString(this.customName);
    }

    protected Music(Parcel in) {
        this.name = in.readString();
        this.fileName = in.readString();
        this.musicType = MusicType.values()[in.readInt()];
        this.path = in.readString();
        this.isSupportOggLoop = in.readByte() != 0;
        this.oggLoopInfo = in.readParcelable(OggLoopInfo.class.getClassLoader());
        this.onlineLocalPath = in.readString();
        this.isDefault = in.readByte() != 0;
        this.isOnlineDefault = in.readByte() != 0;
        this.customName = in.readString();
    }

    public static final Parcelable.Creator<Music> CREATOR = new Parcelable.Creator<Music>() {
        @Override
        public Music createFromParcel(Parcel source) {
            return new Music(source);
        }

        @Override
        public Music[] newArray(int size) {
            return new Music[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if (obj != null && obj instanceof Music) {
            Music music = (Music) obj;
            if (music.getFileName() != null) {
                if (music.getFileName().equals(getFileName())) {
                    isEqual = true;
                }
            }
        }
        return isEqual;
    }
}
