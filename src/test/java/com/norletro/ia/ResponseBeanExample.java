/*
 * Parses a fixed response and prints each field ResponseBean read from it, including the two rows
 * under books. Passing the tag and class makes the bean fill the signature, count and row list,
 * which it leaves null without them.
 */
package com.norletro.ia;

/** Parses one response with two rows and prints what ResponseBean read. */
public class ResponseBeanExample {

	public static class Book {
		private String title;
		private Integer pages;
		public void setTitle(String title) { this.title = title; }
		/**
		 * The value arrives as element text, so a non-numeric pages value would throw
		 * NumberFormatException here.
		 */
		public void setPages(String pages) { this.pages = Integer.valueOf(pages); }
		public String toString() { return title + " (" + pages + " pages)"; }
	}

	public static void main(String[] args) {
		String xml = "<response><head><action>listBooks</action></head><body>"
				+ "<returnStatus>0</returnStatus><errorInfo>ok</errorInfo><orderNo>B-2</orderNo>"
				+ "<signature>3f9a</signature><totalCount>2</totalCount><books>"
				+ "<row><title>Dune</title><pages>412</pages></row>"
				+ "<row><title>Emma</title><pages>474</pages></row>"
				+ "</books></body></response>";
		ResponseBean bean = new ResponseBean(xml, "books", Book.class);
		System.out.println("action: " + bean.getAction());
		System.out.println("status: " + bean.getReturnStatus());
		System.out.println("error info: " + bean.getErrorInfo());
		System.out.println("order: " + bean.getReturnOrder());
		System.out.println("total count: " + bean.getReturnNum());
		System.out.println("signature: " + bean.getSign());
		// Each row is a Book built from one row element, so println uses Book.toString.
		for (Object row : bean.getDataList()) {
			System.out.println("row: " + row);
		}
	}
}
