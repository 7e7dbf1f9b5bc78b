/*
 * Tests ResponseBean by building XML from shared fragments, passing a row tag and row class or
 * nulls, and checking what the getters return. The head and status fields are read in all cases,
 * while the signature, total count and row list are filled only when a tag is given. Rows map onto
 * Item through its setters, where nested row lists become lists and a nested element becomes an
 * object. Null, empty and malformed input leave every field null. The last tests call the two
 * static helpers directly.
 */
package com.norletro.ia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class ResponseBeanTest {

	/**
	 * Leaves body open so each test can append rows or close the document at once.
	 */
	private static final String BODY_START = "<response><head><action>query</action></head><body>"
			+ "<returnStatus>0</returnStatus><errorInfo>none</errorInfo><orderNo>A-17</orderNo>"
			+ "<signature>sig</signature><totalCount>2</totalCount>";

	/**
	 * Covers three cases: a full row with two parts and an owner, a row with empty parts, and a
	 * row lacking qty, price and parts whose owner element is empty.
	 */
	private static final String ROWS = "<items>"
			+ "<row><name>pen</name><qty>3</qty><price>1.5</price>"
			+ "<parts><row><code>p1</code></row><row><code>p2</code></row></parts>"
			+ "<owner><id>u1</id></owner></row>"
			+ "<row><name>ink</name><qty>7</qty><price>0.25</price>"
			+ "<parts></parts><owner><id>u2</id></owner></row>"
			+ "<row><name>cap</name><owner></owner></row>"
			+ "</items>";

	public static class Part {
		private String code;
		public void setCode(String code) { this.code = code; }
	}

	public static class Owner {
		public static final String KIND = "owner";
		private String id;
		public void setId(String id) { this.id = id; }
	}

	/**
	 * Scalar setters take the element text and convert it; the parts list holds Part objects, as
	 * the assertions on code show.
	 */
	public static class Item {
		private String name;
		private Integer qty;
		private Double price;
		private List<Part> parts;
		private Owner owner;
		public void setName(String name) { this.name = name; }
		public void setQty(String qty) { this.qty = Integer.valueOf(qty); }
		public void setPrice(String price) { this.price = Double.valueOf(price); }
		public void setParts(List parts) { this.parts = parts; }
		public void setOwner(Owner owner) { this.owner = owner; }
	}

	/**
	 * Shared by the null, empty and malformed tests.
	 */
	private static void assertAllNull(ResponseBean bean) {
		assertNull(bean.getAction());
		assertNull(bean.getReturnStatus());
		assertNull(bean.getErrorInfo());
		assertNull(bean.getReturnOrder());
		assertNull(bean.getSign());
		assertNull(bean.getReturnNum());
		assertNull(bean.getDataList());
	}

	@Test
	public void statusFieldsWithoutTagLeaveRowFieldsNull() {
		// Signature and totalCount are in the XML, yet stay null when no tag is given.
		ResponseBean bean = new ResponseBean(BODY_START + ROWS + "</body></response>", null, null);
		assertEquals("query", bean.getAction());
		assertEquals("0", bean.getReturnStatus());
		assertEquals("none", bean.getErrorInfo());
		assertEquals("A-17", bean.getReturnOrder());
		assertNull(bean.getSign());
		assertNull(bean.getReturnNum());
		assertNull(bean.getDataList());
	}

	@Test
	public void rowsAreMappedOntoTheClassAndAMissingTagGivesNoList() {
		ResponseBean bean = new ResponseBean(BODY_START + ROWS + "</body></response>", "items", Item.class);
		assertEquals("sig", bean.getSign());
		assertEquals("2", bean.getReturnNum());
		List rows = bean.getDataList();
		assertEquals(3, rows.size());
		Item first = (Item) rows.get(0);
		assertEquals("pen", first.name);
		assertEquals(Integer.valueOf(3), first.qty);
		assertEquals(Double.valueOf(1.5), first.price);
		assertEquals(2, first.parts.size());
		assertEquals("p1", first.parts.get(0).code);
		assertEquals("p2", first.parts.get(1).code);
		assertEquals("u1", first.owner.id);
		Item second = (Item) rows.get(1);
		assertEquals("ink", second.name);
		// An empty parts element gives an empty list, while the absent parts in the third row
		// leaves the field null.
		assertEquals(0, second.parts.size());
		assertEquals("u2", second.owner.id);
		Item third = (Item) rows.get(2);
		assertEquals("cap", third.name);
		assertNull(third.qty);
		assertNull(third.parts);
		// An empty owner element still creates an Owner, with a null id.
		assertNull(third.owner.id);

		// With no items element the list is null, but the signature and count are still read.
		ResponseBean noTag = new ResponseBean(BODY_START + "</body></response>", "items", Item.class);
		assertEquals("sig", noTag.getSign());
		assertEquals("2", noTag.getReturnNum());
		assertNull(noTag.getDataList());
	}

	@Test
	public void nullAndEmptyResponsesLeaveEveryFieldNull() {
		assertAllNull(new ResponseBean(null, "items", Item.class));
		assertAllNull(new ResponseBean("", "items", Item.class));
	}

	@Test
	public void malformedXmlLeavesEveryFieldNull() {
		// The action element is never closed, so the XML is not well formed; the constructor does
		// not throw.
		assertAllNull(new ResponseBean("<response><head><action>x</head>", "items", Item.class));
	}

	@Test
	public void externalEntitiesAreNotLoaded() throws Exception {
		// Writes a known marker to a temporary file, which is deleted when the JVM exits.
		File secret = File.createTempFile("secret", ".txt");
		secret.deleteOnExit();
		Files.write(secret.toPath(), "TOP-SECRET".getBytes(StandardCharsets.UTF_8));
		String xml = "<!DOCTYPE response [<!ENTITY xxe SYSTEM \"" + secret.toURI() + "\">]>"
				+ "<response><head><action>query</action></head>"
				+ "<body><errorInfo>[&xxe;]</errorInfo></body></response>";
		ResponseBean bean = new ResponseBean(xml, null, null);
		assertEquals("query", bean.getAction());
		// The entity is referenced inside errorInfo, so the marker would show up there if the file
		// were read.
		assertFalse(bean.getErrorInfo().contains("TOP-SECRET"));
	}

	@Test
	public void getParaByRegReturnsTheTrimmedGroupOrEmpty() {
		// The captured group " 42 " is trimmed to "42"; when nothing matches, the result is an
		// empty string, not null.
		assertEquals("42", ResponseBean.getParaByReg("id= 42 ;", "id=([^;]*)"));
		assertEquals("", ResponseBean.getParaByReg("name=x;", "id=([^;]*)"));
	}

	@Test
	public void changeUppercasesTheFirstCharacter() {
		// Only the first character changes, and null passes through as null.
		assertEquals("ReturnNum", ResponseBean.change("returnNum"));
		assertNull(ResponseBean.change(null));
	}
}
