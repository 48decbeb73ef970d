/*
 * Fetches a title's plot summary page on a background thread and rebuilds the title's summaries
 * text from it. doUpdate() resets the text to empty once connected. It then appends each plot
 * paragraph line, plus any line beginning with the centered "Summary" heading, which is wrapped in
 * line breaks and followed by a ---- separator.
 */
package net.sf.dalrario.sageimdb;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import net.sf.dalrario.sageutils.Translate;

class ImdbWebTitleUpdateSummary extends ImdbWebBgUpdateThread
{

    ImdbWebTitleUpdateSummary(DbTitleObject obj, ImdbWebObjectRef ref)
    {
        super(obj, ref, "Summary");
        this.start();
    }

    void doUpdate() throws Exception
    {
        DbTitleObject obj = (DbTitleObject) this.obj;

        URL url = new URL("http", "www.imdb.com", -1, ref.getImdbRef()
                + "plotsummary");
        System.out.println("IMDB getting URL:" + url.toString());
        URLConnection conn = url.openConnection();
        conn.setDefaultUseCaches(true);
        conn.setUseCaches(true);
        InputStream is = conn.getInputStream();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);

        String line = null;
        obj.summaries = "";

        while ((line = br.readLine()) != null)
        {
            // Replacing "</p><p" with a break plus "<p " leaves the next paragraph's opening tag
            // whole, so the tag strip still removes it. Plot lines get a blank line between
            // paragraphs, while summary lines get a single break.
            if (line.startsWith("<p class=\"plotpar\""))
                obj.summaries += Translate.decode(
                        line.replaceAll("</p><p", "\r\n\r\n<p ").replaceAll(
                                "<[^>]+>", "").trim())
                        + "\r\n";

            else if (line.startsWith("<p align=\"center\">Summary"))
                obj.summaries += "\r\n"
                        + Translate.decode(line.replaceAll("</p><p", "\r\n<p ")
                                .replaceAll("<[^>]+>", "").trim())
                        + "\r\n ----\r\n";
        }
        br.close();
        isr.close();
        is.close();
    }
}
