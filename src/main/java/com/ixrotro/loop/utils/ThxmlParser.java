/*
 * Loads loop data for Music objects from thxml files. readFile removes one fixed DOCTYPE
 * declaration and returns a UTF-8 stream, which parse hands to MusicSaxParser. getList reads one
 * file and keeps the entries whose audio file exists beside it. checkLoopForNotLocal and
 * getLoopInfo fill a Music's loop info in a fixed order: built-in pairs for default tracks, then
 * loop.thxml in the Thxml folder of external storage, then, for local tracks, each thxml file in
 * the track's own folder. A later match overrides an earlier one, and each step changes the passed
 * Music in place.
 */
package com.ixrotro.loop.utils;

import android.os.Environment;
import android.text.TextUtils;

import com.ixrotro.loop.entity.Music;
import com.ixrotro.loop.entity.OggLoopInfo;
import com.ixrotro.loop.handler.MusicSaxParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <b>功能描述：Music类工具</b>
 */
public class ThxmlParser {
    /**
     * All element handling is done by MusicSaxParser, and a fresh handler is created for each
     * call.
     */
    private static ArrayList<Music> parse(InputStreamReader isr)
            throws Exception {

        MusicSaxParser saxParserHandler = new MusicSaxParser();
        return saxParserHandler.getList(isr);
    }

    private static InputStream readFile(File file) throws Exception {
        FileInputStream in = new FileInputStream(file);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Copies the file in 4096-byte chunks until read returns -1 at end of file.
        for (int n; (n = in.read(b)) != -1;) {
            out.write(b, 0, n);
        }
        // Decoded once as a whole, so a character split across two reads stays whole.
        String fileContent = out.toString("utf-8");
        in.close();
        if (fileContent != null) {
            // Only this exact declaration text is removed; a DOCTYPE written any other way stays
            // in the stream passed to the parser.
            fileContent = fileContent.replace(
                    "<!DOCTYPE thxml \"nyfair_thxml.dtd\">", "");
        }
        // Re-encoded as UTF-8 because every caller wraps the stream in a UTF-8 reader.
        return new ByteArrayInputStream(fileContent.getBytes("utf-8"));
    }

    private static boolean isThxmlFile(String path) {
        String suffixes = "thxml";
        // Needs a run of non-slash characters, a dot and "thxml" somewhere in the path, so
        // "/sdcard/a.thxml" matches and "/sdcard/thxml" does not.
        Pattern mPat = Pattern.compile("[^/]+[\\.](" + suffixes + ")");
        Matcher mMc = mPat.matcher(path);
        return mMc.find();
    }

    /**
     * Copies the first entry whose name matches into music with set(m, true) and returns that
     * entry's loop info; returns null when the file is absent, nothing matches or reading throws.
     */
    private static OggLoopInfo checkLoop(File thxmlFile, Music music) {
        OggLoopInfo oggLoopInfo = null;
        if (thxmlFile.exists()) {
            try {
                InputStream is = readFile(thxmlFile);
                InputStreamReader isr = new InputStreamReader(is, "utf-8");
                ArrayList<Music> list = parse(isr);
                is.close();
                if (list != null) {
                    for (Music m : list) {
                        // Both names are lowercased, so "Track.OGG" matches "track.ogg".
                        if (music.getFileName().toLowerCase()
                                .equals(m.getFileName().toLowerCase())) {
                            music.set(m, true);
                            oggLoopInfo = m.getOggLoopInfo();
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return oggLoopInfo;
    }

    /**
     * 功能描述：通过解析thxml文件生成list<Music>对象集合
     */
    public static ArrayList<Music> getList(String filePath) {
        ArrayList<Music> list = new ArrayList<Music>();
        File thxmlFile = new File(filePath);
        if (thxmlFile != null && thxmlFile.exists()) {
            try {
                // getParent is null for a bare file name with no folder, and then nothing is
                // parsed and the empty list is returned.
                String rootPath = thxmlFile.getParent();
                if (!TextUtils.isEmpty(rootPath)) {
                    InputStream is = readFile(thxmlFile);
                    InputStreamReader isr = new InputStreamReader(is, "utf-8");
                    ArrayList<Music> parseResult = parse(isr);
                    is.close();
                    if (parseResult != null) {
                        for (Music music : parseResult) {
                            // Each name is resolved against the thxml file's folder, so
                            // "/sdcard/x/loop.thxml" listing "a.ogg" gives "/sdcard/x/a.ogg";
                            // entries whose audio file is missing are dropped.
                            music.setPath(rootPath + "/" + music.getFileName());
                            File file = new File(music.getPath());
                            if (file.exists()) {
                                list.add(music);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * 功能描述：给非本地music对象添加OggLoopInfo对象
     */
    public static Music checkLoopForNotLocal(Music music) {
        // Custom loop info is left untouched, and in that case the music is returned unchanged.
        if (!music.getOggLoopInfo().isCustomInfo()) {
            boolean setFlag = false;
            // When both isDefault and isOnlineDefault hold, the second pair overwrites the first.
            if (music.isDefault()) {
                setFlag = true;
                music.setFileName(music.getFileName(), true);
                music.setOggLoopInfo(new OggLoopInfo(730075L, 9525192L));
            }
            if (music.isOnlineDefault()) {
                setFlag = true;
                music.setFileName(music.getFileName(), true);
                music.setOggLoopInfo(new OggLoopInfo(22050L, 9631700L));
            }
            File thxmlFile = new File(Environment
                    .getExternalStorageDirectory()
                    + "/Thxml", "loop.thxml");
            if (thxmlFile.exists()) {
                try {
                    InputStream is = readFile(thxmlFile);
                    InputStreamReader isr = new InputStreamReader(is, "utf-8");
                    ArrayList<Music> list = parse(isr);
                    is.close();
                    if (list != null) {
                        for (Music m : list) {
                            if (music.getFileName().toLowerCase()
                                    .equals(m.getFileName().toLowerCase())) {
                                // A match here replaces any built-in pair because set runs after
                                // it.
                                setFlag = true;
                                music.set(m, true);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // setFlag is true only if a built-in pair or a loop.thxml entry was applied; otherwise
            // the file name is set again with false.
            if (!setFlag) {
                music.setFileName(music.getFileName(), false);
            }
        }
        return music;
    }

    /**
     * 功能描述：给本地音乐对象添加OggLoopInfo对象
     */
    public static Music checkLoopForLocal(Music music) {
        if (!music.getOggLoopInfo().isCustomInfo()) {
            // The returned info is ignored here; only getLoopInfo's changes to music matter.
            getLoopInfo(music);
        }
        return music;
    }

    /**
     * 功能描述：给音乐对象添加loopInfo信息
     */

    public static OggLoopInfo getLoopInfo(Music music) {
        OggLoopInfo oggLoopInfo = null;
        try {
            // A null music or a null type skips every lookup, so null is returned.
            if (music != null && music.getMusicType() != null) {
                if (music.isDefault()) {
                    oggLoopInfo = new OggLoopInfo(730075L, 9525192L);
                    music.setFileName(music.getFileName(), true);
                    music.setOggLoopInfo(oggLoopInfo);
                }
                if (music.isOnlineDefault()) {
                    oggLoopInfo = new OggLoopInfo(22050L, 9631700L);
                    music.setFileName(music.getFileName(), true);
                    music.setOggLoopInfo(oggLoopInfo);
                }
                File thxmlFile = new File(Environment
                        .getExternalStorageDirectory() + "/Thxml", "loop.thxml");
                if (thxmlFile.exists()) {
                    // checkLoop has already copied the match into music; temp replaces the result
                    // only when it is non-null, so a failed lookup keeps the built-in pair.
                    OggLoopInfo temp = checkLoop(thxmlFile, music);
                    if (temp != null) {
                        oggLoopInfo = temp;
                    }
                }
                // Only LOCAL tracks that have a path scan their folder; each thxml file there is
                // checked in listFiles order, so the last match wins.
                if (music.getMusicType() == Music.MusicType.LOCAL
                        && !TextUtils.isEmpty(music.getPath())) {
                    File file = new File(music.getPath());
                    String rootPath = file.getParent();
                    File rootFile = new File(rootPath);
                    if (rootFile.exists()) {
                        File[] files = rootFile.listFiles();
                        for (File f : files) {
                            if (f.exists() && !f.isDirectory()
                                    && isThxmlFile(f.getAbsolutePath())) {
                                OggLoopInfo temp = checkLoop(f, music);
                                if (temp != null) {
                                    oggLoopInfo = temp;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The name is reset with false only when no source gave loop info and music is non-null.
        if (oggLoopInfo == null && music != null) {
            music.setFileName(music.getFileName(), false);
        }
        return oggLoopInfo;
    }
}
