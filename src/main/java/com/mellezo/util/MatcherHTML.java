/*
 * Regex helpers that extract whole elements, attribute values or element text from HTML source, or
 * strip tags from it. Every method compiles its pattern on each call from the names passed in, and
 * no state is kept between calls. Names are inserted into the pattern unquoted, so regex
 * metacharacters in them act as syntax.
 */
package com.mellezo.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * 使用正则表达式对网页HTML源文进行各种处理
 * 
 * 
 * 类名: MatcherHTML 描述: 使用正则表达式对网页HTML源文进行各种处理
 * 
 */
public class MatcherHTML {

    // 提取网页中的某一个元素 <div>的内容
    public List<String> matchHtmlElement(String element, String content) {
	// The lazy .*? together with DOTALL stops at the nearest closing tag across lines, so
	// "<div><div>x</div></div>" yields "<div><div>x</div>".
	String regex = "<" + element + ".*?</" + element + ">";
	Pattern pa = Pattern.compile(regex, Pattern.DOTALL); // 使用正则表达式进行匹配
	Matcher ma = pa.matcher(content);
	List<String> list = new ArrayList<String>();
	while (ma.find()) {
	    list.add(ma.group()); // 将匹配的结果存放到List
	}
	return list;
    }

    // 提取HTML中，元素的某个属性值
    public List<String> matchHtmlAttr(final String source, final String element, final String attr) {
	List<String> result = new ArrayList<String>();
	// Group 1 holds the value without quotes and stops at a quote, whitespace or ">", so class="a
	// b" gives "a". The attribute must be preceded by whitespace.
	String reg = "<" + element + "[^<>]*?\\s" + attr + "=[\"']?([^\"'\\s>]+)[\"']?[^<>]*>";
	java.util.regex.Matcher m = java.util.regex.Pattern.compile(reg).matcher(source);
	while (m.find())
	    result.add(m.group(1));
	return result;
    }

    // 提取网页元素的属性值
    public List<String> matchHtmlInnerHTML(final String source, final String element, final String attr) {
	List<String> result = new ArrayList<String>();
	// This pattern is the same as matchHtmlAttr's, so both methods return the same list.
	String reg = "<" + element + "[^<>]*?\\s" + attr + "=[\"']?([^\"'\\s>]+)[\"']?[^<>]*>";
	java.util.regex.Matcher m = java.util.regex.Pattern.compile(reg).matcher(source);
	while (m.find())
	    result.add(m.group(1));
	return result;
    }

    // 删除网页中所有的HTMl元素
    public String matchHTML(String source) {
	Pattern p = Pattern.compile("<(\\S*?)[^>]*>.*?| <.*? />");
	String rs = new String(source);
	Matcher m = p.matcher(source);
	while (m.find()) {
	    // String.replace removes every occurrence of the matched text at once, so a repeated tag
	    // is removed in full by its first match.
	    rs = rs.replace(m.group(), ""); // 将所有匹配的内容都替换为空
	}
	return rs;
    }

    // 提取网页中所有某个元素的内容，并去掉该元素的标签
    public String matchHTML(String source, String element) {
	String regex = "<" + element + ".*?</" + element + ">";
	String title = "";
	List<String> list = new ArrayList<String>();
	// This overload ignores case, unlike matchHtmlElement. Every match is concatenated before the
	// tags are removed.
	Pattern pa = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	Matcher ma = pa.matcher(source);
	while (ma.find()) {
	    list.add(ma.group()); // 将匹配的到的内容存放进List中
	}
	for (int i = 0; i < list.size(); i++) {
	    title += list.get(i); // 将匹配的内容转换为字符串
	}
	return deleteTag(title, element);
    }

    // 删除HTML中的某个元素 <div>等而只保留其中的内容
    public String deleteTag(String source, String element) {
	// The first pass removes opening tags along with their attributes, and the second removes
	// closing tags.
	return source.replaceAll("<" + element + ".*?>", "").replaceAll("</" + element + ".*?>", ""); // 将除去元素标签HTML网页元素内容
    }
}
