package com.norvavel.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 正则表达式解析的工具类
 */
public class RegexUtil {
	private RegexUtil() {
	}
	
	/**
	 * 用单个正则表达式解析
	 * 
	 * @param str
	 * @param re
	 * @return
	 */
	public static String getStrOfRe(String str, String re) {
		// Returns group 1 of the first match, or "" when nothing matches. The pattern must
		// therefore define at least one group.
		Pattern p = Pattern.compile(re);
		Matcher m =  p.matcher(str);
		String result = "";
		if (m.find()) {
			result = m.group(1);
		}
		return result;
	}
	
	/**
	 * 用正则表达式批量替换
	 * 
	 * @param list 带替换的列表
	 * @param re
	 * @param replacement 替换的字符串
	 * @return
	 */
	public static List<String> replaceByRe(List<String> list, String re, String replacement) {
		List<String> result = new ArrayList<>();
		for(String s : list) {
			// replaceAll treats re as a regex and the replacement with $ and \ escapes. Every
			// element must be non-null.
			String r = s.replaceAll(re, replacement);
			result.add(r);
		}
		return result;
	}
	
	/**
	 * 用正则表达式批量解析
	 * 
	 * @param list
	 * @param re
	 * @return
	 */
	public static List<String> getByRe(List<String> list, String re) {
		// The output list has the same size and order as the input, with "" for elements that have
		// no match.
		List<String> result = new ArrayList<>();
		Pattern p = Pattern.compile(re);
		for (String s : list) {
			String temp = "";
			Matcher m = p.matcher(s);
			if (m.find()) {
				temp = m.group(1);
			}
			result.add(temp);
		}
		return result;
	}
}
