/*
 * Fetches a person's filmoseries page on a background thread and fills a new "TV Episodes"
 * filmography with one role per episode. The constructor counts the update through the base class
 * and then starts the thread, so building the object is all a caller does. doUpdate() walks the
 * page line by line: the section header turns on filmography mode, each series link line sets the
 * current series, and each episode line after it, until </ol>, becomes a role under that series.
 */
package net.sf.dalrario.sageimdb;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.dalrario.sageutils.Translate;

class ImdbWebPersonUpdateEpisodeFilmog extends ImdbWebBgUpdateThread
{

    ImdbWebPersonUpdateEpisodeFilmog(DbPersonObject obj, ImdbWebObjectRef ref)
    {
        super(obj, ref, "EpsiodeFilmog");
        this.start();
    }

    void doUpdate() throws Exception
    {
        DbPersonObject obj = (DbPersonObject) this.obj;

        // The reference is joined directly with "filmoseries", so any path separator must already
        // be part of the reference.
        URL url = new URL("http", "www.imdb.com", -1, ref.getImdbRef()
                + "filmoseries");
        System.out.println("IMDB getting URL:" + url.toString());
        URLConnection conn = url.openConnection();
        conn.setDefaultUseCaches(true);
        conn.setUseCaches(true);
        InputStream is = conn.getInputStream();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);

        String line = null;
        Filmography filmog = new Filmography("TV Episodes");
        // The filmography is added after the connection opens but before parsing. A failed
        // connection therefore adds nothing, while a page with no episode lines still leaves an
        // empty filmography.
        obj.filmographies.add(filmog);
        boolean inFilmog = false;
        boolean inSeries = false;
        String seriesName = null;
        // For <li><a href="/title/tt1/">Pilot</a> (2001) - Himself ... aka X, group 1 is
        // /title/tt1/ and group 2 is "Pilot</a> (2001) ", which runs up to the first hyphen after
        // the first </a>. Group 3 is " Himself ... aka X".
        Pattern episodeLinePat = Pattern
                .compile(".*?<a +href=\"([^\"]+)\"[^>]*>(.*?</a>[^-]*)-(.*)");
        Pattern seriesLinePat = Pattern
                .compile(".*?<a +href=\"([^\"]+)\"[^>]*>(.*?)</a>");
        while ((line = br.readLine()) != null)
        {
            if (inFilmog)
            {
                // </td> closes the whole section and forgets the series, so later lines are
                // ignored.
                if (line.indexOf("</td>") >= 0)
                {
                    inFilmog = false;
                    inSeries = false;
                    seriesName = null;
                }
                else if (inSeries)
                {
                    if (line.indexOf("</ol>") >= 0)
                    {
                        inSeries = false;
                        continue;
                    }

                    Matcher mat = episodeLinePat.matcher(line);
                    if (mat.matches())
                    {
                        String episodeName = Translate
                                .decode(
                                        mat.group(2).replaceAll("<[^>]+>", ""))
                                .replaceAll("[\u00A0\\s ]+", " ").trim();
                        // The title name joins series and episode with a newline and "-- ". In the
                        // role text, a dotted or spaced gap followed by aka is cut off along with
                        // everything after it, and other runs of dots or spaces shrink to one
                        // space, so the example yields "Himself".
                        Role role = new Role(
                                new ImdbWebObjectRef(1, // title
                                        seriesName + "\n-- " + episodeName,
                                        mat.group(1)),
                                Translate
                                        .decode(
                                                mat.group(3).replaceAll("<[^>]+>",
                                                        "").replaceAll(
                                                        "[. ]{2,}aka.*", "")
                                                        .replaceAll("[. ]{2,}", " ")).
                                         replaceAll("[\u00A0\\s ]+", " ").trim()
                                        );
                        filmog.addRole(role);
                    }
                }
                else
                {
                    // Between series, only a line that is wholly a link counts as a series. Its
                    // text prefixes the episodes that follow.
                    Matcher mat = seriesLinePat.matcher(line);
                    if (mat.matches())
                    {
                        inSeries = true;
                        seriesName = Translate.decode(mat.group(2).replaceAll(
                                "<[^>]+>", "")).replaceAll("[\u00A0\\s ]+", " ").trim();
                    }
                }
            }
            else if (line
                    .startsWith("<p><b>TV Episode Filmography By Series</b></p>"))
            {
                inFilmog = true;
            }
        }
        br.close();
        isr.close();
        is.close();
    }
}
