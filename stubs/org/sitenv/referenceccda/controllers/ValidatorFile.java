// Stand-in for the external C-CDA validator (a real one, with schema, conformance rules and
// vocabularies, is not rebuilt here). It checks only that the file is well-formed XML with a
// ClinicalDocument root carrying the US Realm Header templateId of R2.1, and prints its findings
// as one JSON object between <Start> and </End>, the way the plug-in reads them; like a real
// validator, it logs each finding on standard error as it goes.
package org.sitenv.referenceccda.controllers;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;

public class ValidatorFile {

	private static final String HL7_NAMESPACE = "urn:hl7-org:v3";
	private static final String US_REALM_HEADER = "2.16.840.1.113883.10.20.22.1.1";
	private static final String R21_EXTENSION = "2015-08-01";

	public static void main(String[] args) throws Exception {
		File file = new File(args[0]);
		if (!file.isFile() || !file.canRead()) {
			System.err.println("ValidatorFile cannot read " + file);
			System.exit(1);
		}
		JSONObject json = new JSONObject().put("NUMBER_OF_VALIDATION_ERRORS", 0).put("NUMBER_OF_WARNINGS", 0)
				.put("NUMBER_OF_INFO", 0).put("VALIDATION_RESULTS", new JSONArray());
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
			if (!"ClinicalDocument".equals(root.getLocalName()) || !HL7_NAMESPACE.equals(root.getNamespaceURI())) {
				add(json, "error", "Root element " + root.getTagName() + " is not ClinicalDocument in " + HL7_NAMESPACE, null);
			}
			boolean header = false, r21 = false;
			for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof Element && "templateId".equals(node.getLocalName())) {
					Element templateId = (Element) node;
					String templateRoot = templateId.getAttribute("root"), extension = templateId.getAttribute("extension");
					add(json, "info", "templateId root " + templateRoot + " extension " + extension, null);
					header |= US_REALM_HEADER.equals(templateRoot);
					r21 |= US_REALM_HEADER.equals(templateRoot) && R21_EXTENSION.equals(extension);
				}
			}
			if (!header) {
				add(json, "error", "No US Realm Header templateId root " + US_REALM_HEADER, null);
			} else if (!r21) {
				add(json, "warning", "US Realm Header templateId has no extension " + R21_EXTENSION + " (C-CDA R2.1)", null);
			}
		} catch (SAXParseException e) {
			add(json, "error", "Not well-formed XML: " + e.getMessage(), e.getLineNumber());
		}
		System.out.println("<Start>" + json + "</End>");
	}

	private static void add(JSONObject json, String type, String description, Integer line) {
		System.err.println("ValidatorFile " + type + ": " + description);
		json.append("VALIDATION_RESULTS", new JSONObject().put("type", type).put("description", description).putOpt("line", line));
		json.increment(type.equals("error") ? "NUMBER_OF_VALIDATION_ERRORS"
				: type.equals("warning") ? "NUMBER_OF_WARNINGS" : "NUMBER_OF_INFO");
	}
}
