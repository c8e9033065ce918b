/*
 * Turns an XML string into a list of pages sorted by order, or into a flat list of component
 * records, by walking the tree with a pull parser. Each helper is entered with the parser on its
 * element's start tag and returns with it on the matching end tag, so the caller's loop resumes at
 * the next sibling. Pages descend through App, page, line, block and property elements, and a
 * property can carry Scale children. Screen width and scale are read once in the constructor and
 * pick and resize Scale values. Any exception is logged, and whatever was collected so far is
 * returned.
 */
package jp.co.ralmerix.jointapps.lib.app;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.StringReader;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import jp.co.ralmerix.jointapps.lib.blocks.Block;
import jp.co.ralmerix.jointapps.lib.blocks.RawBlock;

import org.xmlpull.v1.XmlPullParser;

/**
 * Jointアプリ用のXMLデータをパースするクラスです。<br>
 *
 */
public class Parser {

	/**
	 * Standard screen width taken from Screen; only Scale elements whose width attribute equals it
	 * are used.
	 */
	private int width = 0;

	/**
	 * Ratio of the device's real short side to the standard width, applied to each matched Scale
	 * value.
	 */
	private float scale = 1.0f;
	
	/**
	 * Filled by parseComponentTag from one element's tag name and its id, version and type
	 * attributes.
	 */
	public static class Component {
		
		public String element = null;
		
		public String id = null;
		
		public int version = -1;

		public String type = null;
	}
	
	public Parser(Context context) {
		Screen screen = new Screen(context);
		this.width = screen.Width;
		this.scale = screen.Scale;
	}
	
	/**
	 * Only App under the root is read, and each of its child elements becomes a page whatever its
	 * name. The list is sorted with Page.PageCompare once App closes. Components and every other
	 * child are skipped whole, and text events are ignored.
	 */
	public List<Page> parse(String source) {
		List<Page> pages = new LinkedList<Page>();
		try {
		    XmlPullParser parser = Xml.newPullParser();
		    parser.setInput(new StringReader(source));
		    int eventType = 0;
		    while (true) {
		    	eventType = parser.next();
		    	if (eventType == XmlPullParser.END_DOCUMENT) break;
		    	if (eventType == XmlPullParser.START_TAG) {
		    		while (true) {
		    			eventType = parser.next();
		    			if (eventType == XmlPullParser.END_TAG) {
		    				break;
		    			}
		    			if (eventType == XmlPullParser.START_TAG) {
		    				String elementName = parser.getName();
		    				if (elementName.equals("App")) {
		    					while (true) {
		    						eventType = parser.next();
		    						if (eventType == XmlPullParser.END_TAG) {
		    							break;
		    						}
		    						if (eventType == XmlPullParser.START_TAG) {
		    							pages.add(this.parsePageTag(parser));
		    						}
		    					}
		    					Collections.sort(pages, new Page.PageCompare());
		    				}
		    				else if (elementName.equals("Components")) {
		    					this.skipTag(parser);
		    				}
		    				else {
		    					this.skipTag(parser);
		    				}
		    			}
		            }
		    	}
		    }
		}
		catch (Exception e) {
			// A missing or non-numeric order attribute lands here, so the pages read before it are
			// returned and the sort is skipped.
			Log.w("JointApps", "parse xml:"+ e.getClass().getName() + ";" + e.getMessage());
		}
		return pages;
	}
	
	/**
	 * Component要素のみを抽出します。
	 * @param source
	 * @return
	 */
	public List<Component> parseComponents(String source) {
		// Mirrors parse with the roles swapped: App is skipped and each Components element under
		// the root appends its entries. Two Components elements therefore yield one concatenated
		// list.
		List<Component> components = new LinkedList<Component>();
		try {
		    XmlPullParser parser = Xml.newPullParser();
		    parser.setInput(new StringReader(source));
		    int eventType = 0;
		    while (true) {
		    	eventType = parser.next();
		    	if (eventType == XmlPullParser.END_DOCUMENT) break;
		    	if (eventType == XmlPullParser.START_TAG) {
		    		while (true) {
		    			eventType = parser.next();
		    			if (eventType == XmlPullParser.END_TAG) {
		    				break;
		    			}
		    			if (eventType == XmlPullParser.START_TAG) {
		    				String elementName = parser.getName();
		    				if (elementName.equals("App")) {
		    					this.skipTag(parser);
		    				}
		    				else if (elementName.equals("Components")) {
		    					components.addAll(this.parseComponentsTag(parser));
		    				}
		    				else {
		    					this.skipTag(parser);
		    				}
		    			}
		            }
		    	}
		    }
		}
		catch (Exception e) {
			Log.w("JointApps", "parse component:"+ e.getClass().getName() + ";" + e.getMessage());
		}
		return components;
	}
	
	private Page parsePageTag(XmlPullParser parser) throws Exception {
		Page page = new Page();
		// Integer.valueOf throws on a missing or non-numeric order, which aborts the whole parse.
		int order = Integer.valueOf(parser.getAttributeValue(null, "order"));
		page.setOrder(order);
		int eventType = 0;
		while (true) {
			eventType = parser.next();
			if (eventType == XmlPullParser.END_TAG) {
				break;
			}
			if (eventType == XmlPullParser.START_TAG) {
				page.addLine(this.parseLineTag(parser));
			}
		}
		return page;
	}
	
	private Line parseLineTag(XmlPullParser parser) throws Exception {
		Line line = new Line(null);
		int order = Integer.valueOf(parser.getAttributeValue(null, "order"));
		line.setOrder(order);
		int eventType = 0;
		while (true) {
			eventType = parser.next();
			if (eventType == XmlPullParser.END_TAG) {
				break;
			}
			if (eventType == XmlPullParser.START_TAG) {
				line.setBlock(this.parseBlockTag(parser));
			}
		}
		return line;
	}
	
	/**
	 * Each child element becomes one property on the block, stored under its name attribute.
	 */
	private RawBlock parseBlockTag(XmlPullParser parser) throws Exception {
		RawBlock block = new RawBlock();
		block.setId(parser.getAttributeValue(null, "id"));
		block.setBlockType(parser.getAttributeValue(null, "type"));
		int eventType = 0;
		while (true) {
			eventType = parser.next();
			if (eventType == XmlPullParser.END_TAG) {
				break;
			}
			if (eventType == XmlPullParser.START_TAG) {
				this.parsePropertyTag(parser, block);
			}
		}
		return block;
	}
	
	/**
	 * The value is the first text event, unless a Scale child matching the screen width sets it;
	 * that value always wins, and of several matching Scales the last one is kept. With no text
	 * and no match, the property is stored as null.
	 */
	private void parsePropertyTag(XmlPullParser parser, Block block) throws Exception {
		String name = parser.getAttributeValue(null, "name");
		String tagElementValue = null;
		String scaleValue = null;
		int eventType = 0;
		while (true) {
			eventType = parser.next();
			if (eventType == XmlPullParser.END_TAG) {
				break;
			}
			if (eventType == XmlPullParser.START_TAG) {
				scaleValue = this.parseScaleTag(parser);
				if (scaleValue != null) {
					tagElementValue = scaleValue;
				}
			}
			if (eventType == XmlPullParser.TEXT) {
				if (tagElementValue == null) {
					tagElementValue = parser.getText();
				}
			}
		}
		block.setProperty(name, tagElementValue);
	}
	
	/**
	 * Returns null for a non-Scale element or for a width other than the standard one. Example: on
	 * a 720-pixel-wide screen the width is 540 and the scale about 1.333, so Scale width 540 with
	 * text 30 gives 30 × 1.333 = 40.0, returned as "40".
	 */
	private String parseScaleTag(XmlPullParser parser) throws Exception {
		String result = null;
		if (parser.getName().equals("Scale")) {
			int width = Integer.valueOf(parser.getAttributeValue(null, "width"));
			int eventType = 0;
			StringBuilder scaleValue = new StringBuilder();
			while (true) {
				eventType = parser.next();
				if (eventType == XmlPullParser.END_TAG) {
					break;
				}
				if (eventType == XmlPullParser.TEXT) {
					scaleValue.append(parser.getText());
				}
			}
			if (width == this.width) {
				// The int cast truncates toward zero, so 40.9 becomes 40.
				result =  String.valueOf((int)((Float.parseFloat(scaleValue.toString()) * this.scale)));
			}
		}
		return result;
	}
	
	/**
	 * Reads two levels: each child of Components is a group whose own child elements are the
	 * components. The group's name and attributes are not kept.
	 */
	private List<Component> parseComponentsTag(XmlPullParser parser) throws Exception {
		List<Component> components = new LinkedList<Component>();
		int eventType = 0;
		while (true) {
			eventType = parser.next();
			if (eventType == XmlPullParser.END_TAG) {
				break;
			}
			
			if (eventType == XmlPullParser.START_TAG) {
				while (true) {
					eventType = parser.next();
					if (eventType == XmlPullParser.END_TAG) {
						break;
					}
					if (eventType == XmlPullParser.START_TAG) {
						components.add(this.parseComponentTag(parser));
					}
				}
			}
		}
		return components;
	}
	
	private Component parseComponentTag(XmlPullParser parser) throws Exception {
		Component component = new Component();
		component.element = parser.getName();
		component.id = parser.getAttributeValue(null, "id");
		String version = parser.getAttributeValue(null, "version");
		component.version = Integer.valueOf(version);
		component.type = parser.getAttributeValue(null, "type");
		// Leaves the parser on the component's end tag so the group loop moves to the next
		// sibling.
		this.skipTag(parser);
		return component;
	}

	/**
	 * A start tag and its end tag report the same depth. Stopping at an end tag of the starting
	 * depth therefore consumes the whole subtree, nested elements included. END_DOCUMENT is a
	 * second exit.
	 */
	private void skipTag(XmlPullParser parser) throws Exception {
	    int currentLevel = parser.getDepth();
	    int eventType;
	    do {
	        eventType = parser.next();
	    } while (eventType != XmlPullParser.END_DOCUMENT && !(eventType == XmlPullParser.END_TAG && parser.getDepth() == currentLevel));
	}
}
