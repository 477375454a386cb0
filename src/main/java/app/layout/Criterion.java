/*
 * Holds one schedule criterion parsed from an XML element: its text becomes the expected value,
 * and metric, condition and type come from attributes.
 */
package app.layout;

import org.w3c.dom.Element;

public final class Criterion {
	public String value;
	public String metric;
	public String condition;
	public String type;

	public static Criterion fromElement(Element criterion) {
		Criterion built = new Criterion();
		built.value = criterion.getTextContent();
		built.metric = criterion.getAttribute("metric");
		built.condition = criterion.getAttribute("condition");
		built.type = criterion.getAttribute("type");
		return built;
	}
}
