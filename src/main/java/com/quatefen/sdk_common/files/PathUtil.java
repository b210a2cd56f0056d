/*
 * Joins URL path segments with single slashes. One trailing slash is cut from the base, and a base
 * of "/" becomes empty, so the result starts with one slash.
 */
package com.quatefen.sdk_common.files;

public class PathUtil {

    /**
     * URLパスを足し合わせて新パスを構築します
     * @param basePath
     * @param resources
     */
    public static String joinUrlPath(String basePath, String ... resources) {
        String currentPath = "";
		if (basePath.equals("/")) {
			currentPath = "";
		} else if (basePath.endsWith("/")) {
			currentPath = basePath.substring(0, basePath.length() - 1);
		} else {
	        currentPath = basePath;
		}
        StringBuilder sb = new StringBuilder(currentPath);
        for(String file : resources) {
        	// All leading slashes are stripped from each segment, so joinUrlPath("/", "//a", "b")
        	// gives "/a/b". Trailing slashes stay.
        	file = file.replaceAll("^\\/+", "");
            sb.append('/');
            sb.append(file);
        }
        return sb.toString();
    }
}
