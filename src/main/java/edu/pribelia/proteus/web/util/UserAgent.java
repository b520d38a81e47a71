/*
 * Classifies the requesting browser and operating system by lowercasing the User-Agent header and
 * searching it for marker substrings. Each public test reads the header itself through
 * getLowerCaseUserAgent, so the tests hold no state and can be called in any order. A missing
 * header becomes an empty string, which makes every test return false. The tests overlap rather
 * than exclude one another, so one header can pass several.
 */
package edu.pribelia.proteus.web.util;

import javax.servlet.http.HttpServletRequest;

public class UserAgent {

	/**
	 * Counts a header as this browser only when it contains "mozilla" and none of the four
	 * excluding markers; for "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)" the "compatible"
	 * marker makes this false, while is_ie returns true.
	 */
	public static boolean is_nav(HttpServletRequest request) {
		String userAgent = getLowerCaseUserAgent(request);
		return (userAgent.indexOf("mozilla") != -1)
				&& ((userAgent.indexOf("spoofer") == -1)
						&& (userAgent.indexOf("compatible") == -1)
						&& (userAgent.indexOf("opera") == -1) && (userAgent
						.indexOf("webtv") == -1));
	}

	/**
	 * Requires is_nav as well, so a header containing "netscape6" that also carries an excluding
	 * marker such as "compatible" still yields false.
	 */
	public static boolean is_nav6(HttpServletRequest request) {
		String userAgent = getLowerCaseUserAgent(request);
		return is_nav(request) && (userAgent.indexOf("netscape6") != -1);
	}

	public static boolean is_nav7(HttpServletRequest request) {
		String userAgent = getLowerCaseUserAgent(request);
		return is_nav(request) && (userAgent.indexOf("netscape/7") != -1);
	}

	public static boolean is_ie(HttpServletRequest request) {
		String userAgent = getLowerCaseUserAgent(request);
		return (userAgent.indexOf("msie") != -1);
	}

	public static boolean is_safari(HttpServletRequest request) {
		String userAgent = getLowerCaseUserAgent(request);
		return (userAgent.indexOf("safari") != -1);
	}

	public static boolean is_firefox(HttpServletRequest request) {
		String userAgent = getLowerCaseUserAgent(request);
		return (userAgent.indexOf("firefox") != -1);
	}

	/**
	 * Matches "win" anywhere in the header, so whenever a more specific Windows test below returns
	 * true, this one does too.
	 */
	public static boolean is_win(HttpServletRequest request) {
		String userAgent = getLowerCaseUserAgent(request);
		return ((userAgent.indexOf("win") != -1)
				|| (userAgent.indexOf("16bit") != -1));
	}

	public static boolean is_win95(HttpServletRequest request) {
		String userAgent = getLowerCaseUserAgent(request);
		return ((userAgent.indexOf("win95") != -1)
				|| (userAgent.indexOf("windows 95") != -1));
	}

	public static boolean is_win98(HttpServletRequest request) {
		String userAgent = getLowerCaseUserAgent(request);
		return ((userAgent.indexOf("win98") != -1)
				|| (userAgent.indexOf("windows 98") != -1));
	}

	public static boolean is_winMe(HttpServletRequest request) {
		String userAgent = getLowerCaseUserAgent(request);
		return (userAgent.indexOf("win 9x 4.90") != -1);
	}

	public static boolean is_win2k(HttpServletRequest request) {
		String userAgent = getLowerCaseUserAgent(request);
		return (userAgent.indexOf("windows nt 5.0") != -1);
	}

	/**
	 * Matches any "windows nt" version, so headers that pass is_win2k or is_winXP also pass this
	 * test.
	 */
	public static boolean is_winNT(HttpServletRequest request) {
		String userAgent = getLowerCaseUserAgent(request);
		return (userAgent.indexOf("winnt") != -1)
				|| (userAgent.indexOf("windows nt") != -1);
	}

	public static boolean is_winXP(HttpServletRequest request) {
		String userAgent = getLowerCaseUserAgent(request);
		return (userAgent.indexOf("windows nt 5.1") != -1);
	}

	public static boolean is_mac(HttpServletRequest request) {
		String userAgent = getLowerCaseUserAgent(request);
		return (userAgent.indexOf("mac") != -1);
	}

	public static boolean is_macOS8(HttpServletRequest request) {
		String userAgent = getLowerCaseUserAgent(request);
		return (userAgent.indexOf("mac os 8") != -1);
	}

	public static boolean is_macOS9(HttpServletRequest request) {
		String userAgent = getLowerCaseUserAgent(request);
		return (userAgent.indexOf("mac os 9") != -1);
	}

	public static boolean is_macOSX(HttpServletRequest request) {
		String userAgent = getLowerCaseUserAgent(request);
		return (userAgent.indexOf("mac os x") != -1);
	}

	public static boolean is_linux(HttpServletRequest request) {
		String userAgent = getLowerCaseUserAgent(request);
		return (userAgent.indexOf("linux") != -1);
	}

	public static boolean is_sunos(HttpServletRequest request) {
		String userAgent = getLowerCaseUserAgent(request);
		return (userAgent.indexOf("sunos") != -1);
	}

	/**
	 * Either marker is enough, so a header with "x11" but no "unix" still returns true.
	 */
	public static boolean is_unix(HttpServletRequest request) {
		String userAgent = getLowerCaseUserAgent(request);
		return ((userAgent.indexOf("unix") != -1)
				|| (userAgent.indexOf("x11") != -1));
	}

	/**
	 * Returns the raw header in its original case; null is replaced by an empty string so callers
	 * can search it without a null check.
	 */
	public static String getUserAgent(HttpServletRequest request) {
		String ua = request.getHeader("User-Agent");
		if (ua == null) {
			ua = "";
		}

		return ua;
	}

	/**
	 * Lowercasing here is what makes every marker comparison case-insensitive, since all markers
	 * are written in lower case.
	 */
	private static String getLowerCaseUserAgent(HttpServletRequest request) {
		String ua = getUserAgent(request);
		return ua.toLowerCase();
	}

}
