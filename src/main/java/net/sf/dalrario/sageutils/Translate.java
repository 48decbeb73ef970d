package net.sf.dalrario.sageutils;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Turns the HTML character references in a page's text (named, decimal, hex) into characters.
 */
public class Translate
{
    public static String decode(String text)
    {
        // unescapeHtml4 leaves an unknown reference as written and gives null for null.
        return StringEscapeUtils.unescapeHtml4(text);
    }
}
