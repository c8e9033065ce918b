/*
 * Holds a list of map places plus an action telling the receiver what to do with them, and fills
 * the list from KML text. parse walks the XML with a pull parser: parseDocumentTag and the
 * recursive parseFolderTag descend into containers, parsePlacemarkTag builds one Place per
 * Placemark using getTextContent and parsePointTag, and skipTag passes over every other element.
 * Each helper is entered on a start tag and returns after its matching end tag, which keeps the
 * parser position right for the caller's loop.
 */
package jp.co.ralmerix.jointapps.lib.data;

import android.util.Log;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class PlaceData implements Data
{
	private List<Place> value = null;
	/**
	 * Defaults to MOVE; copy() carries over only the list, so a copy starts as MOVE.
	 */
	private PlaceDataAction action = PlaceDataAction.MOVE;
	
	public static enum PlaceDataAction
	{
        MOVE,
        PIN,
        UNPIN,
        EDIT;
	}
	
	public static class Place
	{
		public String name = null;
		public String description = null;
		public double latitude = 0;
		public double longitude = 0;
		public String url = null;
		public String image = null;
		
		public Place clone()
		{
			Place data = new Place();
			// Strings are immutable, so the copy shares them; a missing name or description stays null.
			data.name = this.name;
			data.description = this.description;
			data.latitude = this.latitude;
			data.longitude = this.longitude;
			data.url = this.url;
			data.image = this.image;
			return data;
		}
	}
	
	public PlaceData()
	{
		// Created here so addPlace and copy never meet a null list.
		value = new ArrayList<Place>();
	}

	public PlaceData(final Place d)
	{
		value = new ArrayList<Place>();
		addPlace(d);
	}
	
	public DataType getType()
	{
		return DataType.PLACE;
	}

	public void setAction(PlaceDataAction val)
	{
		action = val;
	}
	
	public PlaceDataAction getAction()
	{
		return action;
	}
	
	public void addPlace(Place d)
	{
		value.add(d);
	}

	public List<Place> getData()
	{
		// Returns the live list, so a caller's changes show up in this object.
		return value;
	}

	public Data copy()
	{
		PlaceData newData = new PlaceData();
		// Each Place is cloned, so editing the copy's places leaves these untouched.
		newData.value = new ArrayList<Place>(this.value.size());
		for (Place d : this.value)
		{
			newData.value.add(d.clone());
		}
		return newData;
	}

	public void onDestroy()
	{
	}

	
	
	public static PlaceData parseXml(String xmlData)
	{
		PlaceData kmls = new PlaceData();
		// parse logs its own errors, so this returns whatever places were read before a failure,
		// possibly none.
		kmls.parse(xmlData);
		return kmls;
	}
	
	
	public void parse(String xmlData)
	{
		try
		{
	        XmlPullParser xpp = Xml.newPullParser();
	        xpp.setInput(new StringReader(xmlData));
	        int evType;
	        while ((evType = xpp.next()) != XmlPullParser.END_DOCUMENT)
		    {
		    	// The first start tag is the root element; the inner loop reads its direct
		    	// children until the root's end tag.
		    	if (evType == XmlPullParser.START_TAG)
		    	{
		            while ((evType = xpp.next()) != XmlPullParser.END_TAG)
			    	{
		            	if (evType == XmlPullParser.START_TAG)
		            	{
		            		String tag = xpp.getName();
		            		if (tag.equals("Document"))
		            		{
		            			parseDocumentTag(xpp, this);
		            		}
		            		else if (tag.equals("Placemark"))
		            		{
		            			parsePlacemarkTag(xpp, this);
		            		}
		            		else
		            		{
		            			skipTag(xpp);
		            		}
		            	}
			    	}
		    	}
		    }
		}
		catch (Exception e)
		{
			// Malformed XML or a bad number ends parsing here; places already added stay in the
			// list.
			Log.w("JointApps", "parse kml:" + e.getClass().getName() + ";" + e.getMessage());
		}
	}

	private void parseDocumentTag(final XmlPullParser xpp, PlaceData kmls) throws Exception
	{
		int evType;
    	// Nested start tags are fully consumed by the called helpers, so the first END_TAG seen
    	// here is Document's own.
    	while ((evType = xpp.next()) != XmlPullParser.END_TAG)
    	{
    		if (evType == XmlPullParser.START_TAG)
        	{
        		String tag = xpp.getName();
        		if (tag.equals("Folder"))
        		{
        			parseFolderTag(xpp, kmls);
        		}
        		else if (tag.equals("Placemark"))
        		{
        			parsePlacemarkTag(xpp, kmls);
        		}
        		else
        		{
        			skipTag(xpp);
        		}
        	}
    	}	
	}

	private void parseFolderTag(final XmlPullParser xpp, PlaceData kmls) throws Exception
	{
		int evType;
    	while ((evType = xpp.next()) != XmlPullParser.END_TAG)
    	{
    		if (evType == XmlPullParser.START_TAG)
        	{
        		String tag = xpp.getName();
        		if (tag.equals("Folder"))
        		{
        			// Folders may nest to any depth, one recursion per level.
        			parseFolderTag(xpp, kmls);
        		}
        		else if (tag.equals("Placemark"))
        		{
        			parsePlacemarkTag(xpp, kmls);
        		}
        		else
        		{
        			skipTag(xpp);
        		}
        	}
    	}	
	}
	private void parsePlacemarkTag(final XmlPullParser xpp, PlaceData kmls) throws Exception
	{
		// Fields absent from the Placemark keep their defaults: null strings and 0 coordinates.
		Place data = new Place();
		int evType;
    	while ((evType = xpp.next()) != XmlPullParser.END_TAG)
    	{
    		if (evType == XmlPullParser.START_TAG)
        	{
        		String tag = xpp.getName();
        		if (tag.equals("name"))
        		{
        			data.name = getTextContent(xpp);
        		}
        		else if (tag.equals("description"))
        		{
        			data.description = getTextContent(xpp);
        			if (data.description != null)
        			{
        				// Turns HTML breaks into newlines, e.g. "a<br>b" becomes "a\nb".
        				data.description = data.description.replace("<br>", "\n");
        			}
        		}
        		else if (tag.equals("imageUri"))
        		{
        			data.image = getTextContent(xpp);
        		}
        		else if (tag.equals("url"))
        		{
        			data.url = getTextContent(xpp);
        		}
        		else if (tag.equals("Point"))
        		{
        			parsePointTag(xpp, data);
        		}
        		else
        		{
        			skipTag(xpp);
        		}
        	}
    	}
    	// Added even when it had no name or Point.
    	kmls.addPlace(data);
	}

	private void parsePointTag(final XmlPullParser xpp, Place data) throws Exception
	{
		int evType;
    	while ((evType = xpp.next()) != XmlPullParser.END_TAG)
    	{
    		if (evType == XmlPullParser.START_TAG)
        	{
        		String tag = xpp.getName();
        		if (tag.equals("coordinates"))
        		{
        			// KML order is "longitude,latitude[,altitude]"
        			String coordinates = getTextContent(xpp);
        			if (coordinates != null)
        			{
        				String[] postions = coordinates.split(",");
        				// E.g. "139.76,35.68,0" gives longitude 139.76 and latitude 35.68; a value
        				// with fewer than two parts is ignored, and an unparsable number throws up
        				// to parse.
        				if (postions.length >= 2)
        				{
                			data.latitude = Double.valueOf(postions[1]);
                			data.longitude = Double.valueOf(postions[0]);
        				}
        			}
        		}
        		else
        		{
        			skipTag(xpp);
        		}
        	}
    	}
	}

	private String getTextContent(final XmlPullParser xpp) throws Exception
	{
		int evType;
		String value = null;
    	while ((evType = xpp.next()) != XmlPullParser.END_TAG)
    	{
    		// Keeps the last text event, so an empty element returns null.
    		if (evType == XmlPullParser.TEXT)
        	{
    			value = xpp.getText();
        	}
    	}
    	return value;
	}

    private void skipTag(final XmlPullParser xpp) throws Exception {
    	// A start tag and its matching end tag report the same depth, so stopping at an END_TAG of
    	// this depth consumes the whole subtree, nested children included.
    	int level = xpp.getDepth();
    	int evType;
    	while ((evType = xpp.next()) != XmlPullParser.END_DOCUMENT) {
    		if (evType == XmlPullParser.END_TAG && xpp.getDepth() == level) {
    			break;
    		}
    	}
    } 
}
