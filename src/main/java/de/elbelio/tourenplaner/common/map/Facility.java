/*
 * Landmark subtype for a lodging entry with URL, city and description; it is always reported as
 * connected and sets forceTextDraw. It can be linked to a Landmark, which also records it. When
 * that landmark holds more than one facility, the name and the tooltip summarise all of them under
 * the landmark's name as a hotel count. The tooltip is HTML built from per-facility tables plus
 * two localized hint lines.
 */
package de.elbelio.tourenplaner.common.map;

import de.elbelio.tourenplaner.client.TPStrings;

public class Facility extends Landmark
{
	public static final long serialVersionUID= 1L;
	
	private String url = "";
	private String city = "";
	private String description = "";
	private Landmark nextlandmark=null;
	
	public Facility(double x, double y, double z) {
		super(x, y, z);
		this.setSize(2);
		this.forceTextDraw=true;
	}

	@Override
	public boolean isConnected() {
		return true;
	}


	public void setUrl(String url) {
		this.url = url;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	@Override
	public String getNameOrID() {
		// With several facilities on the linked landmark, this returns e.g. "Name: 3 Hotels"
		// instead of this entry's own name and city.
		if (nextlandmark!=null && nextlandmark.getFacilityCount()>1)  {
			return nextlandmark.getName()+": "+nextlandmark.getFacilityCount()+" Hotels";
		}
		return getNameAndCity();
	}

	public String getNameAndCity() {
		return name+" ("+city+")";
	}

	@Override
	public String getName() {
		return name;
	}
	
	/**
	 * Links both ways by storing mark and registering this facility with it; mark must be
	 * non-null.
	 */
	public void referenceLandmark(Landmark mark) {
		this.nextlandmark = mark;
		mark.referenceFacility(this);
		return;
	}

	public Landmark getNextLandmark() {
		return nextlandmark;
	}

	@Override
	public String getHTMLToolTipText() {
		StringBuffer sb = new StringBuffer();
		sb.append("<html>");
		if (nextlandmark!=null && nextlandmark.getFacilityCount()>1) 
		{
			long facilitycount = nextlandmark.getFacilityCount();
			int count=0;
			nextlandmark.randomizeFacilities();
			sb.append("<b>&nbsp;");
			sb.append(nextlandmark.getName());
			sb.append(": ");
			sb.append(nextlandmark.getFacilityCount());
			sb.append(" Hotels");
			sb.append("</b>");
			sb.append("<hr>");
			sb.append("<table>");
			// Lists two facilities per table row, advancing count once or twice per pass. Three
			// facilities give row one with 0 and 1, then row two with 2 and a &nbsp; cell. A
			// do-while is enough because facilitycount > 1 here.
			do
			{
				sb.append("<tr><td valign=\"top\">");
				sb.append(nextlandmark.getFacility(count++).getDescriptionTable(true));
				sb.append("</td><td valign=\"top\">");
				if (count<facilitycount) 
				{
					sb.append(nextlandmark.getFacility(count++).getDescriptionTable(true));
				}
				else
				{
					sb.append("&nbsp;");
				}
				sb.append("</tr>");
			}
			while (count<facilitycount);
			sb.append("</table>");
		}
		else 
		{
			sb.append(getDescriptionTable(false));
		}
		sb.append("<hr>");
		sb.append(TPStrings.get("MSG_MORE_INFORMATION"));
		sb.append("<br>(");
		sb.append(TPStrings.get("MSG_HOWTO_SHOW_HOTEL"));
		sb.append(")");
		sb.append("</html>");
		return sb.toString();
	}
	
	/**
	 * When bNameOnly is true the city is left out, as in the grouped listing. Homepage and
	 * description rows appear only when non-empty, and their text is inserted into the HTML as-is.
	 */
	private String getDescriptionTable(boolean bNameOnly) 
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<table>");
		sb.append("<tr><td colspan=\"2\" valign=\"top\"><b>");
		if (bNameOnly) 
		{
			sb.append(getName());
		}
		else
		{
			sb.append(getNameAndCity());
		}
		sb.append("</b></td>");
		if (url!=null && url.length()>0) 
		{
			sb.append("<tr><td>Homepage:</td><td>");
			sb.append(url);
			sb.append("</td></tr>");
		}
		if (description!=null && description.length()>0) 
		{
			sb.append("<tr><td colspan=\"2\" valign=\"top\">");
			sb.append(description);
			sb.append("</td></tr>");
		}
		sb.append("</table>");
		return sb.toString();
	}
}
