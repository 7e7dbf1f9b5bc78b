/*
 * Parses an XML response made of a head and a body into a bean holding the action, return status,
 * error info and order number, plus an optional signature, total count and list of typed objects.
 * The constructor reads the fixed fields. Only when it gets a tag name and a target class does it
 * pass that body child to parseXmlToList, which makes one instance per "row" element and fills its
 * declared fields through public setters. Nested List fields recurse into parseXmlToList, and
 * other nested types recurse into parseXmlToObject. All reading goes through parseXml, and checked
 * parse and reflection exceptions are printed, not thrown, so affected fields stay null.
 */
package com.norletro.ia;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ResponseBean {
	
	
	private String action;
	private String returnStatus;
	private String errorInfo;
	private String returnOrder;	
	/**
	 * Holds the totalCount text as it appears, without numeric parsing.
	 */
	private String returnNum;	
	private String sign;
	/**
	 * Raw list of instances of the class given to the constructor; it stays null unless a tag, a
	 * class and a matching body element are all present.
	 */
	private List dataList;
	
	public ResponseBean()
	{
	}
	
	/**
	 * Null or empty responseXml leaves every field null. Otherwise the root must contain head and
	 * body children, because both are dereferenced before any tag check.
	 */
	@SuppressWarnings("unchecked")
	public ResponseBean(String responseXml,String tagXml,Class<?> module)
	{
		if(responseXml!=null&&!"".equals(responseXml))
		{
			Document document;
			try {
				document = parseXml(responseXml);
				Element root = document.getRootElement();
				Element head = root.element("head");
				this.action = head.elementText("action");
				Element body = root.element("body");
				this.returnStatus = body.elementText("returnStatus");
				this.errorInfo = body.elementText("errorInfo");
				
				// orderNo is read for every response, whether or not list parsing is requested.
				this.returnOrder = body.elementText("orderNo");
				
				
				// signature and totalCount are read only when list parsing is requested, so plain
				// status responses leave sign and returnNum null.
				if(tagXml!=null&&!"".equals(tagXml)&&module!=null)
				{
					this.sign = body.elementText("signature");
					this.returnNum = body.elementText("totalCount");
					
					Element tagElement = body.element(tagXml);
					if(tagElement!=null)
					{
						// asXML re-serialises the tag element so that it becomes the root when
						// parseXmlToList parses it again, and its direct "row" children become the
						// items.
						dataList = parseXmlToList(tagElement.asXML(),module);
					}
				}
			} catch (DocumentException e) {
				e.printStackTrace();
				System.out.println("生成XML文档异常");
			}
		}
	}
	
	// Parses XML text with external entities and external DTDs disabled
	private static Document parseXml(String xml) throws DocumentException
	{
		// A setFeature failure is only printed, and reading continues with the features already
		// set.
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return reader.read(new InputSource(new StringReader(xml)));
	}
	
	/**
	 * Returns an empty list, never null, for blank xml or a null class. For example,
	 * <list><row><name>a</name></row><row/></list> with a class declaring name yields two
	 * instances, the first after setName("a") and the second unchanged.
	 */
	@SuppressWarnings("unchecked")
	private List parseXmlToList(String xml,Class module)
	{
		List resultList = new ArrayList();
		if(xml!=null&&!"".equals(xml.trim())&&module!=null)
		{
			try
			{
				Document document = parseXml(xml);
				Element root = document.getRootElement();
				Iterator it = root.elementIterator("row");	
				String fieldName = "";
				String fieldType = "";
				Object instance = null;
				
				while (it.hasNext())
				{
					Element rowElement = (Element)it.next();
					System.out.println("row="+rowElement.asXML());
					instance = null;
					try {
						// Needs an accessible no-argument constructor; if instantiation fails,
						// instance stays null and the row is skipped.
						instance = module.newInstance();
					} catch (InstantiationException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} 
					
					if(instance!=null)
					{
						Field[] fields = module.getDeclaredFields();
						fieldName = "";
						fieldType = "";
						Method method = null;
						
						for(Field field : fields)   //遍历字段
			            {
							method = null;
							fieldName = field.getName();
							fieldType = field.getType().getName();
							Element fieldEle = rowElement.element(fieldName);
							if(fieldEle==null) continue;
							String content = fieldEle.getText();
							try
				            {
								// Types are matched by name suffix. Integer and Double fields are
								// still set through a String-parameter setter, so a field amount
								// of type Double needs setAmount(String). If that setter is
								// missing, the field is left unset.
								if(fieldType.endsWith("String") || fieldType.endsWith("Integer") || fieldType.endsWith("Double") )     //判断字段类型  
								{
									try {
										// change capitalises the first letter, so field orderNo
										// maps to setter setOrderNo.
										method = module.getMethod("set"+change(fieldName), String.class);
									} catch (SecurityException e) {
										e.printStackTrace();
									} catch (NoSuchMethodException e) {
										e.printStackTrace();
									}
									
									if(method!=null) method.invoke(instance, content);
				                }else if(fieldType.endsWith("List")){   
				                	
				                	System.out.println("fieldName="+fieldName+";fieldType="+fieldType);
				                	
		                            // 得到泛型里的class类型对象。   
		                            ParameterizedType pt = (ParameterizedType)field.getGenericType();   
		                            
		                            // For List<Item>, the type argument prints as "class
		                            // com.x.Item", and stripping "class " leaves a name
		                            // Class.forName accepts. The field must therefore declare a
		                            // concrete type argument for the cast above to hold.
		                            String list_field_type = pt.getActualTypeArguments()[0].toString();
		                            list_field_type = list_field_type.replace("class ", "");
		                            
		                            System.out.println(list_field_type);
		                            System.out.println(fieldEle.asXML());
		                            
		                            List list = null;
									try {
										// The nested list element becomes the root of the
										// recursive parse, so its items must be "row" children of
										// the field element.
										list = parseXmlToList(fieldEle.asXML(), Class.forName(list_field_type));
									} catch (ClassNotFoundException e) {
										e.printStackTrace();
									}     
				                    try {
										method = module.getMethod("set"+change(fieldName), List.class);
									} catch (SecurityException e) {
										e.printStackTrace();
									} catch (NoSuchMethodException e) {
										e.printStackTrace();
									}                               
				                    
				                    // If the element class could not be loaded, list is null and
				                    // the setter receives null.
				                    if(method!=null) method.invoke(instance, list);
				                }else{ 
				                	System.out.println("fieldName="+fieldName+";fieldType="+fieldType);
				                	
		                            Class classt = null;   
		                            Object o = null;
									try {
										// Any other type is loaded by name and built from the
										// field element's own children; the setter must take
										// exactly that class.
										classt = Class.forName(fieldType);
										o = parseXmlToObject(fieldEle.asXML(), classt);
									} catch (ClassNotFoundException e) {
										e.printStackTrace();
									}     
				                    try {
										method = module.getMethod("set"+change(fieldName), classt);
									} catch (SecurityException e) {
										e.printStackTrace();
									} catch (NoSuchMethodException e) {
										e.printStackTrace();
									}   
				                    if(method!=null) method.invoke(instance, o);
				                } 
				            } 
							catch (IllegalArgumentException e) {
								e.printStackTrace();
							} 
							catch (IllegalAccessException e) {
								e.printStackTrace();
							} 
							catch (InvocationTargetException e) {
								e.printStackTrace();
							}  
			            }  
			            // The instance is added even when some of its fields failed to set.
			            resultList.add(instance); 
					}
				}
			}
			catch (DocumentException e) {
				e.printStackTrace();
				System.out.println("生成XML文档异常");
			} 
		}
		return resultList;
	}
	
	/**
	 * Builds one instance from xml whose root's direct children are named after the class's
	 * declared fields, using the same type rules as parseXmlToList. Returns null for blank input,
	 * a null class or failed instantiation.
	 */
	@SuppressWarnings("unchecked")
	private Object parseXmlToObject(String xml,Class module)
	{
		Object instance = null;
		if(xml!=null&&!"".equals(xml.trim())&&module!=null)
		{
			try {
				// The instance is created before parsing, so a DocumentException returns an
				// instance with no fields filled.
				instance = module.newInstance();
			} catch (InstantiationException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			} 
			
			try
			{
				Document document = parseXml(xml);
				Element root = document.getRootElement();
				
				
				
				if(instance!=null)
				{
					Field[] fields = module.getDeclaredFields();
					String fieldName = "";
					String fieldType = "";
					Method method = null;
					
					for(Field field : fields)   
		            {
						method = null;
						fieldName = field.getName();
						fieldType = field.getType().getName();
						// Only direct children of the root are matched; there is no "row" level
						// here.
						Element fieldEle = root.element(fieldName);
						if(fieldEle==null) continue;
						String content = fieldEle.getText();
						try
			            {
							if(fieldType.endsWith("String") || fieldType.endsWith("Integer") || fieldType.endsWith("Double") )     
							{
								try {
									method = module.getMethod("set"+change(fieldName), String.class);
								} catch (SecurityException e) {
									e.printStackTrace();
								} catch (NoSuchMethodException e) {
									e.printStackTrace();
								}
								
								// Same String-setter rule as in parseXmlToList: Integer and Double
								// fields receive the raw text.
								if(method!=null) method.invoke(instance, content);
			                }
							else if(fieldType.endsWith("List")){   
			                	
			                	System.out.println("fieldName="+fieldName+";fieldType="+fieldType);
			                	
	                            ParameterizedType pt = (ParameterizedType)field.getGenericType();   
	                            String list_field_type = pt.getActualTypeArguments()[0].toString();
	                            list_field_type = list_field_type.replace("class ", "");
	                            
	                            System.out.println(list_field_type);
	                            System.out.println(fieldEle.asXML());
	                            
	                            List field_list = null;
								try {
									field_list = parseXmlToList(fieldEle.asXML(), Class.forName(list_field_type));
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								}     
			                    try {
									method = module.getMethod("set"+change(fieldName), List.class);
								} catch (SecurityException e) {
									e.printStackTrace();
								} catch (NoSuchMethodException e) {
									e.printStackTrace();
								}                
			                    
			                    if(method!=null) method.invoke(instance, field_list);
			                }else{ 
			                	System.out.println("fieldName="+fieldName+";fieldType="+fieldType);
			                	
	                            Class classt = null;   
	                            Object o = null;
								try {
									classt = Class.forName(fieldType);
									o = parseXmlToObject(fieldEle.asXML(), classt);
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								}     
			                    try {
									method = module.getMethod("set"+change(fieldName), classt);
								} catch (SecurityException e) {
									e.printStackTrace();
								} catch (NoSuchMethodException e) {
									e.printStackTrace();
								}   
			                    if(method!=null) method.invoke(instance, o);
			                } 
			            } 
						catch (IllegalArgumentException e) {
							e.printStackTrace();
						} 
						catch (IllegalAccessException e) {
							e.printStackTrace();
						} 
						catch (InvocationTargetException e) {
							e.printStackTrace();
						}  
		            }  
				}
			}
			catch (DocumentException e) {
				e.printStackTrace();
				System.out.println("生成XML文档异常");
			} 
		}
		return instance;
	}
	
	/**
	 * Returns the trimmed first capture group of the first match, or "" if there is no match. For
	 * example, base "id= 42 ;" with reg "id=([^;]+)" gives "42". reg must contain at least one
	 * group for group(1) to exist.
	 */
	public static String getParaByReg(String base, String reg) {
		String r = "";
		Pattern p = Pattern.compile(reg);
		Matcher m = p.matcher(base);
		if (m.find()) {
			r = m.group(1).trim();
		}
		return r;
	}
	
	/**
	 * Upper-cases only the first character, so "returnNum" becomes "ReturnNum", and null returns
	 * null. src must be non-empty, because charAt(0) is read unconditionally.
	 */
	public static String change(String src) {
		if (src != null) {
			StringBuffer sb = new StringBuffer(src);
			sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
			return sb.toString();
		} else {
			return null;
		}
	}
	
	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getReturnStatus() {
		return returnStatus;
	}

	public void setReturnStatus(String returnStatus) {
		this.returnStatus = returnStatus;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	/**
	 * Raw List, so callers must cast each element to the class that was passed to the constructor.
	 */
	public List getDataList() {
		return dataList;
	}

	public void setDataList(List dataList) {
		this.dataList = dataList;
	}

	public String getReturnOrder() {
		return returnOrder;
	}

	public void setReturnOrder(String returnOrder) {
		this.returnOrder = returnOrder;
	}

	/**
	 * Returns the totalCount text, which is null unless list parsing was requested.
	 */
	public String getReturnNum() {
		return returnNum;
	}

	public void setReturnNum(String returnNum) {
		this.returnNum = returnNum;
	}
	
}
