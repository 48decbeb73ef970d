import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import net.sf.dalrario.sageimdb.DbFailureException;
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
        site = new ImdbSite(0, new File("stubs/pages"));
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(site.getPort()));
    }

    @AfterAll
    static void stopSite()
    {
        site.stop();
    }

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
}
