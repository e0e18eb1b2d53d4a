/*
 * Holds text settings that are parsed from XML attributes, following the same pattern as
 * LayoutElement. A static table maps four attribute names to parsers that call the matching
 * setters: baseText is stored verbatim, minSize is a Float, and defaultWidth and defaultHeight are
 * integers. LayoutElement receives one of these through its fontParams attribute.
 */
package com.velvano.drag;

import com.velvano.attribute.parse.AttributeParser;
import com.velvano.attribute.parse.FloatAttributeParser;
import com.velvano.attribute.parse.IntegerAttributeParser;

import java.util.HashMap;
import java.util.Map;

public class TextStyle extends ConfigElement {

	
	
	public String getBaseText() {
		return baseText;
	}



	public void setDefaultHeight(int defaultHeight) {
		this.defaultHeight = defaultHeight;
	}



	public void setMinSize(Float minSize) {
		this.minSize = minSize;
	}



	public void setBaseText(String baseText) {
		this.baseText = baseText;
	}



	public Float getMinSize() {
		return minSize;
	}



	public void setDefaultWidth(int defaultWidth) {
		this.defaultWidth = defaultWidth;
	}



	public int getDefaultHeight() {
		return defaultHeight;
	}



	public int getDefaultWidth() {
		return defaultWidth;
	}

	private String baseText;
	private Float minSize;
	/**
	 * Both dimensions are primitive ints that default to 0, so their getters never return null.
	 */
	private int defaultWidth = 0;
	private int defaultHeight = 0;
	
	private static Map<String, AttributeParser> parsers = new HashMap<String, AttributeParser>();

	static {
		// Stores the attribute text exactly as given, with no conversion.
		parsers.put("baseText", new AttributeParser<TextStyle>() {

			@Override
			public void parseValue(TextStyle t, String key, String xml, Map<String, String> attributes) {
				t.setBaseText(xml);
			}
			
		});
		

		parsers.put("minSize", new FloatAttributeParser<TextStyle>() {

			@Override
			protected void applyFloat(TextStyle t, String key, Float value, Map<String, String> attributes) {
				t.setMinSize(value);
			}
			
		});
		// The Integer from the parser is unboxed into the int setter, so it must not be null.
		parsers.put("defaultWidth", new IntegerAttributeParser<TextStyle>() {
			@Override
			protected void applyInteger(TextStyle t, String key, Integer value, Map<String, String> attributes) {
				t.setDefaultWidth(value);
			}
		});
		parsers.put("defaultHeight", new IntegerAttributeParser<TextStyle>() {
			@Override
			protected void applyInteger(TextStyle t, String key, Integer value, Map<String, String> attributes) {
				t.setDefaultHeight(value);
			}
		});
		
	}
	public TextStyle() {
		super(parsers);
	}
}
