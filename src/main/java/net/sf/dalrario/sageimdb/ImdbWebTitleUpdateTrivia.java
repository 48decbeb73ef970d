/*
 * Rebuilds a title's trivia from its trivia page on a background thread that the constructor
 * starts itself. doUpdate reads the page line by line and keeps only lines that begin with the
 * sodatext div. From each it strips tags, decodes character references and trims, then joins the
 * blocks with CRLF, four dashes, CRLF. For example, two items give "A\r\n ----\r\nB".
 */
package net.sf.dalrario.sageimdb;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import net.sf.dalrario.sageutils.Translate;

/**
 * Collects trivia into one string, one block per "sodatext" item line, blocks joined by " ----".
 */
class ImdbWebTitleUpdateTrivia extends ImdbWebBgUpdateThread
{

    ImdbWebTitleUpdateTrivia(DbTitleObject obj, ImdbWebObjectRef ref)
    {
        super(obj, ref, "Trivia");
        this.start();
    }

    void doUpdate() throws Exception
    {
        DbTitleObject obj = (DbTitleObject) this.obj;
        // The reference path must end in a slash, since "trivia" is appended directly:
        // "/title/tt0100001/" gives "/title/tt0100001/trivia".
        URL url = new URL("http", "www.imdb.com", -1, ref.getImdbRef()
                + "trivia");
        System.out.println("IMDB getting URL:" + url.toString());
        URLConnection conn = url.openConnection();
        conn.setDefaultUseCaches(true);
        conn.setUseCaches(true);
        InputStream is = conn.getInputStream();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);

        String line = null;
        // Cleared first so the result is built fresh rather than appended to an older value, and a
        // page with no items leaves it null.
        obj.trivia = null;
        while ((line = br.readLine()) != null)
        {
            if (line.startsWith("<div class=\"sodatext\">"))
            {
                // Tags are removed before decoding, so a "<" that only appears once references are
                // decoded is kept as text.
                String data = Translate.decode(line.replaceAll("<[^>]+>", ""))
                        .trim();
                if (obj.trivia != null)
                    obj.trivia += "\r\n ----\r\n" + data;
                else
                    obj.trivia = data;
            }
        }
        br.close();
        isr.close();
        is.close();
    }
}
