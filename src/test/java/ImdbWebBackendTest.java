import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import net.sf.dalrario.sageimdb.DbFailureException;
import net.sf.dalrario.sageimdb.DbNotFoundException;
import net.sf.dalrario.sageimdb.DbPersonObject;
import net.sf.dalrario.sageimdb.DbTitleObject;
import net.sf.dalrario.sageimdb.Filmography;
import net.sf.dalrario.sageimdb.ImdbWebBackend;
import net.sf.dalrario.sageimdb.ImdbWebObjectRef;
import net.sf.dalrario.sageimdb.Role;

/**
 * The library's jobs, through ImdbWebBackend and the imdb.com stand-in (stubs/ImdbSite.java),
 * reached through the JVM's proxy setting as the example reaches it.
 */
@Timeout(60)
class ImdbWebBackendTest
{
    static ImdbSite site;

    @BeforeAll
    static void startSite() throws Exception
    {
        // Port 0 lets the system choose a free port, which getPort then reports for the proxy
        // setting.
        site = new ImdbSite(0, new File("stubs/pages"));
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(site.getPort()));
    }

    @AfterAll
    static void stopSite()
    {
        site.stop();
    }

    /**
     * Type 0 is a person and 1 a title. The ref must be an ImdbWebObjectRef, or the cast that
     * reads its path fails.
     */
    static void assertRole(Vector results, int index, int type, String name, String imdbRef, String part)
    {
        Role role = (Role) results.get(index);
        assertEquals(type, role.ref.type);
        assertEquals(name, role.ref.name);
        assertEquals(imdbRef, ((ImdbWebObjectRef) role.ref).getImdbRef());
        assertEquals(part, role.part);
    }

    @Test
    void titleSearch() throws Exception
    {
        Vector results = new ImdbWebBackend().searchTitle("glass");
        assertEquals(1, results.size());
        assertRole(results, 0, 1, "The Glass Harbor (1998)", "/title/tt0100001/", "");
    }

    @Test
    void personSearch() throws Exception
    {
        Vector results = new ImdbWebBackend().searchPerson("a");
        assertEquals(2, results.size());
        assertRole(results, 0, 0, "Mara Quill", "/name/nm0200001/", "(Actress)");
        assertRole(results, 1, 0, "Tomas Brandt", "/name/nm0200002/", "(Director)");
    }

    @Test
    void tvEpisodeSearch() throws Exception
    {
        Vector results = new ImdbWebBackend().searchTvEpisode("night");
        assertEquals(1, results.size());
        assertRole(results, 0, 1, "\"Night Desk\" Pilot (2004)", "/title/tt0100003/", "");
    }

    @Test
    void searchAll() throws Exception
    {
        Vector results = new ImdbWebBackend().searchAll("ar");
        assertEquals(2, results.size());
        assertRole(results, 0, 1, "The Glass Harbor (1998)", "/title/tt0100001/", "");
        assertRole(results, 1, 0, "Mara Quill", "/name/nm0200001/", "(Actress)");
    }

    @Test
    void exactMatchRedirectGivesTheSingleResult() throws Exception
    {
        Vector results = new ImdbWebBackend().searchTitle("Night Desk");
        assertEquals(1, results.size());
        assertRole(results, 0, 1, "Night Desk", "/title/tt0100002/", "");
    }

    @Test
    void searchesAreCachedButEmptyOnesAreNot() throws Exception
    {
        ImdbSite own = new ImdbSite(0, new File("stubs/pages"));
        System.setProperty("http.proxyPort", String.valueOf(own.getPort()));
        try
        {
            ImdbWebBackend backend = new ImdbWebBackend();
            Vector found = backend.searchPerson("tomas");
            // An empty result is not cached, which the last assertion proves.
            assertEquals(0, backend.searchPerson("nobody").size());
            own.stop();
            assertSame(found, backend.searchPerson("tomas"));
            assertThrows(DbFailureException.class, () -> backend.searchPerson("nobody"));
        }
        finally
        {
            own.stop();
            System.setProperty("http.proxyPort", String.valueOf(site.getPort()));
        }
    }

    @Test
    void personRecord() throws Exception
    {
        // Reference paths end in a slash because page names such as trivia are appended to them
        // directly.
        DbPersonObject person = (DbPersonObject) new ImdbWebObjectRef(0, "Mara Quill", "/name/nm0200001/")
                .getDbObject(new ImdbWebBackend());
        assertEquals("Mara Quill", person.name);
        assertEquals("3 March 1970", person.dob);
        assertEquals("Mara \u00c9lise Quill", person.birthname);
        assertEquals("Jon Ellery (12 June 1999 - present)", person.married);
        // Trivia blocks use the same separator the title trivia updater puts between blocks, with
        // none after the last.
        assertEquals("Holds a tug pilot's licence.\r\n ----\r\nSpeaks Portuguese.", person.trivia);
        Filmography actress = (Filmography) person.filmographies.get(0);
        assertEquals("Actress", actress.name);
        assertRole(actress.roles, 0, 1, "The Glass Harbor (1998)", "/title/tt0100001/", "Lena Voss");
        // one TV episode: the role is that episode; several, with "(3 more)": the series and a count
        assertRole(actress.roles, 1, 1, "Night Desk (2004) -- Pilot (2004)", "/title/tt0100003/", "Ana Reyes");
        assertRole(actress.roles, 2, 1, "Harbor Lights (2009) (5 episodes)", "/title/tt0100010/", "Ida Marsh");

        // The TV Episodes filmography at index 2 and the picture are checked only after this wait.
        person.waitForBgUpdates();
        Filmography episodes = (Filmography) person.filmographies.get(2);
        assertEquals("TV Episodes", episodes.name);
        assertEquals(3, episodes.roles.size());
        assertRole(episodes.roles, 2, 1, "Harbor Lights\n-- Fog Bell (2009)", "/title/tt0100012/", "Ida Marsh");
        assertEquals(150, person.image.getHeight());
    }

    @Test
    void titleRecord() throws Exception
    {
        DbTitleObject title = (DbTitleObject) new ImdbWebObjectRef(1, "The Glass Harbor", "/title/tt0100001/")
                .getDbObject(new ImdbWebBackend());
        assertEquals("The Glass Harbor (1998)", title.name);
        assertEquals("1998", title.year);
        assertArrayEquals(new String[] { "Drama", "Mystery" }, title.genres);
        assertEquals("R", title.usa_rating);
        assertRole(title.cast, 1, 0, "Jon Ellery", "/name/nm0200003/", "Harbor Master");
        // a crew row's kind stands for an empty role and goes before a role in parentheses
        assertRole(title.originators, 0, 0, "Tomas Brandt", "/name/nm0200002/", "Director");
        assertRole(title.originators, 1, 0, "Tomas Brandt", "/name/nm0200002/", "Writer (screenplay)");

        title.waitForBgUpdates();
        // Every summary, the last one included, ends in the separator, unlike trivia, where the
        // separator goes only between blocks.
        assertEquals("A harbour pilot finds a ledger that the tide keeps returning.\r\n\r\nShe follows it to the lighthouse.\r\n"
                + "\r\nSummary written by Tomas Brandt\r\n ----\r\n", title.summaries);
        assertEquals("The harbour was built in a studio tank.\r\n ----\r\n"
                + "Mara Quill learned to pilot a tug for the part & kept the licence.", title.trivia);
        // Quotes use another separator: a space, three dashes and a space between CRLFs.
        assertEquals("Lena Voss: The tide keeps its own books.\r\nHarbor Master: Then read them.\r\n --- \r\n"
                + "Lena Voss: Every light hides a shore.\r\n", title.quotes);
        // Like summaries, each location block ends with the separator, the last one included.
        assertEquals("Halifax, Nova Scotia, Canada (harbour scenes) \r\n ----\r\n"
                + "Studio 4, Toronto, Ontario, Canada \r\n ----\r\n", title.locations);
        assertEquals(100, title.image.getWidth());
    }

    @Test
    void recordRules() throws Exception
    {
        ImdbWebBackend backend = new ImdbWebBackend();
        // the series has no summary, trivia, quotes or locations page: its wait still ends
        DbTitleObject series = (DbTitleObject) new ImdbWebObjectRef(1, "Night Desk", "/title/tt0100002/").getDbObject(backend);
        // Several of the series' pages are missing, so an update that fails must still lower the
        // count of updates in progress, or this wait would hang until the timeout.
        series.waitForBgUpdates();
        assertRole(series.episodes, 1, 1, "Episode: The Long Shift", "/title/tt0100004/", "Season 1, Episode 2: - 21 September 2004");
        assertNull(series.trivia);
        // absolute genre links, as the site writes them
        assertArrayEquals(new String[] { "Crime", "Drama" }, series.genres);

        // The cache finds a record by reference path, not by name, so a different name with the
        // same path gives the very same object.
        assertSame(series, new ImdbWebObjectRef(1, "other name", "/title/tt0100002/").getDbObject(backend));
        // Type 2 is neither person nor title and is refused with DbNotFoundException.
        assertThrows(DbNotFoundException.class, () -> new ImdbWebObjectRef(2, "Night Desk", "/title/tt0100002/").getDbObject(new ImdbWebBackend()));
        assertThrows(DbFailureException.class, () -> new ImdbWebObjectRef(1, "not held", "/title/tt0999999/").getDbObject(backend));
    }
}
