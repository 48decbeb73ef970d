/*
 * Fetches IMDb web pages over HTTP and scrapes them line by line with regular expressions,
 * producing search results, person objects and title objects. The four search methods build "find"
 * query strings that searchImdb runs through the search cache. It turns either a direct redirect
 * or the page's result links into Role entries holding ImdbWebObjectRef values, with type 0 for
 * /name/nm links and 1 for /title/tt links. getPerson reads a person's main-details page and then
 * the bio page, and getTitle reads the combined page. Each parser moves an int state through the
 * IMDB_ constants: a header line picks a state, and the following lines fill fields until an end
 * marker resets it. Episode, image, summary, trivia, quotes and location pages are handed to
 * separate update classes, which are constructed with the object and its ref.
 */
package net.sf.dalrario.sageimdb;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.dalrario.sageutils.Translate;

public class ImdbWebBackend extends DbBackend {
	/**
	 * Sent as the mx query parameter of every find request; results are not trimmed locally, so
	 * the number returned is whatever the page lists.
	 */
	static final int MAX_SEARCH_RESULTS = 200;

	ImdbWebObjectCache objectCache = new ImdbWebObjectCache();
	/**
	 * Keyed by the full query string, such as "find?s=nm&mx=200&q=Smith", so the same text under
	 * different search types is cached separately.
	 */
	ImdbWebSearchCache searchCache = new ImdbWebSearchCache();

	/**
	 * Parser states shared by getPerson and getTitle; each page loop uses only its own subset, and
	 * getTitle's cast parsing reuses IMDB_PERSONLIST as an inner state.
	 */
	private static final int IMDB_BEFORE_SECTION = 0;
	private static final int IMDB_BEFORE_DOB = 1;
	private static final int IMDB_NICKNAME = 3;
	private static final int IMDB_HEIGHT = 4;
	private static final int IMDB_MINIBIO = 5;
	private static final int IMDB_MARRIED = 6;
	private static final int IMDB_TRADEMARK = 7;
	private static final int IMDB_TRIVIA = 8;
	private static final int IMDB_QUOTES = 9;
	private static final int IMDB_BIRTHNAME = 10;
	private static final int IMDB_RATING = 11;
	private static final int IMDB_PERSONLIST = 12;
	private static final int IMDB_IN_TOPCREDITS = 13;
	private static final int IMDB_GENRE = 14;
	private static final int IMDB_IN_PERSONPIC = 15;
	private static final int IMDB_RUNTIME = 16;
	private static final int IMDB_IN_ORIG_AIRDATE = 17;
	private static final int IMDB_CERT = 18;
	
	/**
	 * The option string is ignored; nothing in this class reads it.
	 */
	@Override
	public void setOptions(String Options) throws DbFailureException {
	}

	@Override
	public Vector searchTvEpisode(String Episode) throws DbNotFoundException,
		DbFailureException {
		try {
			// URLEncoder turns spaces into '+', so "Star Trek" gives
			// "find?s=ep&mx=200&q=Star+Trek"; UTF-8 support is required of every Java platform, so
			// the catch only satisfies the checked exception.
			return searchImdb("find?s=ep&mx=" + MAX_SEARCH_RESULTS + "&q=" + URLEncoder.encode(Episode, "utf-8"));
		} catch (UnsupportedEncodingException ex) {
			throw new DbFailureException(ex);
		}
	}

	@Override
	public Vector searchPerson(String person) throws DbNotFoundException,
		DbFailureException {
		try {
			return searchImdb("find?s=nm&mx=" + MAX_SEARCH_RESULTS + "&q=" + URLEncoder.encode(person, "utf-8"));
		} catch (UnsupportedEncodingException ex) {
			throw new DbFailureException(ex);
		}
	}

	@Override
	public Vector searchTitle(String title) throws DbNotFoundException,
		DbFailureException {
		try {
			return searchImdb("find?s=tt&mx=" + MAX_SEARCH_RESULTS + "&q=" + URLEncoder.encode(title, "utf-8"));
		} catch (UnsupportedEncodingException ex) {
			throw new DbFailureException(ex);
		}
	}

	@Override
	public Vector searchAll(String text) throws DbNotFoundException,
		DbFailureException {
		try {
			return searchImdb("find?s=all&mx=" + MAX_SEARCH_RESULTS + "&q=" + URLEncoder.encode(text, "utf-8"));
		} catch (UnsupportedEncodingException ex) {
			throw new DbFailureException(ex);
		}
	}

	/**
	 * Returns cached results for an identical query string, otherwise fetches and parses the
	 * search page; any error during fetch or parse, including a Throwable, is rethrown as
	 * DbFailureException.
	 */
	private Vector searchImdb(String searchstring) throws DbFailureException {
		//TODO: throw file not found if imdb ever disappears from the web..
		Vector results = searchCache.getSearch(searchstring);
		if (results == null) {
			results = new Vector();
			try {
				URL url = new URI("http://www.imdb.com/" + searchstring).toURL();
				System.out.println("IMDB getting URL:" + url.toString());

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// Redirects are not followed so that a 302 to a single match can be read from the
				// Location header instead of landing on that page.
				conn.setInstanceFollowRedirects(false);
				conn.setDefaultUseCaches(true);
				conn.setUseCaches(true);
				InputStream is = conn.getInputStream();
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);

				// check if we got redirected
				if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
					// On a direct jump to one match, the entry's name is the decoded search text
					// after "q=", not the page's own name; the listing lines below are still
					// scanned.
					String location = conn.getHeaderField("Location");
					if (location != null) {
						if (location.startsWith("http://www.imdb.com/name/nm")) {
							results.add(new Role(new ImdbWebObjectRef(0,
								URLDecoder.decode(searchstring.replaceAll(".*q=","") ,"utf-8"),
								location.substring(19).replaceAll("(/name/nm[^/]+/).*","$1")), ""));
						} else if (location.startsWith("http://www.imdb.com/title/tt")) {
							results.add(new Role(new ImdbWebObjectRef(1,
								URLDecoder.decode(searchstring.replaceAll(".*q=","") ,"utf-8"),
								location.substring(19).replaceAll("(/title/tt[^/]+/).*","$1")), ""));
						}
					}
				}

				String line = null;
				// grep for lines with something that resembles person links
				Pattern patresult = Pattern.compile(".*Displaying [0-9]+ Result.*");
				// pattitle captures the /title/tt ref, the link text and any plain text after the
				// link (such as a year); patperson requires the link to be followed only by
				// spaces, parentheses or roman numerals, then a <small> part.
				Pattern pattitle = Pattern.compile(".*<a href=\"(/title/tt[^/]+/)[^\"]+\"[^>]*>([^<]+)</a>([^<]*)<.*");
				Pattern patperson = Pattern.compile(".*<a href=\"(/name/nm[^/]+/)[^\"]+\"[^>]*>([^<]+</a>[ ()IVX]+)(<small>.*</small>).*");
				// Everything up to the line containing "A search for" is skipped; if that text
				// never appears, the stream is used up here and the result stays empty apart from
				// any redirect match.
				while ((line = br.readLine()) != null && line.indexOf("A search for") < 0)
					continue;
				while ((line = br.readLine()) != null) {
					Matcher matchres = patresult.matcher(line);
					Matcher matchtitle = pattitle.matcher(line);
					Matcher matchperson = patperson.matcher(line);
					// Several results can share one HTML line, so a matching line is split on
					// "<li>" and each fragment is tested again, title first, then person.
					if (matchres.matches() || matchtitle.matches() || matchperson.matches()) {
						String[] lines = line.split("\\<li\\>");
						for (int linenum = 0; linenum < lines.length; linenum++) {
							String thisline = lines[linenum];
							matchtitle = pattitle.matcher(thisline);
							if (matchtitle.matches()) {
								// Link text plus trailing text, for example "Heat" and " (1995)",
								// gives the entry name "Heat (1995)".
								String name = Translate.decode(matchtitle.group(2).trim() + matchtitle.group(3));
								results.add(new Role(new ImdbWebObjectRef(1,
									Translate.decode(name),
									matchtitle.group(1)),
									""));
							} else {
								matchperson = patperson.matcher(thisline);
								if (matchperson.matches()) {
									// Group 2 includes the closing </a> and any numeral suffix, so
									// stripping tags turns "Name</a> (I)" into "Name (I)"; the
									// <small> text becomes the role's part.
									String name = Translate.decode(matchperson.group(2).replaceAll("<[^>]+>", "").trim());
									String part = Translate.decode(matchperson.group(3).replaceAll("<[^>]+>", "").trim());
									results.add(new Role(new ImdbWebObjectRef(0,
										Translate.decode(name), matchperson.group(1)), part));
								}
							}
						}
					}
				}

				br.close();
				isr.close();
				is.close();
			} catch (Throwable e) 
			{
				throw new DbFailureException(e);
			}
		}
		// Only non-empty results are stored, so a search with no hits is fetched again next time;
		// on a cache hit the same vector is simply stored again.
		if (results != null && results.size() > 0) {
			searchCache.addSearch(searchstring, results);
		}
		return results;
	}
	
	/**
	 * Builds a DbPersonObject from the maindetails page (name, image, birth date, filmographies)
	 * and then the bio page; either fetch failing throws DbFailureException, and work queued
	 * between them still runs.
	 */
	public DbPersonObject getPerson(ImdbWebObjectRef ref) throws DbFailureException {
		URL imageurl = null;
		DbPersonObject obj = new DbPersonObject(ref);
		// Set when any filmography entry is a TV episode, which triggers the separate episode
		// filmography update after the page is read.
		boolean getEpisodeFilmography = false;
		
		// get main details
		try {
			// The refs produced by searchImdb end in '/', so the path becomes
			// "/name/nm123/maindetails".
			URL url = new URL("http",
					"www.imdb.com",
					-1,
					ref.getImdbRef() + "maindetails");

			obj.imdbUrl = url.toString();
			System.out.println("IMDB getting URL:" + url.toString());

			URLConnection conn = url.openConnection();
			conn.setDefaultUseCaches(true);
			conn.setUseCaches(true);
			InputStream is = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);

			String line = null;
			int state = IMDB_BEFORE_SECTION;
			
			Pattern filmogl  = Pattern.compile("<p><small><i>Filmography as:</i>.*");
			while(true) 
			{
				line = br.readLine();
				if (null == line)
				{
					break;
				}
				switch (state)
				{
				case IMDB_BEFORE_SECTION:
					{
						int p = line.indexOf("<p><h1><strong class=\"title\">");
						if (p > 0)
						{
							// 29 is the length of the h1/strong marker, so the name is the text
							// from just after it up to the next '<'.
							obj.setName(Translate.decode(line.substring(p+29, line.indexOf("<", p+29)).trim()));
						} else if (line.trim().startsWith("<a name=\"headshot\" href=\"photogallery\">"))
						{
							// The picture state examines only the next line, so the <img> must
							// immediately follow the headshot anchor.
							state = IMDB_IN_PERSONPIC;
						} else if (line.startsWith("<dt><div class=\"ch\">Date of birth"))
						{
							state = IMDB_BEFORE_DOB;
						} else 
						{
							// All filmography sections arrive on one line; each piece after
							// "Filmography as:" is one category, such as "Actor", taken from the
							// anchor before "- filmography".
							Matcher m = filmogl.matcher(line);
							if (m.matches())
							{
								// this line is FULL of Filmography records, let's pull them out quickly
								String[] lines = line.split("<p><small><i>Filmography as:");
								Pattern filmogp  = Pattern.compile(".*<b><a name=\"[^\"]+\">([^<]+)</a> *- *filmography</b>.*");
								for (int linenum=0; linenum < lines.length; linenum++) {
									Matcher mf = filmogp.matcher(lines[linenum]);
									if (mf.matches()) {
										Filmography filmog = new Filmography(Translate.decode(mf.group(1)));
										obj.filmographies.add(filmog);
										String[] roles = lines[linenum].split("</*li>");
										// Group 1 is the href, group 2 is the link text up to the
										// first "....", and group 3 is the role text from the four
										// dots to the next tag; the NoRole variants leave group 3
										// empty, and the episode variants start just after the
										// "/title/tt" removed by the split below.
										Pattern filmogitem  = Pattern.compile("<a[^>]*href=\"([^\"]+)\">([^<]+</a>.*?)(\\.\\.\\.\\.[^<]*).*");
										Pattern filmogitemNoRole  = Pattern.compile("<a[^>]*href=\"([^\"]+)\">([^<]+</a>.*)().*");
										Pattern episodeInfo = Pattern.compile("([^\"]+)\">([^<]+</a>.*?)(\\.\\.\\.\\.[^<]*).*");
										Pattern episodeInfoNoRole = Pattern.compile("([^\"]+)\">([^<]+</a>.*)().*");
										//(<a href=[^>]*>5 more</a>)
										Pattern moreEpisodePat = Pattern.compile(".*\\(<a href=[^>]*>(\\d+) more</a>\\).*");
										for (int rolenum = 0; rolenum < roles.length; rolenum++)
										{
											Matcher mr = filmogitem.matcher(roles[rolenum]);
											if (!mr.matches()) {
												mr = filmogitemNoRole.matcher(roles[rolenum]);
											}
											if (!mr.matches()) {
												continue;
											}
											if (roles[rolenum].indexOf("<small>TV&#160;Episode</small>") >= 0) {
												getEpisodeFilmography = true;
												String title = mr.group(2);
												// Any "<br>" after the series name begins the
												// episode list, so the series title is cut there.
												if (title.indexOf("<br>") > 0) {
													title = mr.group(2).substring(0, mr.group(2).indexOf("<br>"));
												}
												title = Translate.decode(title.replaceAll("<[^>]+>","")).replaceAll("[\u00a0\\s ]+", " ").trim();
												// episodes follow the series link, each as "<br>&nbsp;...- <a href="/title/tt...">"
												String[] episodes = roles[rolenum].split("<br>(&nbsp;)*- <a href=\"/title/tt");
												// episodes[0] is the series part, so counting starts
												// at index 1; only the first matched episode's name,
												// ref and role are kept.
												int numepisodes = 0;
												String firstepisodeName = null;
												String firstepisodeRole = null;
												String firstepisodeRef = null;
												for (int epnum=1; epnum < episodes.length; epnum++)
												{
													Matcher me = episodeInfo.matcher(episodes[epnum]);
													if (!me.matches()) {
														me = episodeInfoNoRole.matcher(episodes[epnum]);
													}
													if (me.matches()) {
														numepisodes++;
														if (numepisodes==1) {
															firstepisodeName = Translate.decode(me.group(2).replaceAll("<small>TV&#160;Episode</small>", "").replaceAll("<[^>]+>", "")).replaceAll("[\u00a0\\s ]+", " ").trim();
															// The split removed "/title/tt" from each episode
															// piece, so it is put back to rebuild the ref.
															firstepisodeRef = "/title/tt" + me.group(1);
															// Role cleanup example: ".... Bob ... aka Robert"
															// loses " ... aka Robert", then ".... " becomes a
															// space, and trimming leaves "Bob".
															firstepisodeRole = Translate.decode(me.group(3).replaceAll("<[^>]+>","").replaceAll("[. ]{2,}aka.*","").replaceAll("[. ]{2,}"," ")).replaceAll("[\u00a0\\s ]+", " ").trim();
														}
													}
												}
												Matcher moreEpisodesMat = moreEpisodePat.matcher(roles[rolenum]);
												if (moreEpisodesMat.matches()) {
													try {
														// If the count cannot be parsed, only the listed
														// episodes are counted.
														numepisodes += Integer.parseInt(moreEpisodesMat.group(1));
													} catch (NumberFormatException ex) {
														// just continue on without showing more..
													}
												}
												// Exactly one episode yields "Series -- Episode"
												// pointing at the episode ref; any other count, for
												// example 2 listed plus "(5 more)", yields "Series
												// (7 episodes)" pointing at the series ref with the
												// series-level role.
												if (numepisodes==1) {
													Role role = new Role(new ImdbWebObjectRef(1,
															title + " -- " + firstepisodeName, firstepisodeRef),
															firstepisodeRole);
													filmog.addRole(role);													
												} else {
													Role role = new Role(new ImdbWebObjectRef(1,
															title + " (" + numepisodes + " episodes)", mr.group(1)),
															Translate.decode(mr.group(3).replaceAll("<[^>]+>","").replaceAll("[. ]{2,}aka.*","").replaceAll("[. ]{2,}"," ")).replaceAll("[\u00a0\\s ]+", " ").trim());
													filmog.addRole(role);
													getEpisodeFilmography = true;
												}
											} else {
												// Non-episode credit: the link text with tags
												// stripped and whitespace (including no-break
												// spaces) collapsed becomes the title, and group 3
												// is cleaned as shown for episodes.
												Role role = new Role(new ImdbWebObjectRef(1,
														Translate.decode(mr.group(2).replaceAll("<[^>]+>","")).replaceAll("[\u00a0\\s ]+", " ").trim(), mr.group(1)),
														Translate.decode(mr.group(3).replaceAll("<[^>]+>","").replaceAll("[. ]{2,}aka.*","").replaceAll("[. ]{2,}"," ")).replaceAll("[\u00a0\\s ]+", " ").trim());
												filmog.addRole(role);
											}
										}
									}
								}
								state = IMDB_BEFORE_SECTION;
							}
						}
					}
					break;
				case IMDB_IN_PERSONPIC:
					{
						// <img border="0" src="http://ia.media-imdb.com/images/M/MV5BMTcwNTE4MTUxMl5BMl5BanBnXkFtZTcwMDIyODM4OA@@._V1._SY314_SX400_.jpg">
						if (line.trim().startsWith("<img border=\"0\" src=\""))
						{
							// Adding 5 skips 'src="'; the URL runs to the next quote.
							int start = line.indexOf("src=\"") + 5;
							imageurl = new URL(line.substring(start, line.indexOf("\"",start+1)));
						}
						state = IMDB_BEFORE_SECTION;
					}
					break;
				// Birth date lines are stripped of tags and joined with spaces until a line
				// starting "</dd>"; a line starting "<dd>" is skipped entirely, whatever else it
				// holds.
				case IMDB_BEFORE_DOB:
					if (line.startsWith("</dd>"))
					{
						state = IMDB_BEFORE_SECTION;
					} else if (!line.startsWith("<dd>")) {
						line = line.replaceAll("<[^>]+>","");
						if (line.length()>0)
						{
							if (obj.dob==null)
							{
								obj.dob = Translate.decode(line);
							} else {
								obj.dob += " " + Translate.decode(line);
							}
						} 
					}
					break;
				}
			}
			br.close();
			isr.close();
			is.close();
		} catch (Throwable e) {
			throw new DbFailureException(e);
		}
		
		// Starting the episode and image updates is left to separate classes, which are given the
		// finished object and its ref.
		if (getEpisodeFilmography)
		{
			// get EPISODE info
			new ImdbWebPersonUpdateEpisodeFilmog(obj, ref);
		}
		if (imageurl != null) {
			new ImdbWebUpdateImage(obj, ref, imageurl);
		}
		// Second page: the bio sections, each starting with a "<dt class=\"ch\">" header line.
		try {
			// now get BIO info
			URL url = new URL("http",
					"www.imdb.com",
					-1,
					ref.getImdbRef() + "bio");

			URLConnection conn = url.openConnection();
			conn.setDefaultUseCaches(true);
			conn.setUseCaches(true);
			InputStream is = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);

			String line = null;
			int state = IMDB_BEFORE_SECTION;

			while(true) 
			{
				line = br.readLine();
				if (null == line)
				{
					break;
				}
				switch (state)
				{
				case IMDB_BEFORE_SECTION:
					{
						if (line.startsWith("<dt class=\"ch\">Birth name"))
						{
							state = IMDB_BIRTHNAME;
						} else if (line.startsWith("<dt class=\"ch\">Nickname"))
						{
							state = IMDB_NICKNAME;
						} else if (line.startsWith("<dt class=\"ch\">Height"))
						{
							state = IMDB_HEIGHT;
						} else if (line.startsWith("<dt class=\"ch\">Mini biography"))
						{
							state = IMDB_MINIBIO;
						} else if (line.startsWith("<dt class=\"ch\">Spouse"))
						{
							state = IMDB_MARRIED;
						} else if (line.startsWith("<dt class=\"ch\">Trade mark"))
						{
							state = IMDB_TRADEMARK;
						} else if (line.startsWith("<dt class=\"ch\">Trivia"))
						{
							state = IMDB_TRIVIA;
						} else if (line.startsWith("<dt class=\"ch\">Personal quotes"))
						{
							state = IMDB_QUOTES;
						}
					}
					break;
				// Each single-value section takes the tag-stripped text of its "<dd>" line and
				// returns to scanning once a line holds "</dd>" past its first character.
				case IMDB_BIRTHNAME:
					if (line.startsWith("<dd>")) {
						obj.birthname = Translate.decode(line.replaceAll("<[^>]+>","").trim());
					}
					if (line.indexOf("</dd>")>0) {
						state = IMDB_BEFORE_SECTION;
					}
					break;
				case IMDB_NICKNAME:
					if (line.startsWith("<dd>")) {
						obj.nickname = Translate.decode(line.replaceAll("<[^>]+>","").trim());
					}
					if (line.indexOf("</dd>")>0) {
						state = IMDB_BEFORE_SECTION;
					}
					break;
				case IMDB_HEIGHT:
					if (line.startsWith("<dd>")) {
						obj.height = Translate.decode(line.replaceAll("<[^>]+>","").trim());
					}
					if (line.indexOf("</dd>")>0) {
						state = IMDB_BEFORE_SECTION;
					}
					break;
				case IMDB_MINIBIO:
					if (obj.biography == null) {
						if (line.startsWith("<dd>")) {
							// Only the first "<dd>" line becomes the biography; runs of CRLF
							// become a blank line between paragraphs.
							obj.biography = Translate.decode(line.replaceAll("<[^>]+>","").replaceAll("(\r\n)+", "\r\n \r\n").trim());
						}
					}
					if (line.indexOf("</dd>")>0) {
						state = IMDB_BEFORE_SECTION;
					}
					break;
				case IMDB_MARRIED:
					// each spouse is a table row, its details are the row's cells
					if (line.startsWith("<tr>"))
					{
						// The first spouse row starts the text as "" so there is no leading break,
						// and each later row starts a new CRLF-separated line; each cell line is
						// appended after a space.
						if (obj.married != null) {
							obj.married += "\r\n";
						} else {
							obj.married = "";
						}
					}
					if (line.startsWith("<td")) {
						obj.married = (obj.married + " " + Translate.decode(line.replaceAll("<[^>]+>",""))).trim(); 
					}
					if (line.indexOf("</dd>")>0) {
						state = IMDB_BEFORE_SECTION;
					}
					break;
				case IMDB_TRADEMARK:
					if (line.startsWith("<dd>"))
					{
						// Replacing "</p><p" with a blank line plus "<p " keeps a tag for the
						// strip that follows, so paragraphs end up separated by an empty line.
						obj.trademark = Translate.decode(line.replaceAll("</p><p", "\r\n \r\n<p ").replaceAll("<[^>]+>", "").trim());
					}
					if (line.indexOf("</dd>")>0) {
						state = IMDB_BEFORE_SECTION;
					}
					break;
				case IMDB_TRIVIA:
					if (line.startsWith("<dd>")) {
						// Paragraph breaks become CRLF and then "\r\n ----\r\n", so each trivia
						// item is followed by a "----" divider line.
						obj.trivia = Translate.decode(line.replaceAll("</p><p", "\r\n<p ").replaceAll("<[^>]+>", "").replaceAll("(\r\n)+", "\r\n ----\r\n").trim());
					}
					if (line.indexOf("</dd>")>0) {
						state = IMDB_BEFORE_SECTION;
					}
					break;
				case IMDB_QUOTES:
					if (line.startsWith("<dd>")) {
						obj.quotes = Translate.decode(line.replaceAll("</p><p", "\r\n \r\n<p ").replaceAll("<[^>]+>", "").replaceAll("(\r\n)+", "\r\n ----\r\n").trim());
					}
					if (line.indexOf("</dd>")>0) {
						state = IMDB_BEFORE_SECTION;
					}
					break;
				// No states other than these are set on this page; any other value goes back to
				// scanning.
				default:
					state = IMDB_BEFORE_SECTION;
				}
			}
			br.close();
			isr.close();
			is.close();
		} catch (Throwable e) {
			throw new DbFailureException(e);
		}

		return obj;
	}
	
	/**
	 * Builds a DbTitleObject from the combined page (name, year, poster, credits, rating, series,
	 * air date, genres, certification, cast and crew), then starts the separate summary, trivia,
	 * quotes and locations updates.
	 */
	public DbTitleObject getTitle(ImdbWebObjectRef ref) throws DbFailureException {
		URL imageurl = null;
		DbTitleObject obj = new DbTitleObject(ref);
		try {
			URL url = new URL("http",
					"www.imdb.com",
					-1,
					ref.getImdbRef() + "combined");

			obj.imdbUrl = url.toString();
			System.out.println("IMDB getting URL:" + url.toString());


			URLConnection conn = url.openConnection();
			conn.setDefaultUseCaches(true);
			conn.setUseCaches(true);
			InputStream is = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);

			String line = null;
			// Ensures the episodes update is started at most once, even if several lines link to
			// "episodes".
			boolean gotEpisodes = false;
			int state = IMDB_BEFORE_SECTION;
			// Group 1 is the /name/nm ref, group 2 is the person's link text, and group 3 is the
			// third table cell (the character or job).
			Pattern castmatch = Pattern.compile(".*href=\"(/name/nm[^\"]+)\"[^>]*>([^<]+)</a></td><td[^>]*>[^<]*</td><td valign=\"[a-z]+\">(.*)</td>.*");
			while(true) 
			{
				line = br.readLine();
				if (null == line)
				{
					break;
				}
				switch (state)
				{
				case IMDB_BEFORE_SECTION:
					{
						//<small>(<a href="episodes">Complete series</a>)</small>
						if (gotEpisodes == false && line.indexOf("<a href=\"episodes\">") >= 0) {
							// The episodes update is constructed as soon as the link is seen,
							// before the rest of this page has been parsed.
							gotEpisodes = true;
							new ImdbWebTitleUpdateEpisodes(obj, ref);
						} else if (line.indexOf("<title>") >= 0)
						{
							//<title>Culb (2010 Video)</title>
							obj.setName(Translate.decode(line.replaceAll("<[^>]+>","")).replaceAll("[\u00a0\\s ]+", " ").trim());
							// The year is the digits inside parentheses: "<title>Heat
							// (1995)</title>" gives "1995"; if no parentheses hold only digits,
							// replaceAll changes nothing and the year holds the whole title text.
							obj.year = Translate.decode(line.replaceAll("<[^>]+>","")).replaceAll("[\u00a0\\s ]+", " ").replaceAll(".*\\(([\\d]+)\\).*","$1").trim();
						}  else if(line.matches(".*<a[^>]*name=\"poster\"[^>]*>.*<img[^>]*src=.*")) 
						{
								// src is searched from the <img tag onward, and adding 5 skips
								// 'src="'.
								int imgindex = line.indexOf("<img");
								int srcindex = line.substring(imgindex).indexOf("src=\"");
								imageurl = new URL(line.substring(imgindex+srcindex+5, line.indexOf("\"", imgindex+srcindex+5))); 
								// Both the poster and the no-poster markers lead into the
								// top-credits block that follows them.
								state = IMDB_IN_TOPCREDITS;
						} else if(line.matches(".*<a[^>]*title=\"Poster Not Submitted\"[^>]*>.*")) 
						{
							state = IMDB_IN_TOPCREDITS;							
						} else if (line.startsWith("<b class=\"ch\">User Rating:"))
						{
							state = IMDB_RATING;
						} else if (line.indexOf("<b class=\"ch\">TV Series:</b>") >= 0)
						{
							//<a href="/series/tt0106157" class="tn15more">The Super Friends Hour</a></div>
							Pattern pat = Pattern.compile(".*?<a +href=\"([^\"]+)\"[^>]*>(.*?)</a>.*");
							// The non-greedy match takes the first anchor on the line as the
							// series link and name.
							Matcher mat = pat.matcher(line);
							if (mat.matches())
							{
								obj.seriesRef = new ImdbWebObjectRef(1,
									Translate.decode(mat.group(2).replaceAll("<[^>]+>", "")).replaceAll("[\u00a0\\s ]+", " ").trim(),
									mat.group(1));
							}
						} else if (line.indexOf("<b class=\"ch\">Original Air Date:</b>") >= 0)
						{
							state = IMDB_IN_ORIG_AIRDATE;
						} else if (line.startsWith("<b class=\"ch\">Genre:"))
						{
							state = IMDB_GENRE;
						} else if (line.startsWith("<b class=\"ch\">Runtime:"))
						{
							state = IMDB_RUNTIME;
						} else if (line.startsWith("<b class=\"ch\">Certification:"))
						{
							state = IMDB_CERT;
						} else if (line.startsWith("<b class=\"ch\">Tagline:</b>")) {
							// Keeps the text after the Tagline header up to the next tag.
							obj.tagLines = Translate.decode(line.replaceAll("<b class=\"ch\">Tagline:</b>\\s*([^<]+).*","$1")).trim();
						} else if (line.startsWith("<b class=\"ch\"><a href=\"/mpaa\">MPAA</a>:</b>")) {
							obj.mpaa_rating = Translate.decode(line.replaceAll("<b class=\"ch\"><a href=\"/mpaa\">MPAA</a>:</b>\\s*([^<]+).*","$1")).trim();
						} else if (line.indexOf("<b class=\"blackcatheader\">Cast</b>") > 0)
						{
								// the cast and crew tables arrive on one line: split it into
								// table rows and table starts/ends, then walk through them
								line = line.replaceAll("</tr>", "</tr>\r\n");
								// "$0" re-inserts the matched "<table" or "</table" after the new
								// line break, so each table start or end begins its own piece.
								line = line.replaceAll("</*table", "\r\n$0");
								String lines[] = line.split("\r\n");
								// The inner loop reuses the outer state variable, which is
								// IMDB_BEFORE_SECTION on entry; in_CAST marks being inside one
								// person table.
								final int in_CAST = IMDB_PERSONLIST;
								Vector personlist = null;
								String persontype = null;
								for (int n=0; n < lines.length; n++)
								{
									String myline = lines[n];
									switch (state)
									{
									// The anchor before each table picks the list and default job:
									// cast goes to obj.cast with no job, and all crew kinds share
									// obj.originators, each tagged Director, Producer, Writer,
									// Editor or Composer.
									case IMDB_BEFORE_SECTION:
										if (myline.indexOf("<b class=\"blackcatheader\">Cast</b>") > 0)
										{
											state = in_CAST;
											if (obj.cast == null) {
												obj.cast = new Vector();
											}
											personlist = obj.cast;
											persontype = null;
										} else if (myline.indexOf("a name=\"directors\"") > 0) {
											state = in_CAST;
											if (obj.originators == null) {
												obj.originators = new Vector();
											}
											personlist = obj.originators;
											persontype = "Director";
										} else if (myline.indexOf("a name=\"producers\"") > 0) {
											state = in_CAST;
											if (obj.originators == null) {
												obj.originators = new Vector();
											}
											personlist = obj.originators;
											persontype = "Producer";
										} else if (myline.indexOf("a name=\"writers\"") > 0) {
											state = in_CAST;
											if (obj.originators == null) {
												obj.originators = new Vector();
											}
											personlist = obj.originators;
											persontype = "Writer";
										} else if (myline.indexOf("a name=\"editors\"") > 0) {
											state = in_CAST;
											if (obj.originators == null) {
												obj.originators = new Vector();
											}
											personlist = obj.originators;
											persontype = "Editor";
										} else if (myline.indexOf("a name=\"music_original\"") > 0
												|| myline.indexOf("a name=\"music_non_original\"") > 0) {
											state = in_CAST;
											if (obj.originators == null) {
												obj.originators = new Vector();
											}
											personlist = obj.originators;
											persontype = "Composer";
										}
										break;
									case in_CAST:
										if (myline.indexOf("href=\"/name/nm") >= 0)
										{
											Matcher ma = castmatch.matcher(myline);
											if (ma.matches())
											{
												// A crew row with an empty third cell becomes
												// "Director", and one reading "(uncredited)" becomes
												// "Director (uncredited)"; cast rows keep the cell
												// text as is.
												String rolename = Translate.decode(ma.group(3).replaceAll("<[^>]+>","")).replaceAll("[\u00a0\\s ]+", " ").trim();
												if (rolename.length()==0 && persontype != null) {
													rolename = persontype;
												} else if (rolename.startsWith("(") && persontype != null) {
													rolename = persontype + " " + rolename;
												}
												personlist.add(new Role(new ImdbWebObjectRef(0,
													Translate.decode(ma.group(2).replaceAll("<[^>]+>","")).replaceAll("[\u00a0\\s ]+", " ").trim(),
													ma.group(1)), rolename));
											}
										}
										// The closing table tag was split onto the start of its
										// own piece, so finding it ends the current list.
										if (myline.indexOf("</table") >= 0)
										{
											state = IMDB_BEFORE_SECTION;
											personlist = null;
											persontype = null;
										}
										break;
									}
								}
							}
					}
					break;
				case IMDB_RATING:
					// Stores a line such as "7.5/10", tags stripped; the state keeps reading until
					// a line containing "Vote Here".
					if (line.matches(".*[0-9.][0-9.]+/10.*")) {
						obj.rating = Translate.decode(line.replaceAll("<[^>]+>","").trim());
					}
					if (line.indexOf("Vote Here")>0) {
						state = IMDB_BEFORE_SECTION;
					}
					break;
				case IMDB_RUNTIME:
					// The line after the header is stored unchanged, including any markup.
					obj.runningtime = line;
					state = IMDB_BEFORE_SECTION;
					break;
				case IMDB_IN_TOPCREDITS:
					{
						// Each category header starts a new CRLF-separated line in topCredits;
						// lines before the first header are dropped because topCredits is still
						// null.
						if (line.indexOf("<b class=\"blackcatheader\">") >= 0)
						{
							if (obj.topCredits == null) {
								obj.topCredits = "";
							} else {
								obj.topCredits += "\r\n";
							}
						}
						if (obj.topCredits != null && line.trim().length()>0) {
							obj.topCredits += Translate.decode(line.replaceAll("<[^>]+>","").trim()) + " ";
						}
						if (line.indexOf("</table>")>0) {
							state = IMDB_BEFORE_SECTION;
						}
					}
					break;
				case IMDB_CERT:
					// The greedy ".*" takes the last "USA:" entry, so "Canada:PG / USA:PG-13</a>"
					// gives "PG-13"; a line without "USA:" is kept whole.
					obj.usa_rating = Translate.decode(line.replaceAll(".*USA:([^<]+)<.*","$1").trim()); 
					state = IMDB_BEFORE_SECTION;
					break;
				case IMDB_IN_ORIG_AIRDATE:
					// Air date text is gathered across lines, with whitespace collapsed, until a
					// line containing "<br>".
					if (line.indexOf("<br>") >= 0)
					{
						state = IMDB_BEFORE_SECTION;
					} else {
						if (obj.airingDate == null) {
							obj.airingDate = Translate.decode(line.replaceAll("<[^>]+>", "")).replaceAll("[\u00a0\\s ]+", " ").trim();
						} else {
							obj.airingDate = (obj.airingDate + " " + Translate.decode(line.replaceAll("<[^>]+>",""))).replaceAll("[\u00a0\\s ]+", " ").trim();
						}
					}
					break;
				case IMDB_GENRE:
					{
						// <b class="ch">Genre:</b> <a href="http://www.imdb.com/Sections/Genres/Adventure/">Adventure</a> / <a href="http://www.imdb.com/Sections/Genres/Comedy/">Comedy</a> / <a href="http://www.imdb.com/Sections/Genres/Family/">Family</a><br>
						String genres[] = line.split("</a> / <a ");
						// The line after the header is split between links, and each piece is
						// reduced to the path segment after /Sections/Genres/, giving for example
						// {"Adventure", "Comedy", "Family"}.
						for (int i=0; i<genres.length; i++)
						{
							genres[i] = genres[i].replaceAll(".*/Sections/Genres/([^/]+).*", "$1");
						}
						obj.genres = genres;
						state = IMDB_BEFORE_SECTION;
					}
					break;
				}
			}
			br.close();
			isr.close();
			is.close();
		} catch (Throwable e) {
			throw new DbFailureException(e);
		}

		// These follow-up updates start only after the combined page has been fully read and its
		// streams closed.
		if (imageurl != null) {
			new ImdbWebUpdateImage(obj, ref, imageurl);
		}

		new ImdbWebTitleUpdateSummary(obj, ref);
		new ImdbWebTitleUpdateTrivia(obj, ref);
		new ImdbWebTitleUpdateQuotes(obj, ref);
		new ImdbWebTitleUpdateLocations(obj, ref);
		
		return obj;
	}
}
