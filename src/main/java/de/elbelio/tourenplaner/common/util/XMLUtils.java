/*
 * Extracts element contents from XML text with indexOf-based string scanning rather than a parser,
 * matching only the literal forms <name>, <name/> and </name> with no attributes.
 * getElementsAsHashmap walks a string tag by tag using getFirstTag, getElementsAsList gathers
 * every occurrence of one tag, and getContent returns the first one. getInhalt works instead on a
 * JDOM Element.
 */
package de.elbelio.tourenplaner.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom2.Content;
import org.jdom2.Element;
import org.jdom2.Text;

public class XMLUtils
{
	/**
	 * Example "<a>1</a><b/>": getFirstTag gives "a", content "1", and scanning resumes at 8; it
	 * then gives "b", matched as <b/> with content "", and resumes at 12; a null tag ends the
	 * loop, giving {a=1, b=}. Keys are lowercased, and the first occurrence of a tag wins.
	 */
	public static Map<String,String> getElementsAsHashmap( final  String XMLString)
	{
		final Map<String,String> hsResult = new HashMap<String,String>();

		int idxstart;
		int idxstart2;
		int idxend;
		String content;
		String starttag;
		String starttag2;
		String endtag;

		String nextTag;

		int idxcurrent = 0;
		int idxStartEndtag;

		try
		{
			do
			{
				nextTag = getFirstTag(XMLString, idxcurrent);
				if (nextTag != null && nextTag.length() > 0)
				{
					starttag = "<" + nextTag + ">";
					starttag2 = "<" + nextTag + "/>";
					endtag = "</" + nextTag + ">";
					idxstart = XMLString.indexOf(starttag, idxcurrent);
					idxstart2 = XMLString.indexOf(starttag2, idxcurrent);
					if (idxstart == -1)
					{
						idxstart = idxstart2;
						if (idxstart == -1)
							content = "";
					}
					else
					{
						if ((idxstart2 != -1 ))
							if (idxstart2 < idxstart)
								content = "";
					}

					if (idxstart2 != -1)
					{
						// Picks whichever form comes first; when only <x/> exists idxstart already
						// equals idxstart2.
						idxstart = Math.min(idxstart, idxstart2);
					}

					idxend = XMLString.indexOf(">", idxstart);

					idxStartEndtag = XMLString.indexOf(endtag, idxend);
					if (idxstart2 != -1 && idxstart == idxstart2)
					{ // leeres Element <x/>
						content = "";
						idxcurrent = idxend + 1;
					}
					else if (idxStartEndtag == -1)
					{
						System.out.println("Missing Endtag " + endtag + " in " + XMLString);
						// Stops scanning; entries collected so far are still returned.
						break;
					}
					else
					{
						// Jumps past the end tag, so nested child elements stay inside the
						// parent's string value and get no keys of their own.
						idxcurrent = idxStartEndtag + endtag.length();
						content = XMLString.substring(idxend + 1, idxStartEndtag);
					}

					// Toggle Tagnames to lowercase
					nextTag = nextTag.toLowerCase();
					if (hsResult.get(nextTag) != null)
						System.out.println("Tag " + nextTag + " mehrfach in XMLString vorhanden!");
					else
						hsResult.put(nextTag, content);
				}
			}
			while ((nextTag != null) && (nextTag.length() > 0));

		}
		catch (final Exception e)
		{
			// Any exception, including index errors on malformed text, ends the scan and leaves a
			// partial map.
			e.printStackTrace();
		}

		return hsResult;
	}

	/**
	 * Returns contents in document order, for example "<p>x</p><p/>" gives ["x", ""]; null or
	 * empty input gives an empty list.
	 */
	public static List<String> getElementsAsList( final String XMLString,
			final String tagname)
	{
		final List<String> listResult = new ArrayList<String>();

		int idxstart;
		int idxstart2;
		int idxend;
		String content;
		String starttag;
		String starttag2;
		String endtag;

		boolean bFound;

		int idxcurrent = 0;
		int idxStartEndtag;

		if (XMLString == null || XMLString.length() == 0)
			return listResult;

		try
		{
			starttag = "<" + tagname + ">";
			starttag2 = "<" + tagname + "/>";
			endtag = "</" + tagname + ">";
			do
			{
				idxstart = XMLString.indexOf(starttag, idxcurrent);
				idxstart2 = XMLString.indexOf(starttag2, idxcurrent);
				if (idxstart == -1)
				{
					idxstart = idxstart2;
					if (idxstart == -1)
						content = "";
				}
				else
				{
					if ((idxstart2 != -1 ))
						if (idxstart2 < idxstart)
							content = "";
				}

				if (idxstart2 != -1)
				{
					idxstart = Math.min(idxstart, idxstart2);
				}

				// No further <tag> or <tag/> after idxcurrent clears bFound and ends the loop.
				if (idxstart != -1)
				{
					idxend = XMLString.indexOf(">", idxstart);
					idxStartEndtag = XMLString.indexOf(endtag, idxend);
					if (idxstart2 != -1 && idxstart == idxstart2)
					{ // leeres Element <x/>
						content = "";
						idxcurrent = idxend + 1;
					}
					else if (idxStartEndtag == -1)
					{
						System.out.println("Missing Endtag " + endtag + " in " + XMLString);
						break;
					}
					else
					{
						idxcurrent = idxStartEndtag + endtag.length();
						content = XMLString.substring(idxend + 1, idxStartEndtag);
					}
					listResult.add(content);
					bFound = true;
				}
				else
					bFound = false;
			}
			while (bFound);

		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}

		return listResult;
	}


	/**
	 * Returns the name of the next tag at or after beginindex, skipping a single leading <?...?>
	 * declaration. A self-closing tag returns its name without the slash; the result is null when
	 * no '<' follows.
	 */
	public static String getFirstTag( final String XMLString, final int beginindex)
			throws Exception
	{
		int idxstart;
		int idxend;
		String rc;
		String endTag;

		idxstart = XMLString.indexOf('<', beginindex);
		if (idxstart == -1)
			return null;

		if (XMLString.charAt(idxstart+1) == '?')   // ueberspringe die ?xml-Ueberschrift
			idxstart = XMLString.indexOf('<', idxstart+1);
		
		idxend = XMLString.indexOf('>', idxstart);



		rc = XMLString.substring(idxstart + 1, idxend);
		if (rc.endsWith("/"))
		{
			rc = rc.substring(0, rc.length() - 1);
			return rc;
		}
		endTag = "</" + rc + ">";
		// The end tag is searched in the whole string, not only after this tag, and a missing one
		// makes the result null.
		if (XMLString.indexOf(endTag) == -1)
		{
			System.out.println("Missing Endtag " + endTag + " in " + XMLString);
			rc = null;
		}

		return (rc);

	}


	/**
	 * Returns "" when the tag is absent, when <tag/> precedes <tag>, or when no end tag exists;
	 * otherwise it returns the text between the first start tag and the first end tag.
	 */
	public static String getContent( final String XMLString, final String tag)
	{
		int idxstart;
		int idxstart2;
		String rc;
		int idxend;
		String starttag;
		String starttag2;
		String endtag;
		int idxStartEndtag;


		starttag = "<" + tag + ">";
		starttag2 = "<" + tag + "/>";
		endtag = "</" + tag + ">";

		idxstart = XMLString.indexOf(starttag);
		idxstart2 = XMLString.indexOf(starttag2);
		if (idxstart == -1)
		{
			idxstart = idxstart2;
			if (idxstart == -1)
				return "";
		}
		else
		{
			if ((idxstart2 != -1 ))
				if (idxstart2 < idxstart)
					return "";
		}

		if (idxstart2 != -1)
			idxstart = Math.min(idxstart, idxstart2);

		idxend = XMLString.indexOf(">", idxstart);

		// Searched from the string start, independent of idxstart.
		idxStartEndtag = XMLString.indexOf(endtag);
		if (idxStartEndtag == -1)
		{
			System.out.println("Missing Endtag " + endtag + " in " + XMLString);
			rc = "";
			return rc;
		}

		rc = XMLString.substring(idxend + 1, idxStartEndtag);

		return rc;
	}




	/**
	 * Each Text child overwrites rc, so the text of the last one is returned; null when the
	 * element has no Text child.
	 */
	public static String getInhalt( final Element element)
	{
		String rc = null;
		final List<Content> list = element.getContent();
		Iterator<Content> listiterator = list.iterator();
		while (listiterator.hasNext())
		{
			final Object content = listiterator.next();
			if (content instanceof Text)
				rc = ((Text) content).getText();
		}

		return rc;
	}

}
