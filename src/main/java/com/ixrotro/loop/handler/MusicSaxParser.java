/*
 * Parses an XML document of bgm elements into a list of Music entries with SAX. getList(isr)
 * builds a reader, turns off external entity loading where the parser supports it, parses with a
 * fresh handler instance, closes the reader and returns that handler's list. The callbacks share
 * state: startDocument creates the list, startElement on bgm builds a Music from its file and pos
 * attributes, characters sets its name from the element text, and endElement adds it to the list.
 * An entry whose file attribute lacks a supported extension is dropped.
 */
package com.ixrotro.loop.handler;

import android.text.TextUtils;

import com.ixrotro.loop.entity.Music;
import com.ixrotro.loop.entity.OggLoopInfo;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MusicSaxParser extends DefaultHandler {
	/**
	 * Created in startDocument, so it is null until a parse has begun.
	 */
	ArrayList<Music> list = null;
	Music music = null;
	/**
	 * Name of the most recently started element; it is cleared at every end tag, so characters
	 * only applies text that follows a bgm start tag before any other tag.
	 */
	String preTag = null;
	/**
	 * Collects the text chunks of the current bgm element; it is emptied at each bgm start so
	 * names do not run into each other.
	 */
	StringBuilder nameText = new StringBuilder();

	/**
	 * 从xml输入流中解析出音乐列表
	 * 
	 * @param isr
	 *            InputStreamReader xml输入流
	 * @return 音乐列表
	 * @throws Exception
	 *             SAX解析异常
	 */
	public ArrayList<Music> getList(InputStreamReader isr) throws Exception {

		// 第一步：创建SAX解析工厂
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// 第二步：创建解析器对象
		SAXParser parser = factory.newSAXParser();
		// 第三步：得到解析器所包含的XML读取器对象
		XMLReader xmlReader = parser.getXMLReader();
		// 禁止加载外部实体，不支持时忽略
		try {
			// A SAXException, including the not-recognized and not-supported kinds, is swallowed
			// so parsing still runs on parsers without these features.
			xmlReader.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			xmlReader.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
		} catch (SAXException e) {
		}
		// 第四步：将自定义的内容处理类，设置到读取器对象中，完成父类的setContentHandler(handler)操作
		MusicSaxParser handler = new MusicSaxParser();
		// The callbacks fill the fields of this new instance rather than this object, which is why
		// the result is read back from handler below.
		xmlReader.setContentHandler(handler);
		// 第五步：开始解析XML
		try {
			xmlReader.parse(new InputSource(isr));
		} finally {
			// The reader is closed even when parse throws; the exception still propagates to the
			// caller.
			if (isr != null) {
				isr.close();
			}
		}
		return handler.getList();
	}

	private ArrayList<Music> getList() {
		return list;
	}

	private boolean isSupportFile(String fileName) {
		String suffixes = "ogg|mp1|mp2|mp3|wav";
		// find() accepts a match anywhere, so "a/b.mp3" and "x.mp3.bak" both pass, while "A.MP3"
		// fails because matching is case-sensitive.
		Pattern mPat = Pattern.compile("[^/]+[\\.](" + suffixes + ")");
		Matcher mMc = mPat.matcher(fileName);
		return mMc.find();
	}

	/**
	 * 去掉文件名的扩展名－　av/123456.mp3 - av/123456
	 * 
	 * @param fileName
	 *            文件名
	 * @return 返回去掉扩展名的文件名，如果没有点号的话返回传入的文件名
	 */
	private String getName(String fileName) {
		String name = fileName;
		// Cuts at the last dot anywhere in the string, so "dir.v2/song" becomes "dir"; null, empty
		// and dot-free names come back unchanged.
		if (!TextUtils.isEmpty(name) && name.contains(".")) {
			name = name.substring(0, name.lastIndexOf("."));
		}
		return name;
	}

	@Override
	public void startDocument() throws SAXException {
		// A new list per document, so each parse starts empty.
		list = new ArrayList<Music>();
	}

	/**
	 * Sax解析器解析到一个新元素的开始时回调的方法
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		// Only bgm elements create entries; any other tag just updates preTag.
		if (qName.equals("bgm")) {
			nameText.setLength(0);
			music = new Music();
			music.setMusicType(Music.MusicType.LOCAL);
			boolean isInvalidOggLoopInfo = false;
			// Attributes are handled in document order: a file with an unsupported suffix sets
			// music to null, so any pos attribute after it is skipped.
			for (int i = 0; i < atts.getLength(); i++) {
				if (atts.getLocalName(i).equals("file")) {
					String fileName = atts.getValue(i);
					if (isSupportFile(fileName)) {
						music.setFileName(atts.getValue(i));
					} else {
						// 不支持的格式,简单过滤掉后缀不正确的
						music = null;
					}
				} else if (atts.getLocalName(i).equals("pos") && music != null) {
					// Once flagged invalid, the flag stays set, so a later valid pos in the same
					// element is not applied either.
					OggLoopInfo oggLoopInfo = getOggLoopInfo(atts.getValue(i));
					if (oggLoopInfo == null) {
						isInvalidOggLoopInfo = true;
					} else if (oggLoopInfo.getOggLoopStartPcmOffset() < 0
							|| oggLoopInfo.getOggLoopPcmLength() < 0) {
						// 起始偏移位置为负，或长度为负 无效
						isInvalidOggLoopInfo = true;
					}
					if (!isInvalidOggLoopInfo) {
						music.setOggLoopInfo(oggLoopInfo);
					}
				}
			}
			// music is null here only when the file attribute had an unsupported suffix.
			if (music != null) {
				// ogg文件且循环信息未被判为无效时，以ogg方式设置文件名
				if (music.isOggFile() && !isInvalidOggLoopInfo) {
					music.setFileName(music.getFileName(), true);
				} else {
					music.setFileName(music.getFileName(), false);
				}
			}
		}
		// Set for every element, not just bgm, so text inside a nested tag does not reach the
		// music name.
		preTag = qName;
	}

	/**
	 * Sax解析器解析到一个元素的结束时回调的方法
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (qName.equals("bgm")) {
			if (music != null) {
				list.add(music);
			}
			// Cleared after each bgm so that text outside an entry is not attached to it.
			music = null;
		}
		preTag = null;
	}

	/**
	 * Sax解析器读取到元素文本内容时回调的方法
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Each call resets the name to the file name and then overrides it with the text so far,
		// so text that arrives in several chunks is joined.
		if (preTag != null && preTag.equals("bgm") && music != null) {
			// 如果无xml内部音乐名称，使用去掉扩展名的文件名作为音乐名称
			music.setName(getName(music.getFileName()));
			// 获取xml内部音乐文件的名称
			if (ch != null) {
				// Whitespace-only text counts as non-empty here and becomes the name, replacing
				// the file-name fallback.
				String musicName = nameText.append(ch, start, length).toString();
				if (!TextUtils.isEmpty(musicName)) {
					music.setName(musicName);
				}
			}
		}
	}

	/**
	 * 获取ogg有缝循环信息
	 * 
	 * @param loopInfo
	 *            格式：名称，开始位置，长度
	 * 
	 * @return ogg有缝循环信息
	 */
	private OggLoopInfo getOggLoopInfo(String loopInfo) {
		OggLoopInfo oggLoopInfo = null;
		if (!TextUtils.isEmpty(loopInfo)) {
			// For "intro,1000,5000" the offset is 1000 and the length 5000, and the first field is
			// ignored; "a,1,2,3" gives four parts and yields null.
			String[] info = loopInfo.split(",");
			if (info != null && info.length == 3) {
				try {
					// Spaces are not trimmed, so "a, 1, 2" throws NumberFormatException and leaves
					// the result null; negative numbers pass here and are rejected by
					// startElement.
					long oggLoopStartPcmOffset = Long.parseLong(info[1]);
					long oggLoopPcmLength = Long.parseLong(info[2]);
					oggLoopInfo = new OggLoopInfo(oggLoopStartPcmOffset,
							oggLoopPcmLength);
				} catch (NumberFormatException e) {
				}

			}
		}

		// Null for empty input, a field count other than three, or a non-numeric field.
		return oggLoopInfo;
	}

}
