/*
 * Checks the client's own XML Document parser. It must refuse text without an XML declaration,
 * decode attributes, entities and character data, and answer path queries over nested elements
 * that share a name.
 */
package com.lorvafen.airmobility.client.xml;

import static org.junit.Assert.*;

import org.junit.Test;

public class DocumentTest
{
	private static Document parse(String xml) throws Exception
	{
		Document doc = new Document();
		doc.initialize(xml);
		return doc;
	}

	@Test
	public void declarationIsRequired() throws Exception
	{
		try
		{
			parse("<Form id=\"1\"/>");
			fail("a document without <?xml ?> must be refused");
		}
		catch(IllegalArgumentException e)
		{
		}
		assertEquals("Form", parse("<?xml version=\"1.0\"?><Form id=\"1\"/>").getNodeList("/Form").getNode(0).getName());
	}

	@Test
	public void attributesAndEntitiesAreDecoded() throws Exception
	{
		// &amp;lt; is decoded only once, giving &lt; and not <, and &#65; gives A. An empty
		// attribute reads as null, just like a missing one.
		Node n = parse("<?xml version=\"1.0\"?><A name=\"x &amp;lt; &quot;y&quot; &#65;\" empty=\"\">t &lt;1&gt;</A>")
				.getNodeList("/A").getNode(0);
		assertEquals("x &lt; \"y\" A", n.getAttribute("name"));
		assertNull(n.getAttribute("empty"));
		assertNull(n.getAttribute("missing"));
		assertEquals("t <1>", n.getCData());
	}

	@Test
	public void nestedSameNameCloseTagsPairUp() throws Exception
	{
		// G id=2 lies inside G id=1, so /G/G must match only ids 1 and 3. That holds only if each
		// close tag pairs with the nearest open G.
		Document doc = parse("<?xml version=\"1.0\"?><G><G id=\"1\"><G id=\"2\"/></G><G id=\"3\"></G><H/></G>");
		NodeList inner = doc.getNodeList("/G/G");
		assertEquals(2, inner.size());
		assertEquals("3", inner.getNode(1).getAttribute("id"));
		assertEquals(1, doc.getNodeList("/G/H").size());
		assertEquals(0, doc.getNodeList("/X").size());
		assertEquals("x", parse("<?xml version=\"1.0\"?><G><G>x</G></G>").getNodeList("/G/G").getNode(0).getCData());
	}
}
