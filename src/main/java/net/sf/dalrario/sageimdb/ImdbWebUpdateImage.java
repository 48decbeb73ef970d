package net.sf.dalrario.sageimdb;

import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Reads a record's picture (a headshot or a poster) into obj.image.
 */
class ImdbWebUpdateImage extends ImdbWebBgUpdateThread
{
    private URL url;

    ImdbWebUpdateImage(DbObject obj, ImdbWebObjectRef ref, URL url)
    {
        super(obj, ref, "Image");
        // Set before start, because doUpdate reads it on the new thread.
        this.url = url;
        this.start();
    }

    void doUpdate() throws Exception
    {
        System.out.println("IMDB getting URL:" + url.toString());
        // ImageIO.read gives null for a format it cannot read, so image can stay null after this
        // update.
        obj.image = ImageIO.read(url);
    }
}
