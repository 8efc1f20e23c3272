package com.alsafen.parking.orm;

import com.alsafen.parking.Log;
import com.robinlabs.utils.BaseUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Binds DOM elements to beans through the ML annotations on their fields (JSON comes here through
 * Json.convertToDom). Data that is absent leaves a field's initial value alone.
 */
public class Xml {

	private static final String TAG = Xml.class.getSimpleName();

	/** Marks "nothing found", so the field keeps its value. */
	private static final Object NONE = new Object();

	/**
	 * Where a field's value is found in an element. value or tag names the element (direct children
	 * unless indirect); attr names an attribute of it, or of the current element when no name is
	 * given; no name and no attr means the element's own text, or every child element for an array.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface ML {
		String value() default "";

		String tag() default "";

		String attr() default "";

		/** Only elements whose attribute withAttr equals havingValue match. */
		String withAttr() default "";

		String havingValue() default "";

		/** Searches all descendants instead of the direct children. */
		boolean indirect() default false;

		/** A boolean field becomes true when the element (and attr, if named) exists. */
		boolean ifpresents() default false;

		/** SimpleDateFormat pattern of a Date field. */
		String format() default "";

		/** Turns ISO zones (Z, +hh:mm) into +0000 form and cuts the fraction to milliseconds. */
		boolean timezoneWorkaround() default false;

		/** A class with a static convert(String) whose result is stored as it is. */
		Class<?> converter() default Void.class;

		/** The texts of all matches, as an array of this type, go to the field type's static from(...). */
		Class<?> fromArrayOf() default Void.class;
	}

	/** Places tried in order; the first that yields a value wins. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface ML_alternatives {
		ML[] value();
	}

	public static Document loadXmlFile(InputStream in) throws IOException {
		return in == null ? null : parse(new InputSource(in));
	}

	public static Document loadXmlData(String xml) {
		try {
			return BaseUtils.isEmpty(xml) ? null : parse(new InputSource(new StringReader(xml)));
		} catch (IOException e) {
			return null;
		}
	}

	private static Document parse(InputSource src) throws IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(src);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			Log.e(TAG, "parse", e);
			return null;
		}
	}

	/** A new cls (through its no-arg constructor) with its annotated fields, inherited ones too, bound from el; null on failure. */
	public static <T> T setPropertiesFrom(Element el, Class<T> cls) {
		if (el == null)
			return null;
		try {
			final Constructor<T> c = cls.getDeclaredConstructor();
			c.setAccessible(true);
			final T bean = c.newInstance();
			for (Class<?> k = cls; k != null && k != Object.class; k = k.getSuperclass())
				for (Field f : k.getDeclaredFields()) {
					final ML[] places = f.isAnnotationPresent(ML.class) ? new ML[] { f.getAnnotation(ML.class) }
							: f.isAnnotationPresent(ML_alternatives.class) ? f.getAnnotation(ML_alternatives.class).value() : null;
					if (places != null)
						for (ML ml : places) {
							final Object v = valueOf(el, ml, f.getType());
							if (v != NONE) {
								f.setAccessible(true);
								f.set(Modifier.isStatic(f.getModifiers()) ? null : bean, v);
								break;
							}
						}
				}
			return bean;
		} catch (ReflectiveOperationException e) {
			Log.e(TAG, "setPropertiesFrom " + cls.getName(), e);
			return null;
		}
	}

	private static Object valueOf(Element el, ML ml, Class<?> type) throws ReflectiveOperationException {
		final String name = BaseUtils.isEmpty(ml.value()) ? ml.tag() : ml.value();
		final String attr = ml.attr();
		final List<Element> found = new ArrayList<>();
		if (!BaseUtils.isEmpty(name)) {
			final NodeList nodes = ml.indirect() ? el.getElementsByTagName(name) : el.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++)
				if (nodes.item(i) instanceof Element) {
					final Element e = (Element) nodes.item(i);
					if (e.getTagName().equals(name) && (BaseUtils.isEmpty(ml.withAttr())
							|| ml.havingValue().equals(e.getAttribute(ml.withAttr()))))
						found.add(e);
				}
		} else if (type.isArray() && BaseUtils.isEmpty(attr)) {
			for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					found.add((Element) n);
		} else
			found.add(el);

		if (!BaseUtils.isEmpty(attr))
			found.removeIf(e -> !e.hasAttribute(attr));
		if (ml.ifpresents())
			return found.isEmpty() ? NONE : Boolean.TRUE;
		if (found.isEmpty())
			return NONE;

		if (ml.converter() != Void.class) {
			final String text = textOf(found.get(0), attr);
			return text == null ? NONE : ml.converter().getMethod("convert", String.class).invoke(null, text);
		}
		if (ml.fromArrayOf() != Void.class) {
			final Object a = arrayOf(found, attr, wrap(ml.fromArrayOf()), ml);
			return type.getMethod("from", a.getClass()).invoke(null, a);
		}
		if (type.isArray())
			return arrayOf(found, attr, type.getComponentType(), ml);
		return convert(found.get(0), attr, type, ml);
	}

	private static Object arrayOf(List<Element> found, String attr, Class<?> component, ML ml) throws ReflectiveOperationException {
		final Object a = Array.newInstance(component, found.size());
		for (int i = 0; i < found.size(); i++) {
			final Object v = convert(found.get(i), attr, component, ml);
			if (v != NONE && v != null)
				Array.set(a, i, v);
		}
		return a;
	}

	private static Object convert(Element e, String attr, Class<?> type, ML ml) throws ReflectiveOperationException {
		if (!isValueType(type))
			return setPropertiesFrom(e, type);
		final String text = textOf(e, attr);
		if (text == null)
			return NONE;
		if (type == String.class || type == CharSequence.class || type == Object.class)
			return text;
		final String t = text.trim();
		try {
			if (type == Integer.class || type == int.class)
				return t.matches("[-+]?\\d+") ? Integer.valueOf(t) : Integer.valueOf((int) Double.parseDouble(t));
			if (type == Long.class || type == long.class)
				return t.matches("[-+]?\\d+") ? Long.valueOf(t) : Long.valueOf((long) Double.parseDouble(t));
			if (type == Double.class || type == double.class)
				return Double.valueOf(t);
			if (type == Float.class || type == float.class)
				return Float.valueOf(t);
			if (type == Boolean.class || type == boolean.class)
				return Boolean.valueOf(t);
			if (type == Date.class && !BaseUtils.isEmpty(ml.format()))
				return new SimpleDateFormat(ml.format(), Locale.US).parse(ml.timezoneWorkaround()
						? t.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2").replaceFirst("\\.(\\d{3})\\d+", ".$1")
						: t);
		} catch (Exception ex) {
			Log.d(TAG, "can't read " + type.getSimpleName() + " from '" + t + "'", ex);
		}
		return NONE;
	}

	private static boolean isValueType(Class<?> type) {
		return type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Boolean.class
				|| type == String.class || type == CharSequence.class || type == Object.class || type == Date.class;
	}

	/** The attribute, or else the element's own text and CDATA (not its children's); null when it has none. */
	private static String textOf(Element e, String attr) {
		if (!BaseUtils.isEmpty(attr))
			return e.getAttribute(attr);
		StringBuilder sb = null;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
				(sb == null ? sb = new StringBuilder() : sb).append(n.getNodeValue());
		return sb == null ? null : sb.toString();
	}

	private static Class<?> wrap(Class<?> c) {
		return !c.isPrimitive() ? c : c == double.class ? Double.class : c == int.class ? Integer.class
				: c == long.class ? Long.class : c == float.class ? Float.class : c == boolean.class ? Boolean.class : c;
	}
}
