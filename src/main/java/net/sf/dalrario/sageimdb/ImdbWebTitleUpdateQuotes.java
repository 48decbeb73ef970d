/*
 * Fetches a title's quotes page on a background thread and rebuilds the title's quotes text. Each
 * line beginning <a name="qt opens a quote block. The block ends at a line beginning <hr, <div or
 * <iframe, and the lines inside it are appended with line breaks kept.
 */
package net.sf.dalrario.sageimdb;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import net.sf.dalrario.sageutils.Translate;

class ImdbWebTitleUpdateQuotes extends ImdbWebBgUpdateThread
{

    ImdbWebTitleUpdateQuotes(DbTitleObject obj, ImdbWebObjectRef ref)
    {
        super(obj, ref, "Quotes");
        this.start();
    }

    void doUpdate() throws Exception
    {
        DbTitleObject obj = (DbTitleObject) this.obj;
        URL url = new URL("http", "www.imdb.com", -1, ref.getImdbRef()
                + "quotes");
        System.out.println("IMDB getting URL:" + url.toString());
        URLConnection conn = url.openConnection();
        conn.setDefaultUseCaches(true);
        conn.setUseCaches(true);
        InputStream is = conn.getInputStream();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);

        String line = null;
        boolean inQuotes = false;
        // Null stays null when the page has no quote anchors. If the fetch fails earlier, the old
        // text is kept.
        obj.quotes = null;
        while ((line = br.readLine()) != null)
        {
            if (!inQuotes)
            {
                if (line.startsWith("<a name=\"qt"))
                {
                    inQuotes = true;
                    // Blocks after the first are preceded by " --- " and a line break, and the
                    // first starts from an empty string so += can be used below.
                    if (obj.quotes != null)
                        obj.quotes += " --- \r\n";
                    else
                        obj.quotes = "";
                }
            }
            else
            {
                if (line.startsWith("<hr") || line.startsWith("<div")
                        || line.startsWith("<iframe"))
                {
                    inQuotes = false;
                }
                else
                {
                    // <br> is swapped for a marker before tags are stripped so that it survives.
                    // The marker is restored after trimming, so <b>Bob</b>: Hi.<br> becomes "Bob:
                    // Hi." plus a line break, and no space is added after it.
                    String data = line.replaceAll("<br>", "##br##").replaceAll(
                            "<[^>]+>", "");
                    data = Translate.decode(data).trim().replaceAll("##br##",
                            "\r\n");

                    if (data.length() > 0)
                    {
                        obj.quotes += data;
                        if (!data.endsWith("\r\n"))
                            obj.quotes += " ";
                    }
                }
            }
        }
        br.close();
        isr.close();
        is.close();
    }
}
