package de.elbelio.tourenplaner.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class XMLUtilsTest {

	/** An empty element must not end the scan (a tour file's empty description lost all items). */
	@Test
	void emptyElementsKeepTheFollowingOnes() {
		Map<String, String> day = XMLUtils.getElementsAsHashmap("<name>Etappe 1</name><description/><items><item>1</item></items>");
		assertEquals("", day.get("description"));
		assertEquals("<item>1</item>", day.get("items"));
		assertEquals(List.of("a", "", "b"), XMLUtils.getElementsAsList("<item>a</item><item/><item>b</item>", "item"));
	}
}
