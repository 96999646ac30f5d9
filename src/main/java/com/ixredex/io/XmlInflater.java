/*
 * Fetches XML from a URL and fills the public fields of a given object by reflection, matching
 * each element's local name to a field name. The SAX callbacks share a depth-indexed stack:
 * objects[d] owns the fields at level d, fields[d] is the field matched there, and texts[d]
 * collects text for String fields. An object-typed element creates a new instance, attaches it to
 * its owner at once, and makes it the owner for the next level. ArrayList fields collect one entry
 * per matching element, and other fields take the value of the last match.
 */
package com.ixredex.io;

import android.util.Xml;

import com.ixredex.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.net.URL;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public final class XmlInflater implements ContentHandler {
	/**
	 * Only this many levels below the root element are mapped, and deeper elements only move the
	 * depth counter.
	 */
	private static final int MAX_DEPTH = 5;
	private Field fields[] = new Field[MAX_DEPTH];
	/**
	 * One slot longer than the others because an element at level d stores its new object at d +
	 * 1, and objects[0] is the target passed to inflate.
	 */
	private Object objects[] = new Object[MAX_DEPTH + 1];
	private String texts[] = new String[MAX_DEPTH];
	/**
	 * Starts at -2 so the root element lands on -1 and is skipped, while its children land on 0
	 * and map to fields of objects[0].
	 */
	private int depth = -2;

	public static void inflate(Object object, String url) throws IOException {
		// Only spaces are escaped, and any other character a URL cannot hold is left as is.
		InputStream inputStream = new URL(url.replace(" ", "%20")).openStream();
		try {
			Xml.parse(inputStream, Xml.Encoding.UTF_8, new XmlInflater(object));
		} catch(SAXException saxException) {
			// Converting SAXException keeps the message and stack trace, so inflate throws only
			// IOException.
			IOException ioException = new IOException(saxException.getMessage());
			ioException.setStackTrace(saxException.getStackTrace());
			throw ioException;
		} finally {
			Utils.close(inputStream);
		}
	}

	private XmlInflater(Object object) {
		objects[0] = object;
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		depth++;
		// Deeper elements, and those inside a skipped or text element (no object), are ignored,
		// yet still counted so endElement stays balanced.
		if(depth < 0 || depth >= MAX_DEPTH || objects[depth] == null) {
			return;
		}
		try {
			Object object = objects[depth];
			// getField sees only public fields; an unmatched name is skipped through the empty
			// catch, leaving fields[depth] and objects[depth + 1] null so its children are ignored
			// too.
			Field field = object.getClass().getField(localName);
			Class<?> class_ = field.getType();
			// Only a field declared exactly as ArrayList matches here; a missing list is created
			// first, then the element type comes from the generic argument, e.g. ArrayList<String>
			// makes each element's text a list entry.
			if(class_ == ArrayList.class) {
				if(field.get(object) == null) {
					field.set(object, class_.newInstance());
				}
				class_= (Class<?>)((ParameterizedType)field.getGenericType()).getActualTypeArguments()[0];
			}
			fields[depth] = field;
			if(class_ == String.class) {
				texts[depth] = "";
			} else {
				object = class_.newInstance();
				// The new object is attached to its owner before its children fill it, so an
				// element with no matching children still leaves an empty instance.
				put(object);
				objects[depth + 1] = object;
			}
		} catch(NoSuchFieldException noSuchFieldException) {
		} catch(NoSuchMethodException noSuchMethodException) {
			throw new RuntimeException(noSuchMethodException);
		} catch(IllegalAccessException illegalAccessException) {
			throw new RuntimeException(illegalAccessException);
		} catch(InstantiationException instantiationException) {
			throw new RuntimeException(instantiationException);
		} catch(InvocationTargetException invocationTargetException) {
			throw new RuntimeException(invocationTargetException);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Cleanup mirrors startElement and runs only for mapped levels, while depth is decremented
		// for every element to stay balanced.
		if(depth >= 0 && depth < MAX_DEPTH) {
			if(texts[depth] != null) {
				texts[depth] = texts[depth].trim();
				// Text that is empty after trimming is not stored, so the field keeps its old
				// value and no list entry is added.
				if(texts[depth].length() > 0) {
					try {
						put(texts[depth]);
					} catch(NoSuchMethodException exception) {
						throw new RuntimeException(exception);
					} catch(IllegalAccessException exception) {
						throw new RuntimeException(exception);
					} catch(InvocationTargetException exception) {
						throw new RuntimeException(exception);
					}
				}
				texts[depth] = null;
			}
			fields[depth] = null;
			// Clearing the child owner keeps a following sibling's children from being attached to
			// this element's object.
			objects[depth + 1] = null;
		}
		depth--;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if(depth >= 0 && depth < MAX_DEPTH) {
			// Text arrives in chunks that are appended here, and only while a String field is open
			// at this depth; text beside child elements is dropped.
			if(texts[depth] != null) {
				texts[depth] += new String(ch, start, length);
			}
		}
	}

	/**
	 * Works on the field and owner at the current depth, calling add through reflection for lists
	 * and replacing the value otherwise.
	 */
	private void put(Object object) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Field field = fields[depth];
		Object owner = objects[depth];
		if(field.getType() == ArrayList.class) {
			field.getType().getMethod("add", Object.class).invoke(field.get(owner), object);
		} else {
			field.set(owner, object);
		}
	}

	/**
	 * The remaining callbacks do nothing, so namespaces, processing instructions and skipped
	 * entities play no part in mapping.
	 */
	@Override
	public void endDocument() {}

	@Override
	public void endPrefixMapping(String prefix) {}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) {}

	@Override
	public void processingInstruction(String target, String data) {}

	@Override
	public void setDocumentLocator(Locator locator) {}

	@Override
	public void skippedEntity(String name) {}

	@Override
	public void startDocument() {}

	@Override
	public void startPrefixMapping(String prefix, String uri) {}
}
