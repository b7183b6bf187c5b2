/*
 * Serializes JDOM documents and elements to files, streams, writers or strings, and escapes text
 * for attributes or element content. Every call goes through one lazily created XMLOutputter with
 * pretty formatting and a four-space indent, so output and escaping share that one configuration.
 */
package com.torvevo.mobilekit.appbuilder.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;

import org.jdom2.CDATA;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public final class XMLWriter {

	/**
	 * Private constructor
	 */
	private XMLWriter() {
	}

	/**
	 * Text with a carriage return, line feed or tab is appended as a CDATA section; other text
	 * replaces the element's content. For example, "a\tb" becomes CDATA.
	 */
	public static Element setText(Element element, String text) {
		if(shouldUseCDATA(text)) {
			return element.addContent(new CDATA(text));
		} else {
			return element.setText(text);
		}
	}

	/**
	 * Stops at the first CR, LF or tab; an empty string yields false.
	 */
	public static boolean shouldUseCDATA(String text) {
		for(int i = 0, count = text.length(); i < count; i++) {
			char ch = text.charAt(i);
			if(ch == '\r' || ch == '\n' || ch == '\t') {
				return true;
			}
		}

		return false;
	}

	/**
	 * Shared by all calls and built on first use by getSerializer.
	 */
	private static XMLOutputter serializer = null;

	private static XMLOutputter getSerializer() {
		if(XMLWriter.serializer == null) {
			Format format = Format.getPrettyFormat();
			format.setIndent("    ");
			XMLWriter.serializer = new XMLOutputter(format);
		}

		return XMLWriter.serializer;
	}

	public static void write(Document doc, File file) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			write(doc, out);
			out.flush();
		}
	}

	public static void write(Document doc, OutputStream out) throws IOException {
		XMLWriter.getSerializer().output(doc, out);
	}

	public static void write(Document doc, Writer out) throws IOException {
		XMLWriter.getSerializer().output(doc, out);
	}

	public static String write(Document doc) throws IOException {
		StringWriter writer = new StringWriter();
		XMLWriter.getSerializer().output(doc, writer);
		return writer.toString();
	}

	public static String write(Element element) throws IOException {
		StringWriter writer = new StringWriter();
		XMLWriter.getSerializer().output(element, writer);
		return writer.toString();
	}

	/**
	 * Escapes with the same serializer used for output, so a double quote in a value such as the
	 * app id becomes &quot;.
	 */
	public static String escapeAttribute(String value) {
		return XMLWriter.getSerializer().escapeAttributeEntities(value);
	}

	/**
	 * Escapes text for element content. AndroidBuilder uses it for the values in strings.xml and
	 * config.xml that stand between tags.
	 */
	public static String escapeElement(String value) {
		return XMLWriter.getSerializer().escapeElementEntities(value);
	}

}
