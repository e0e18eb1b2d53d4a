/*
 * Holds the layout and appearance settings for one screen element, read from the attributes of an
 * XML string. The parse method creates an empty element and passes the XML to parseXml, which it
 * inherits from ConfigElement. The constructor gives ConfigElement a static table that maps each
 * attribute name to a parser object. Each parser converts the attribute's text to a typed value
 * and calls exactly one setter here. Boxed fields stay null until their attribute is parsed, so a
 * missing attribute can be told apart from a zero. The view and parent are never attributes: they
 * are attached afterwards through setView and setParent.
 */
package com.velvano.drag;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.velvano.attribute.parse.AttributeParser;
import com.velvano.attribute.parse.BooleanAttributeParser;
import com.velvano.attribute.parse.FloatAttributeParser;
import com.velvano.attribute.parse.HexIntegerAttributeParser;
import com.velvano.attribute.parse.IntegerAttributeParser;
import com.velvano.attribute.parse.ObjectAttributeParser;

import java.util.HashMap;
import java.util.Map;

public class LayoutElement extends ConfigElement {

	/**
	 * Parses the given XML with an empty array of extra arguments and casts the result. The cast
	 * throws ClassCastException if parseXml returns an object that is not a LayoutElement, and any
	 * exception from parsing propagates to the caller.
	 */
	public static LayoutElement parse(Activity activity, String xml) throws Exception {
		LayoutElement element = new LayoutElement();

		return (LayoutElement) element.parseXml(activity, xml, new String[0]);
	}
	
	

	/**
	 * No entry in the parser table writes this field; it is attached with setView, and getView
	 * returns null until then.
	 */
	View view;
	private ViewGroup parent = null;
	String elementId;
	/**
	 * Each of these boxed fields stays null unless its attribute (xPer, yPer, widthPer, heightPer,
	 * width, height, x or y) is parsed or its setter is called. Callers must check for null before
	 * unboxing.
	 */
	Float xPercent, yPercent;
	Float widthPercent, heightPercent;
	Integer width, height;
	Integer xPosition, yPosition;
	/**
	 * margins is a shared amount that each get*MarginTotal method adds to its own side. All five
	 * fields start at 0, so those sums can unbox without a null check.
	 */
	Integer margins = 0;
	Integer leftMargin = 0;
	Integer rightMargin = 0;
	Integer bottomMargin = 0;
	Integer topMargin = 0;
	/**
	 * Set only from the widthPerOfHeight attribute and stored unchanged; nothing in this class
	 * computes with it.
	 */
	private Float widthPerOfHeight;

	/**
	 * Elements start enabled; only an enabled attribute or a call to setEnabled changes that.
	 */
	Boolean enabled = true;

	private Drawable backgroundDrawable;
	private Integer backgroundColor;
	private Integer foregroundColor;
	private String elementType;
	private String labelText;
	private Float fontSize;
	private Alignment alignment;

	/**
	 * Unlike the other percentages, this field defaults to 0f instead of null, so
	 * getHeightRemainingPercent returns 0 when the attribute is absent.
	 */
	Float heightRemainingPercent = 0f;


	public Drawable getBackgroundDrawable() {
		return backgroundDrawable;
	}

	public Float getHeightPercent() {
		return heightPercent;
	}

	public Float getFontSize() {
		return fontSize;
	}


	/**
	 * The parameter is a primitive float, so the Float handed over by a parser is auto-unboxed on
	 * the call.
	 */
	public void setHeightPercent(float heightPercent) {
		this.heightPercent = heightPercent;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setBackgroundDrawable(Drawable backgroundDrawable) {
		this.backgroundDrawable = backgroundDrawable;
	}

	public void setView(View view) {
		this.view = view;
	}

	public void setParent(ViewGroup parent) {
		this.parent = parent;
	}

	public void setFontParams(TextStyle fontParams) {
		this.fontParams = fontParams;
	}


	/**
	 * Nested text settings, filled from the fontParams attribute as a TextStyle object.
	 */
	private TextStyle fontParams;
	private Float widthInches;
	private Float heightInches;
	private Float xInches;
	private Float yInches;
	private Float yInchesFromBottom;
	private Float heightToInchesFromBottom;
	/**
	 * Both fields keep the raw attribute text; this class never interprets it.
	 */
	private String widthMulti;
	private String heightMulti;
	/**
	 * Integer adjustments taken from the heightAdj and widthAdj attributes, stored apart from
	 * width and height.
	 */
	private Integer heightAdj;
	private Integer widthAdj;

	/**
	 * There is one map for the whole class, and every instance shares it through the constructor.
	 * The static block below fills it once, keyed by attribute name. A second put with the same
	 * key would replace the earlier parser.
	 */
	private static Map<String, AttributeParser> parsers = new HashMap<>();

	static {
		// Every entry subclasses a typed parser base and only forwards the converted value to one
		// setter. Setters that take a primitive float or int unbox that value, so it must not be
		// null.
		parsers.put("xPer", new FloatAttributeParser<LayoutElement>() {
			@Override
			protected void applyFloat(LayoutElement element, String key, Float value, Map<String, String> attributes) {
				element.setXPercent(value);
			}
		});


		parsers.put("yPer", new FloatAttributeParser<LayoutElement>() {

			@Override
			protected void applyFloat(LayoutElement element, String key, Float value, Map<String, String> attributes) {
				element.setYPercent(value);
			}
		});


		// parseValue throws an exception every time for this key, so yAlign cannot be used as an
		// attribute.
		parsers.put("yAlign", new AttributeParser<LayoutElement>() {

			@Override
			public void parseValue(LayoutElement element, String key, String value, Map<String, String> attributes) throws Exception {
				throw new Exception ("Can't do this.  The old version literally chained together "
						+ "all the getY() etc from all the other comps because the views don't have "
						+ "the proper values until they are layed out");
			}
		});

		// Passes the whole attribute value to the Alignment constructor and stores the result. A
		// later xAlign attribute replaces the earlier alignment.
		parsers.put("xAlign", new AttributeParser<LayoutElement>() {

			@Override
			public void parseValue(LayoutElement element, String key, String value, Map<String, String> attributes) {

				String pair[] = value.split(":");


				Alignment alignment = new Alignment(value);
				element.setAlignment(alignment);
			}

		});


		// The inch-based position and size values are stored exactly as parsed; this class does no
		// unit conversion.
		parsers.put("yInches", new FloatAttributeParser<LayoutElement>() {
			@Override
			protected void applyFloat(LayoutElement element, String key, Float value, Map<String, String> attributes) {
				element.setYInches(value);
			}

		});


		parsers.put("xInches", new FloatAttributeParser<LayoutElement>() {
			@Override
			protected void applyFloat(LayoutElement element, String key, Float value, Map<String, String> attributes) {
				element.setXInches(value);
			}

		});


		parsers.put("yInchesFromBottom", new FloatAttributeParser<LayoutElement>() {
			@Override
			protected void applyFloat(LayoutElement element, String key, Float value, Map<String, String> attributes) {
				element.setYInchesFromBottom(value);
			}

		});

		// Stored like the other inch values, with no check against yInchesFromBottom or
		// heightInches.
		parsers.put("heightToInchesFromBottom", new FloatAttributeParser<LayoutElement>() {
			@Override
			protected void applyFloat(LayoutElement element, String key, Float value, Map<String, String> attributes) {
				element.setHeightToInchesFromBottom(value);
			}

		});



		parsers.put("widthInches", new FloatAttributeParser<LayoutElement>() {
			@Override
			protected void applyFloat(LayoutElement element, String key, Float value, Map<String, String> attributes) {
				element.setWidthInches(value);
			}

		});

		
		
		parsers.put("heightInches", new FloatAttributeParser<LayoutElement>() {
			@Override
			protected void applyFloat(LayoutElement element, String key, Float value, Map<String, String> attributes) {
				element.setHeightInches(value);
			}

		});

		// The adjustment setters have an Int suffix, which differs from the attribute keys they
		// serve.
		parsers.put("heightAdj", new IntegerAttributeParser<LayoutElement>() {

			@Override
			protected void applyInteger(LayoutElement element, String key, Integer value, Map<String, String> attributes) {
				element.setHeightAdjInt(value);
			}
		});

		parsers.put("widthAdj", new IntegerAttributeParser<LayoutElement>() {

			@Override
			protected void applyInteger(LayoutElement element, String key, Integer value, Map<String, String> attributes) {
				element.setWidthAdjInt(value);
			}
		});
		
		

		parsers.put("widthPer", new FloatAttributeParser<LayoutElement>() {
			@Override
			protected void applyFloat(LayoutElement element, String key, Float value, Map<String, String> attributes) {
				element.setWidthPercent(value);
			}

		});

		parsers.put("heightPer", new FloatAttributeParser<LayoutElement>() {
			@Override
			protected void applyFloat(LayoutElement element, String key, Float value, Map<String, String> attributes) {
				element.setHeightPercent(value);
			}

		});

		parsers.put("widthPerOfHeight", new FloatAttributeParser<LayoutElement>() {
			@Override
			protected void applyFloat(LayoutElement element, String key, Float value, Map<String, String> attributes) {
				element.setWidthPerOfHeight(value);
			}

		});

		// Replaces the 0f default only when the attribute is present.
		parsers.put("heightRemainingPer", new FloatAttributeParser<LayoutElement>() {
			@Override
			protected void applyFloat(LayoutElement element, String key, Float value, Map<String, String> attributes) {
				element.setHeightRemainingPercent(value);
			}

		});

		// The explicit intValue() call unboxes the value, so a null value throws
		// NullPointerException before setXPosition runs.
		parsers.put("x", new IntegerAttributeParser<LayoutElement>() {

			@Override
			protected void applyInteger(LayoutElement element, String key, Integer value, Map<String, String> attributes) {
				element.setXPosition(value.intValue());
			}

		});

		parsers.put("y", new IntegerAttributeParser<LayoutElement>() {

			@Override
			protected void applyInteger(LayoutElement element, String key, Integer value, Map<String, String> attributes) {

				element.setYPosition(value.intValue());
			}

		});
		
		// Sets the amount added to every side. For example, margins=5 with leftMargin=3 gives
		// getLeftMarginTotal() a result of 8, while each other side gets 5 plus its own value.
		parsers.put("margins", new IntegerAttributeParser<LayoutElement>() {

			@Override
			protected void applyInteger(LayoutElement element, String key, Integer value, Map<String, String> attributes) {

				element.setMargins(value);
			}

		});

		parsers.put("leftMargin", new IntegerAttributeParser<LayoutElement>() {

			@Override
			protected void applyInteger(LayoutElement element,  String key, Integer value, Map<String, String> attributes) {

				element.setLeftMargin(value);
			}

		});

		parsers.put("rightMargin", new IntegerAttributeParser<LayoutElement>() {

			@Override
			protected void applyInteger(LayoutElement element, String key, Integer value, Map<String, String> attributes) {

				element.setRightMargin(value);
			}

		});

		parsers.put("topMargin", new IntegerAttributeParser<LayoutElement>() {

			@Override
			protected void applyInteger(LayoutElement element, String key, Integer value, Map<String, String> attributes) {

				element.setTopMargin(value);
			}

		});

		parsers.put("bottomMargin", new IntegerAttributeParser<LayoutElement>() {

			@Override
			protected void applyInteger(LayoutElement element, String key, Integer value, Map<String, String> attributes) {

				element.setBottomMargin(value);
			}

		});

		// Plain AttributeParser subclasses receive the attribute text directly, and these two
		// store it verbatim.
		parsers.put("widthMulti", new AttributeParser<LayoutElement>() {

			@Override
			public void parseValue(LayoutElement element, String key, String value, Map<String, String> attributes) {

				element.setWidthMulti(value);
			}

		});

		parsers.put("heightMulti", new AttributeParser<LayoutElement>() {

			@Override
			public void parseValue(LayoutElement element, String key, String value, Map<String, String> attributes) {

				element.setHeightMulti(value);
			}

		});

		parsers.put("width", new IntegerAttributeParser<LayoutElement>() {
			@Override
			protected void applyInteger(LayoutElement element, String key, Integer value, Map<String, String> attributes) {
				element.setWidth(value.intValue());
			}

		});

		parsers.put("height", new IntegerAttributeParser<LayoutElement>() {

			@Override
			protected void applyInteger(LayoutElement element, String key, Integer value, Map<String, String> attributes) {
				element.setHeight(value.intValue());
			}

		});

		// type, text and id are also stored as raw strings, with no validation and no default.
		parsers.put("type", new AttributeParser<LayoutElement>() {

			@Override
			public void parseValue(LayoutElement element, String key, String value, Map<String, String> attributes) {
				element.setElementType(value);
			}

		});

		parsers.put("text", new AttributeParser<LayoutElement>() {

			@Override
			public void parseValue(LayoutElement element, String key, String value, Map<String, String> attributes) {

				element.setLabelText(value);
			}

		});

		parsers.put("id", new AttributeParser<LayoutElement>() {

			@Override
			public void parseValue(LayoutElement element, String key, String value, Map<String, String> attributes) {
				element.setElementId(value);
			}

		});

		// HexIntegerAttributeParser supplies the Integer. The color is only stored here and is not
		// applied to any view.
		parsers.put("backgroundColor", new HexIntegerAttributeParser<LayoutElement>() {
			@Override
			protected void applyInteger(LayoutElement element, String key, Integer value, Map<String, String> attributes) {
				element.setBackgroundColor(value);
			}
		});

		parsers.put("foregroundColor", new HexIntegerAttributeParser<LayoutElement>() {
			@Override
			protected void applyInteger(LayoutElement element, String key, Integer value, Map<String, String> attributes) {
				element.setForegroundColor(value);
			}
		});

		

		// BooleanAttributeParser supplies the value, which replaces the default of true.
		parsers.put("enabled", new BooleanAttributeParser<LayoutElement>() {
			@Override
			protected void applyBoolean(LayoutElement element, String key, Boolean value, Map<String, String> attributes) {
				element.setEnabled(value);
			}
		});

		parsers.put("fontSize", new FloatAttributeParser<LayoutElement>() {
			@Override
			protected void applyFloat(LayoutElement element, String key, Float value, Map<String, String> attributes) {
				element.setFontSize(value);
			}
		});

		

		// The parser is given TextStyle.class, so the value that reaches applyObject is typed as
		// TextStyle and is stored as the element's font parameters.
		parsers.put("fontParams", new ObjectAttributeParser<LayoutElement, TextStyle>(TextStyle.class) {
			@Override
			protected void applyObject(LayoutElement element, String key, TextStyle value, Map<String, String> attributes) {
				element.setFontParams(value);
			}
		});

		
	}

	/**
	 * Java runs the static block before any instance is constructed, so the parser table is
	 * already complete when it is handed to ConfigElement.
	 */
	public LayoutElement() {
		super(parsers);
	}


	public Float getXInches() {
		return xInches;
	}

	public Float getYInchesFromBottom() {
		return yInchesFromBottom;
	}

	public Float getHeightToInchesFromBottom() {
		return heightToInchesFromBottom;
	}

	public Integer getWidthAdj() {
		return widthAdj;
	}

	public Integer getHeightAdj() {
		return heightAdj;
	}

	public String getWidthMulti() {
		return widthMulti;
	}

	public String getHeightMulti() {
		return heightMulti;
	}

	public TextStyle getFontParams() {
		return fontParams;
	}


	public void setAlignment(Alignment alignment) {
		this.alignment = alignment;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public void setHeightRemainingPercent(Float heightRemainingPercent) {
		this.heightRemainingPercent = heightRemainingPercent;
	}

	public void setBackgroundColor(Integer backgroundColor) {
		this.backgroundColor = backgroundColor;
	}


	public void setElementId(String elementId) {
		this.elementId = elementId;
	}

	public String getElementId() {
		return elementId;
	}

	public void setWidthPercent(float widthPercent) {
		this.widthPercent = widthPercent;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setWidthPerOfHeight(Float widthPerOfHeight) {
		this.widthPerOfHeight = widthPerOfHeight;
	}

	public void setForegroundColor(Integer foregroundColor) {
		this.foregroundColor = foregroundColor;
	}

	public void setElementType(String elementType) {
		this.elementType = elementType;
	}

	public Integer getHeight() {
		return height;
	}

	public void setXPercent(float xPercent) {
		this.xPercent = xPercent;
	}

	public void setXPosition(int xPosition) {
		this.xPosition = xPosition;
	}

	public void setHeightInches(Float heightInches) {
		this.heightInches = heightInches;
	}

	public void setLeftMargin(Integer leftMargin) {
		this.leftMargin = leftMargin;
	}

	public void setLabelText(String labelText) {
		this.labelText = labelText;
	}

	public Integer getWidth() {
		return width;
	}

	public void setYPercent(float yPercent) {
		this.yPercent = yPercent;
	}

	public void setYPosition(int yPosition) {
		this.yPosition = yPosition;
	}

	public void setWidthInches(Float widthInches) {
		this.widthInches = widthInches;
	}

	public void setRightMargin(Integer rightMargin) {
		this.rightMargin = rightMargin;
	}

	public void setWidthMulti(String widthMulti) {
		this.widthMulti = widthMulti;
	}

	public Integer getXPosition() {
		return xPosition;
	}

	public void setYInches(Float yInches) {
		this.yInches = yInches;
	}

	public void setTopMargin(Integer topMargin) {
		this.topMargin = topMargin;
	}

	public void setHeightMulti(String heightMulti) {
		this.heightMulti = heightMulti;
	}

	public Integer getYPosition() {
		return yPosition;
	}

	public void setXInches(Float xInches) {
		this.xInches = xInches;
	}

	public void setBottomMargin(Integer bottomMargin) {
		this.bottomMargin = bottomMargin;
	}

	public String getElementType() {
		return elementType;
	}

	public void setYInchesFromBottom(Float yInchesFromBottom) {
		this.yInchesFromBottom = yInchesFromBottom;
	}

	public void setMargins(Integer margins) {
		this.margins = margins;
	}

	public void setHeightToInchesFromBottom(Float heightToInchesFromBottom) {
		this.heightToInchesFromBottom = heightToInchesFromBottom;
	}

	public void setWidthAdjInt(Integer widthAdj) {
		this.widthAdj = widthAdj;
	}

	public Float getWidthPercent() {
		return widthPercent;
	}

	public void setFontSize(Float fontSize) {
		this.fontSize = fontSize;
	}

	public void setHeightAdjInt(Integer heightAdj) {
		this.heightAdj = heightAdj;
	}

	public Float getXPercent() {
		return xPercent;
	}

	public Float getYPercent() {
		return yPercent;
	}

	public View getView() {
		return view;
	}

	public ViewGroup getParent() {
		return parent;
	}

	public String getLabelText() {
		return labelText;
	}

	public Integer getBackgroundColor() {
		return backgroundColor;
	}

	public Integer getForegroundColor() {
		return foregroundColor;
	}

	public Float getHeightRemainingPercent() {
		return heightRemainingPercent;
	}

	/**
	 * Each total unboxes the side margin and the shared margins and adds them. For example,
	 * margins=2 and rightMargin=10 give 12. If a setter has stored null in either field, the sum
	 * throws NullPointerException.
	 */
	public Integer getRightMarginTotal() {
		return rightMargin + margins;
	}

	public Integer getTopMarginTotal() {
		return topMargin + margins;
	}

	public Integer getLeftMarginTotal() {
		return leftMargin + margins;
	}

	public Integer getBottomMarginTotal() {
		return bottomMargin + margins;
	}

	public Float getWidthPerOfHeight() {
		return widthPerOfHeight;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public Float getHeightInches() {
		return heightInches;
	}

	public Float getWidthInches() {
		return widthInches;
	}

	public Float getYInches() {
		return yInches;
	}
}
