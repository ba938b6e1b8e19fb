/*
 * Static helpers used by the launchers. They rebuild an exception from a JSON error report, join a
 * JSON array of log lines into text, render two configuration maps as a nested spark settings
 * block, and stage a job's jar and extra jars under a freshly recreated remote folder. SparkJob
 * uses sendFiles to stage its files and buildLog to turn the Livy log reply into text.
 */
package org.talend.bigdata.launcher.utils;

import com.microsoft.azure.storage.StorageException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.talend.bigdata.launcher.fs.FileSystem;

public class Utils {

	/**
	 * Strips one leading slash: "/a/b" becomes "a/b", while null and a lone "/" come back
	 * unchanged because the length must exceed one.
	 */
	public static String removeFirstSlash(String string) {
		String str = string;
		if (str != null && str.length() > 1 && str.charAt(0) == '/') {
			str = str.substring(1);
		}
		return str;
	}

	public static Exception buildException(JSONObject object) throws ClassNotFoundException, InstantiationException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
			SecurityException {

		JSONArray stackJSONArray = (JSONArray) object.get("stack");
		String errorClass = (String) object.get("errorClass");
		String message = (String) object.get("message");
		if (stackJSONArray == null || errorClass == null) {
			throw new InvalidParameterException("The JSON object must contain the \"stack\" and \"errorClass\" elements.");
		}

		List<StackTraceElement> stackList = new ArrayList<StackTraceElement>();
		Pattern stackPattern = Pattern.compile("([\\w\\.$_]+)\\.([\\w$_]+)\\((.*java|.*scala)?:(\\d+)\\)");
		Iterator<String> iter = stackJSONArray.iterator();
		while (iter.hasNext()) {
			Matcher stackMatcher = stackPattern.matcher(iter.next());
			if (stackMatcher.find()) {
				stackList.add(new StackTraceElement(stackMatcher.group(1), stackMatcher.group(2), stackMatcher.group(3),
						Integer.parseInt(stackMatcher.group(4))));
			}
		}

		@SuppressWarnings("unchecked")
		Class<? extends Exception> exceptionClass = (Class<? extends Exception>) Class.forName(errorClass);
		Constructor<? extends Exception> exceptionConstructor = exceptionClass.getConstructor(String.class);
		Exception e = exceptionConstructor.newInstance(message);

		StackTraceElement[] stackArray = new StackTraceElement[stackList.size()];
		e.setStackTrace(stackList.toArray(stackArray));

		return e;
	}

	/**
	 * Appends each array entry followed by a newline; a null array gives an empty builder.
	 */
	public static StringBuilder buildLog(JSONArray array) {
		StringBuilder sb = new StringBuilder();
		if (array != null) {
			Iterator<String> iter = array.iterator();
			while (iter.hasNext()) {
				sb.append(iter.next() + "\n");
			}
		}
		return sb;
	}

	/**
	 * Renders both maps as nested blocks, writing each entry as key = "value" followed by a comma.
	 * With conf {a: 1} and no tuning map, the result is spark {context-settings {a =
	 * "1",passthrough {} } }.
	 */
	public static String toConfString(Map<String, String> conf, Map<String, String> tuningConf) {
		StringBuilder sb = new StringBuilder("spark {");
		sb.append("context-settings {");
		if (conf != null) {
			for (Map.Entry<String, String> e : conf.entrySet()) {
				sb.append(e.getKey() + " = \"" + e.getValue() + "\",");
			}
		}

		sb.append("passthrough {");
		if (tuningConf != null) {
			for (Map.Entry<String, String> e : tuningConf.entrySet()) {
				sb.append(e.getKey() + " = \"" + e.getValue() + "\",");
			}
		}
		sb.append("} "); // End passthrough
		sb.append("} "); // End context-settings
		sb.append("}"); // End spark

		return sb.toString();
	}


	/**
	 * Replaces remoteFolder, and statusFolder when given, with a new layout that has jar and
	 * libjars subfolders, then uploads the main jar. With libJars "/l/a.jar,/l/b.jar" and folder
	 * r, it returns prefix/r/libjars/a.jar,prefix/r/libjars/b.jar. StringTokenizer skips empty
	 * entries, and a null libJars returns null after the main jar has been uploaded.
	 */
	public static String sendFiles(String remoteFolder, String statusFolder, FileSystem fs,
			String jarToExecute, String libJars) throws IOException, InvalidKeyException, URISyntaxException, StorageException {
		String remotejar = remoteFolder + "/jar";
		String remotelibjars = remoteFolder + "/libjars";

		if (fs.exists(remoteFolder)) {
			fs.delete(remoteFolder);
		}
		if (statusFolder != null && fs.exists(statusFolder)) {
			fs.delete(statusFolder);
		}
		fs.mkdir(remoteFolder);
		fs.mkdir(remotejar);
		fs.mkdir(remotelibjars);

		// Upload jar
		fs.copyFromLocal(jarToExecute, remotejar);

		// Upload external jars
		StringBuilder libJarsSb = new StringBuilder();
		if (libJars == null) {
			return null;
		}
		StringTokenizer tokenizer = new StringTokenizer(libJars, ",");
		boolean firstElement = true;
		while (tokenizer.hasMoreElements()) {
			String jar = (String) tokenizer.nextElement();
			fs.copyFromLocal(jar, remotelibjars);
			if (!firstElement) {
				libJarsSb.append(",");
			}
			firstElement = false;
			libJarsSb.append(fs.getFileSystemPrefix() + "/" + remoteFolder + "/libjars/" + new File(jar).getName());
		}
		return libJarsSb.toString();
	}
}
