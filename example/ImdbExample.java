/*
 * The library's example: does the part of the library's caller. It searches, prints the results,
 * turns the first into its record, waits for the record's background parts and prints its fields.
 *
 * Run (after the build, with the imdb.com stand-in on port 8089):
 * java -Dhttp.proxyHost=localhost -Dhttp.proxyPort=8089 -cp "target/classes:target/lib/*" example/ImdbExample.java title glass
 */
import java.util.Vector;

import net.sf.dalrario.sageimdb.DbFailureException;
import net.sf.dalrario.sageimdb.DbObject;
import net.sf.dalrario.sageimdb.DbPersonObject;
import net.sf.dalrario.sageimdb.DbTitleObject;
import net.sf.dalrario.sageimdb.Filmography;
import net.sf.dalrario.sageimdb.ImdbWebBackend;
import net.sf.dalrario.sageimdb.ImdbWebObjectRef;
import net.sf.dalrario.sageimdb.Role;

public class ImdbExample
{
    public static void main(String[] args) throws Exception
    {
        // Exactly two arguments are needed, the search kind and the text; anything else prints
        // usage and returns before any request is made.
        if (args.length != 2)
        {
            System.out.println("usage: ImdbExample title|person|episode|all TEXT");
            return;
        }
        ImdbWebBackend backend = new ImdbWebBackend();
        // Only DbFailureException is caught below; a DbNotFoundException leaves main, which
        // declares throws Exception.
        try
        {
            Vector results;
            // Any kind other than person, episode or all, including a misspelt one, falls through
            // to a title search.
            if (args[0].equals("person"))
                results = backend.searchPerson(args[1]);
            else if (args[0].equals("episode"))
                results = backend.searchTvEpisode(args[1]);
            else if (args[0].equals("all"))
                results = backend.searchAll(args[1]);
            else
                results = backend.searchTitle(args[1]);
            // Results are printed before the empty check, so a search that finds nothing prints no
            // lines and ends.
            printRoles("result", results);
            if (results.isEmpty())
                return;

            // Only the first result is opened. getDbObject may return before every field is
            // filled, because parts of the record are filled by background threads.
            DbObject obj = ((Role) results.get(0)).ref.getDbObject(backend);
            // Trivia, quotes, the picture and other background-filled fields are printed below, so
            // the wait has to come first; without it they may print as null or partial.
            obj.waitForBgUpdates();
            System.out.println("name: " + obj.name);
            System.out.println("url: " + obj.imdbUrl);
            // Any record that is not a person goes to the else branch and is cast to a title
            // there.
            if (obj instanceof DbPersonObject)
            {
                DbPersonObject person = (DbPersonObject) obj;
                System.out.println("born: " + person.dob);
                System.out.println("birth name: " + person.birthname);
                System.out.println("nickname: " + person.nickname);
                System.out.println("height: " + person.height);
                System.out.println("biography: " + person.biography);
                System.out.println("married: " + person.married);
                System.out.println("trade mark: " + person.trademark);
                for (Object filmog : person.filmographies)
                    printRoles(((Filmography) filmog).name, ((Filmography) filmog).roles);
            }
            else
            {
                DbTitleObject title = (DbTitleObject) obj;
                System.out.println("year: " + title.year);
                System.out.println("rating: " + title.rating);
                // genres may be null, and String.join would throw on a null array, so null is
                // printed instead.
                System.out.println("genres: " + (title.genres == null ? null : String.join(", ", title.genres)));
                System.out.println("runtime: " + title.runningtime);
                System.out.println("USA certificate: " + title.usa_rating);
                System.out.println("tagline: " + title.tagLines);
                System.out.println("MPAA: " + title.mpaa_rating);
                System.out.println("series: " + (title.seriesRef == null ? null : title.seriesRef.name));
                System.out.println("aired: " + title.airingDate);
                System.out.println("top credits: " + title.topCredits);
                printRoles("cast", title.cast);
                printRoles("crew", title.originators);
                printRoles("episode", title.episodes);
                System.out.println("summaries: " + title.summaries);
                System.out.println("locations: " + title.locations);
            }
            System.out.println("trivia: " + obj.trivia);
            System.out.println("quotes: " + obj.quotes);
            // When no picture was read, image stays null and prints as null rather than as a width
            // and height.
            System.out.println("picture: " + (obj.image == null ? null
                    : obj.image.getWidth() + "x" + obj.image.getHeight()));
        }
        catch (DbFailureException e)
        {
            // The exception is built from its cause, so its message is the cause's toString, such
            // as a connection error's class and text.
            System.out.println("failed: " + e.getMessage());
        }
    }

    /**
     * A null list, such as a title Vector left null, prints nothing. Every ref is cast to
     * ImdbWebObjectRef to show its path, so any other ref type would throw here.
     */
    private static void printRoles(String label, Vector roles)
    {
        if (roles == null)
            return;
        for (Object o : roles)
        {
            Role role = (Role) o;
            // Prints one line per role, for example "result: Mara Quill [/name/nm0200001/]
            // (Actress)".
            System.out.println(label + ": " + role.ref.name + " [" + ((ImdbWebObjectRef) role.ref).getImdbRef() + "] " + role.part);
        }
    }
}
