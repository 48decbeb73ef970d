/*
 * Fetches a title's filming locations page on a background thread and rebuilds the title's
 * locations text from it. doUpdate() starts collecting at the "Filming Locations" heading and
 * stops at a line beginning </dl. Each <dt or <dd line in between adds its tag-free text followed
 * by a space.
 */
package net.sf.dalrario.sageimdb;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import net.sf.dalrario.sageutils.Translate;

class ImdbWebTitleUpdateLocations extends ImdbWebBgUpdateThread
{

    ImdbWebTitleUpdateLocations(DbTitleObject obj, ImdbWebObjectRef ref)
    {
        super(obj, ref, "Locations");
        this.start();
    }

    void doUpdate() throws Exception
    {
        DbTitleObject obj = (DbTitleObject) this.obj;

        URL url = new URL("http", "www.imdb.com", -1, ref.getImdbRef()
                + "locations");
        System.out.println("IMDB getting URL:" + url.toString());
        URLConnection conn = url.openConnection();
        conn.setDefaultUseCaches(true);
        conn.setUseCaches(true);
        InputStream is = conn.getInputStream();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);

        String line = null;
        boolean inloc = false;
        // The text is reset only after the connection opens, so a failed fetch keeps the old text.
        // A page with no entries leaves it null.
        obj.locations = null;
        while ((line = br.readLine()) != null)
        {
            if (!inloc)
            {
                if (line.indexOf("<h1>Filming Locations") >= 0)
                    inloc = true;
            }
            else
            {
                if (line.startsWith("</dl"))
                {
                    inloc = false;
                }
                else if (line.startsWith("<dt") || line.startsWith("<dd"))
                {
                    // With <dt><a>Paris</a></dt> then <dd>(studio)</dd>, the text becomes "Paris
                    // (studio) " followed by the separator line.
                    String data = Translate.decode(line.replaceAll("<[^>]+>",
                            "")).trim();
                    if (data.length() > 0)
                    {
                        if (obj.locations == null)
                            obj.locations = "";
                        obj.locations += data + " ";
                    }
                    // A dd line ending an entry adds a separator after it, once there is text.
                    if (line.indexOf("</dd") >= 0 && obj.locations != null)
                        obj.locations += "\r\n ----\r\n";
                }
            }
        }
        br.close();
        isr.close();
        is.close();
    }
}
