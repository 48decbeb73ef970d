/*
 * Fetches a title's episodes page on a background thread and appends one Role per episode to the
 * title's episode list. The constructor counts the update through the base class and starts the
 * thread. doUpdate() ignores lines until the "Episodes for" heading, then tries the episode
 * pattern on each line until the "Update Information" heading.
 */
package net.sf.dalrario.sageimdb;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.dalrario.sageutils.Translate;

class ImdbWebTitleUpdateEpisodes extends ImdbWebBgUpdateThread
{

    ImdbWebTitleUpdateEpisodes(DbTitleObject obj, ImdbWebObjectRef ref)
    {
        super(obj, ref, "Epsiodes");
        this.start();
    }

    void doUpdate() throws Exception
    {
        DbTitleObject obj = (DbTitleObject) this.obj;

        URL url = new URL("http", "www.imdb.com", -1, ref.getImdbRef()
                + "episodes");
        System.out.println("IMDB getting URL:" + url.toString());
        URLConnection conn = url.openConnection();
        conn.setDefaultUseCaches(true);
        conn.setUseCaches(true);
        InputStream is = conn.getInputStream();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);

        String line = null;
        boolean inEps = false;
        // For <span style="s">Season 1, Episode 2: <a
        // href="/title/tt9/">Name</a></span><br><b>Note</b>, group 1 is "Season 1, Episode 2: ",
        // group 2 is /title/tt9/, group 3 is "Name" and group 4 is "Note".
        Pattern episodeLinePat = Pattern
                .compile("<span style=\"[^\"]*\">([^<]*)<a href=\"(/title/tt[^\"]+/)\"[^>]*>([^<]*)</a></span><br><b>([^<]*)</b>");
        while ((line = br.readLine()) != null)
        {
            if (inEps)
            {
                if (line.indexOf("Update Information</b></p>") >= 0)
                {
                    inEps = false;
                }
                else
                {
                    Matcher mat = episodeLinePat.matcher(line);
                    // find() lets the episode markup sit anywhere inside a longer line.
                    if (mat.find())
                    {
                        String episodeName = Translate
                                .decode(
                                        mat.group(3).replaceAll("<[^>]+>", ""))
                                .replaceAll("[\u00A0\\s ]+", " ").trim();
                        // This gives the title name "Episode: Name" and the role text "Season 1,
                        // Episode 2: - Note" with spaces collapsed. Only group 4 has tags
                        // stripped, because the pattern already bars '<' from group 1.
                        Role role = new Role(
                                new ImdbWebObjectRef(1, // title
                                        "Episode: " + episodeName,
                                        mat.group(2)),
                                Translate
                                        .decode(
                                                mat.group(1) + " - "
                                                        + mat.group(4)
                                                                .replaceAll(
                                                                        "<[^>]+>",
                                                                        "")).
                                 replaceAll("[\u00A0\\s ]+", " ").trim()
                                        );
                        // The list is created on the first match only, so a page without episodes
                        // leaves it null. Entries that already exist are kept, and new ones are
                        // appended.
                        if (obj.episodes == null)
                            obj.episodes = new Vector<Role>();

                        obj.episodes.add(role);
                    }
                }
            }
            else if (line.indexOf("<h1>Episodes for <br>") >= 0)
            {
                inEps = true;
            }
        }
        br.close();
        isr.close();
        is.close();
    }
}
