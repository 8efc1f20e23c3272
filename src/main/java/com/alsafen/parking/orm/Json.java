/*
 * Converts objects to JSON and JSON to a DOM tree. convertToJson walks an object's class chain by
 * reflection and writes each ML-annotated field under its annotation name, recursing into
 * non-final object types; convertToJsonString pretty-prints that result. The other way, the
 * String, JSONObject and JSONArray entry points create a fresh document with a "jsonRoot" element,
 * and the two recursive convertToDom overloads then call each other, turning keys into child
 * elements and scalar values into text nodes. Key names are filtered by _pInsane and made
 * element-safe by remove_sp.
 */
package com.alsafen.parking.orm;

import com.alsafen.parking.orm.Xml.ML;
import com.alsafen.parking.utils.Utils;
import com.robinlabs.utils.BaseUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Json {
	/**
	 * Only keys made entirely of word characters and whitespace become elements; any other key is
	 * dropped along with its whole subtree.
	 */
	private static Pattern _pInsane = Pattern.compile("(\\w|\\d|\\s)+");

	private static final String TAG = Json.class.getSimpleName();

	/**
	 * Returns null for a null bean and also when no field in the class chain carries ML, because
	 * the JSONObject is created only at the first annotated field.
	 */
	public static JSONObject convertToJson(Object oBean) {

		if (oBean == null)
			return null;

		JSONObject jsonResp = null;
		Class<?> cl = oBean.getClass();
		ArrayList<Class<?>> classes = new ArrayList<Class<?>>(10);

		// The chain is collected from the subclass up to Object, so when two levels share a field
		// name, the superclass value is put later and replaces the subclass one.
		do {
			classes.add(cl);
			cl = cl.getSuperclass();
		} while (cl != null);

		for (Class<?> clClass : classes)
			for (Field fld : clClass.getDeclaredFields()) {
				if (fld.isAnnotationPresent(ML.class)) {
					if (jsonResp == null)
						jsonResp = new JSONObject();
					fld.setAccessible(true);
					ML an = fld.getAnnotation(ML.class);
					// The key is the first non-empty of value, tag, attr and the field name.
					String name = an.value();
					if (BaseUtils.isEmpty(name))
						name = an.tag();
					if (BaseUtils.isEmpty(name))
						name = an.attr();
					if (BaseUtils.isEmpty(name))
						name = fld.getName();
					if (!BaseUtils.isEmpty(name))
						try {

							Object val = fld.get(oBean);
							if (val == null) {
								jsonResp.put(name, JSONObject.NULL);
								continue;
							}
							Class<?> fieldType = fld.getType();
							// Array elements are typed by their runtime class, so primitive arrays
							// arrive boxed. Elements of any other final class, and booleans, are
							// stored as strings; for example a String[] {"a", null} becomes ["a",
							// null].
							if (fieldType.isArray()) {
								JSONArray jArray = new JSONArray();
								int len = Array.getLength(val);
								for (int i = 0; i < len; i++) {
									Object cVal = Array.get(val, i);
									if (cVal == null) {
										jArray.put(JSONObject.NULL);
										continue;
									}
									Class<?> cFieldType = cVal.getClass();
									if (cFieldType == int.class || cFieldType == Integer.class) {
										jArray.put(((Integer) cVal).intValue());
									} else if (cFieldType == short.class || cFieldType == Short.class) {
										jArray.put(((Short) cVal).shortValue());
									} else if (cFieldType == byte.class || cFieldType == Byte.class) {
										jArray.put(((Byte) cVal).byteValue());
									} else if (cFieldType == long.class || cFieldType == Long.class) {
										jArray.put(((Long) cVal).longValue());
									} else if (cFieldType == float.class || cFieldType == Float.class) {
										jArray.put(((Float) cVal).floatValue());
									} else if (cFieldType == double.class || cFieldType == Double.class) {
										jArray.put(((Double) cVal).doubleValue());
									} else if (cFieldType == CharSequence.class
											|| Modifier.isFinal(cFieldType.getModifiers())
											|| cFieldType == boolean.class || cFieldType == Boolean.class) {
										jArray.put(cVal.toString());
									} else {
										jArray.put(convertToJson(cVal));
									}
								}
								jsonResp.put(name, jArray);
							} else if (fieldType == int.class || fieldType == Integer.class) {
								jsonResp.put(name, ((Integer) val).intValue());
							} else if (fieldType == short.class || fieldType == Short.class) {
								jsonResp.put(name, ((Short) val).shortValue());
							} else if (fieldType == byte.class || fieldType == Byte.class) {
								jsonResp.put(name, ((Byte) val).byteValue());
							} else if (fieldType == long.class || fieldType == Long.class) {
								jsonResp.put(name, ((Long) val).longValue());
							} else if (fieldType == float.class || fieldType == Float.class) {
								jsonResp.put(name, ((Float) val).floatValue());
							} else if (fieldType == double.class || fieldType == Double.class) {
								jsonResp.put(name, ((Double) val).doubleValue());
							} else if (fieldType == boolean.class || fieldType == Boolean.class) {
								jsonResp.put(name, ((Boolean) val).booleanValue());
							} else if (fieldType == CharSequence.class ||
							// some objects may serialize themself by
							// toString().
									Modifier.isFinal(fieldType.getModifiers())) {
								// A field declared as CharSequence or as a final class such as
								// String is stored via toString(); other declared types, including
								// interfaces, recurse.
								jsonResp.put(name, val.toString());
							} else {
								// A nested bean without ML fields yields null here, and org.json's
								// put with a null value removes the key, so the field is left out.
								jsonResp.put(name, convertToJson(val));
							}
						} catch (Throwable e) {
						}
				} // if Annotation
			} // for fields

		return jsonResp;

	}

	public static String convertToJsonString(final Object oBean) {
		// Pretty-prints with an indent of three spaces.
		return Utils.xSafe(() -> convertToJson(oBean).toString(3), null);
	}

	/**
	 * Prefixes an underscore when the first character is a digit or underscore and turns space
	 * characters into underscores, e.g. "1 st" becomes "_1_st" and "_x" becomes "__x".
	 */
	private static CharSequence remove_sp(CharSequence seq) {
		if (BaseUtils.isEmpty(seq)) {
			return seq;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < seq.length(); i++) {
			char c = seq.charAt(i);
			if (i == 0) {
				if (Character.isDigit(c)) {
					sb.append('_');
				} else if (c == '_') {
					sb.append('_');
				}
			}
			if (Character.isSpaceChar(c)) {
				c = '_';
			}
			sb.append(c);
		}
		return sb;
	}

	/**
	 * Returns the "jsonRoot" element rather than the document; any failure is printed and gives
	 * null.
	 */
	public static Element convertToDom(JSONObject jsonRoot) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element el = doc.createElement("jsonRoot");
			doc.appendChild(el);
			convertToDom(jsonRoot, el);
			return el;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Element convertToDom(JSONArray jsonRoot, String elementName) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element el = doc.createElement("jsonRoot");
			doc.appendChild(el);
			convertToDom(jsonRoot, el, elementName);
			return el;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void convertToDom(JSONArray jsonRoot, Element parent, String elementName) {

		Document doc = parent.getOwnerDocument();

		// When isEmpty reports the array empty, a marker element named HasEmptyArray_ plus the
		// cleaned name is added, so the key still shows up in the tree.
		if (BaseUtils.isEmpty(jsonRoot)) {
			Element el = doc.createElement("HasEmptyArray_" + remove_sp(elementName).toString());
			parent.appendChild(el);
		} else
			for (int i = 0; i < jsonRoot.length(); i++) {
				// Each item gets its own element named after the array key, so ["a","b"] under
				// "tags" yields two sibling tags elements.
				Element el = doc.createElement(remove_sp(elementName).toString());
				parent.appendChild(el);
				JSONArray subArray = jsonRoot.optJSONArray(i);
				if (subArray != null) {
					// Items of a nested array are named by their index, which remove_sp prefixes,
					// so index 2 gives "_2" elements.
					convertToDom(subArray, el, Integer.toString(i));
					continue;
				}
				JSONObject subObject = jsonRoot.optJSONObject(i);
				if (subObject == null) {
					String str = jsonRoot.optString(i);
					if (str != null) {
						el.appendChild(doc.createTextNode(str));
					}
				} else {
					convertToDom(subObject, el);
				}
			}
	}

	public static void convertToDom(JSONObject jsonRoot, Element parent) {
		Document doc = parent.getOwnerDocument();
		for (Iterator<String> it = jsonRoot.keys(); it.hasNext();) {
			String eName = it.next();
			// Null values produce no element at all.
			if (jsonRoot.isNull(eName)) {
				continue;
			}
			if (!_pInsane.matcher(eName).matches())
				continue;
			JSONArray subArray = jsonRoot.optJSONArray(eName);
			if (subArray != null) {
				// Array items are appended straight to the parent under the key name, with no
				// wrapper element.
				convertToDom(subArray, parent, eName);
				continue;
			}
			Element el = doc.createElement(remove_sp(eName).toString());
			parent.appendChild(el);
			JSONObject subObject = jsonRoot.optJSONObject(eName);
			if (subObject == null) {
				String str = jsonRoot.optString(eName);
				if (str != null) {
					el.appendChild(doc.createTextNode(str));
				}
			} else {
				convertToDom(subObject, el);
			}
		}
	}

	public static Element convertToDom(String jsonRoot) {
		try {
			// A string that fails to parse is printed and gives null.
			return convertToDom(new JSONObject(jsonRoot));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
