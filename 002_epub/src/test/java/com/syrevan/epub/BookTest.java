/*
 * Robolectric tests of the book parser: each test writes a small unpacked EPUB into a temporary
 * folder and checks what Book reads from it. The first covers an EPUB 3 package with a nav
 * document, rendition metadata, a guide and a media overlay. The second covers an EPUB 2 package
 * with a nested NCX and iBooks display options. The third checks the exceptions thrown when the
 * file name, container.xml or the OPF is absent. The write helper is also used by the server and
 * fixed-layout tests.
 */
package com.syrevan.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Parent directories are created first, so a nested path such as META-INF/container.xml can be
	 * written into an empty folder; text is stored as UTF-8.
	 */
	static void write(File root, String path, String text) throws Exception {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Every test package's OPF is reached through this path, relative to the book folder.
	 */
	static final String CONTAINER = "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>";

	/**
	 * The temp root is baseDirectory, and the tests write the unpacked files into its book folder,
	 * alongside the fileName book.epub.
	 */
	private Book book(File base) {
		Book book = new Book(true);
		book.fileName = "book.epub";
		book.baseDirectory = base.getPath();
		return book;
	}

	/** EPUB 3: rendition metadata, nav document, linear="no", guide, RTL, SMIL (a seq with no id or type), cover found by its manifest id; getXML. */
	@Test public void parsesEpub3ModelWithNavAndMediaOverlay() throws Exception {
		File b = new File(tmp.getRoot(), "book");
		write(b, "META-INF/container.xml", CONTAINER);
		write(b, "OEBPS/content.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\">"
				+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Three</dc:title>"
				+ "<meta property=\"rendition:layout\">pre-paginated</meta><meta property=\"rendition:spread\">landscape</meta>"
				+ "<meta property=\"rendition:orientation\">portrait</meta></metadata><manifest>"
				+ "<item id=\"toc\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
				+ "<item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\" media-overlay=\"m1\"/>"
				+ "<item id=\"notes\" href=\"notes.xhtml\" media-type=\"application/xhtml+xml\"/>"
				+ "<item id=\"c2\" href=\"c2.xhtml\" media-type=\"application/xhtml+xml\"/>"
				+ "<item id=\"m1\" href=\"c1.smil\" media-type=\"application/smil+xml\"/>"
				+ "<item id=\"cover-image\" href=\"img/c.png\" media-type=\"image/png\"/></manifest>"
				+ "<spine page-progression-direction=\"rtl\"><itemref idref=\"c1\"/><itemref idref=\"notes\" linear=\"no\"/><itemref idref=\"c2\"/></spine>"
				+ "<guide><reference type=\"toc\" title=\"Contents\" href=\"nav.xhtml\"/></guide></package>");
		// The DOCTYPE names a DTD file that does not exist, so the parse succeeds only if the DTD
		// is not fetched.
		write(b, "OEBPS/nav.xhtml", "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"missing.dtd\">"
				+ "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><nav><ol><li><a href=\"c1.xhtml#p1\">One</a></li>"
				+ "<li><a href=\"c2.xhtml\">Two</a></li></ol></nav></body></html>");
		// Three pars: one inside seq s1, one directly under body, and one inside a seq with
		// neither id nor epub:type. clipBegin mixes clock syntax (0:00:01.500) with plain seconds
		// (2.5).
		write(b, "OEBPS/c1.smil", "<smil xmlns=\"http://www.w3.org/ns/SMIL\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><body>"
				+ "<seq id=\"s1\" epub:textref=\"c1.xhtml\" epub:type=\"chapter\"><par id=\"p1\"><text src=\"c1.xhtml#w1\"/>"
				+ "<audio src=\"a.mp3\" clipBegin=\"0:00:01.500\" clipEnd=\"2.5\"/></par></seq>"
				+ "<par id=\"p2\"><text src=\"c1.xhtml#w2\"/><audio src=\"a.mp3\" clipBegin=\"2.5\" clipEnd=\"4\"/></par>"
				+ "<seq epub:textref=\"c1.xhtml#w3\"><par><text src=\"c1.xhtml#w3\"/><audio src=\"a.mp3\" clipBegin=\"4\" clipEnd=\"5\"/></par></seq></body></smil>");
		String gujarati = "<p>ગુજરાતી</p>".repeat(400);	// its 3-byte letters straddle the 4 KB reads
		write(b, "OEBPS/long.xhtml", gujarati);

		Book book = book(tmp.getRoot());
		// In this test, parseXML leaves the table of contents to a posted task, so the navMap
		// asserts below depend on the idle that follows.
		book.parseXML(0);
		shadowOf(Looper.getMainLooper()).idle(); // PostParseTask: table of contents and chapter titles

		assertEquals("Three", book.title);
		assertTrue(book.isFixedLayout && book.isRTL);
		// The rendition:spread value landscape and the rendition:orientation value portrait map to
		// these Book constants.
		assertEquals(Book.SpreadLandscape, book.spread);
		assertEquals(Book.OrientationPortrait, book.orientation);
		// All six manifest items count, including the nav, SMIL and image items.
		assertEquals(6, book.manifest.size());
		// Only the two linear itemrefs stay in the spine; the linear="no" item goes to
		// spineForLinearNo instead.
		assertEquals(2, book.spine.size());
		assertEquals("notes", ((SpineItem) book.spineForLinearNo.get(0)).idref);
		assertEquals("Contents", ((GuideReference) book.guide.get(0)).title);
		assertEquals("cover-image", book.coverItem.id);

		assertEquals(2, book.navMap.getSize());
		NavPoint two = book.navMap.getNavPoint(1);
		assertEquals("Two", two.text);
		// c2.xhtml is spine index 1, not 2, because notes is not in the linear spine.
		assertEquals(1, two.chapterIndex);
		// The #p1 fragment of the href is kept without its hash sign.
		assertEquals("p1", book.navMap.getNavPoint(0).hashLocation);
		assertEquals("One", book.getChapterTitle(0));
		assertEquals("Two", book.getChapterTitle(1));

		SpineItem first = (SpineItem) book.spine.get(0);
		assertTrue(first.hasMediaOverlay);
		// flatten gives the pars in document order whatever their seq nesting: w1, w2, w3.
		java.util.ArrayList pars = book.parseMediaOverlay(first).flatten();
		assertEquals(3, pars.size());
		Parallel p = (Parallel) pars.get(0);
		assertEquals("c1.xhtml#w1", p.info.textSrc);
		// 0:00:01.500 reads as 1 s plus 500 ms, which is 1500; the plain 2.5 of clipEnd becomes
		// 2500.
		assertEquals(1500, p.timing.msBegin);
		assertEquals(2500, p.timing.msEnd);
		assertEquals(4000, ((Parallel) pars.get(1)).timing.msEnd);
		assertTrue(p.isEqual((Parallel) book.parseMediaOverlay(first).flatten().get(0)));	// the same clip, read again
		assertEquals(5000, ((Parallel) pars.get(2)).timing.msEnd);	// in a seq with no id or epub:type
		// The long Gujarati file must come back byte-for-byte equal, so letters split between two
		// reads have to be joined again.
		assertEquals(gujarati, book.getXML(new File(b, "OEBPS/long.xhtml").getPath()));
	}

	/** EPUB 2: nested NCX with a DOCTYPE (no DTD is fetched), iBooks display options, chapter titles from the NCX. */
	@Test public void parsesNcxAndDisplayOptions() throws Exception {
		File b = new File(tmp.getRoot(), "book");
		write(b, "META-INF/container.xml", CONTAINER);
		// A platform named * with fixed-layout set to true makes the book fixed layout without any
		// rendition metadata.
		write(b, "META-INF/com.apple.ibooks.display-options.xml", "<display_options><platform name=\"*\">"
				+ "<option name=\"fixed-layout\">true</option></platform></display_options>");
		// This package has no version attribute and no nav item; the spine's toc attribute names
		// the NCX.
		write(b, "OEBPS/content.opf", "<package><metadata/><manifest>"
				+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
				+ "<item id=\"a\" href=\"a.xhtml\" media-type=\"application/xhtml+xml\"/>"
				+ "<item id=\"b\" href=\"b.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
				+ "<spine toc=\"ncx\"><itemref idref=\"a\"/><itemref idref=\"b\"/></spine></package>");
		write(b, "OEBPS/toc.ncx", "<!DOCTYPE ncx PUBLIC \"-//NISO//DTD ncx 2005-1//EN\" \"missing.dtd\"><ncx><navMap>"
				+ "<navPoint><navLabel><text>Part</text></navLabel><content src=\"a.xhtml\"/>"
				+ "<navPoint><navLabel><text>Section</text></navLabel><content src=\"a.xhtml#s\"/></navPoint></navPoint>"
				+ "<navPoint><navLabel><text>End</text></navLabel><content src=\"b.xhtml\"/></navPoint></navMap></ncx>");

		Book book = book(tmp.getRoot());
		// Unlike the first test, there is no Looper idle before the navMap asserts.
		book.parseCoreXML(0);

		assertTrue(book.isFixedLayout);
		// Nested navPoints are flattened in document order, Part, Section, End, giving three
		// entries.
		assertEquals(3, book.navMap.getSize());
		NavPoint section = book.navMap.getNavPoint(1);
		assertEquals("Section", section.text);
		// Section sits one level inside Part, so its depth is 1, while End is back at depth 0.
		assertEquals(1, section.depth);
		assertEquals("s", section.hashLocation);
		NavPoint end = book.navMap.getNavPoint(2);
		assertEquals(0, end.depth);
		// b.xhtml is spine index 1.
		assertEquals(1, end.chapterIndex);
		// Chapter 0 takes its title from Part, the first navPoint pointing at a.xhtml, not from
		// Section.
		assertEquals("Part", book.getChapterTitle(0));
		assertEquals("End", book.getChapterTitle(1));
	}

	/**
	 * Three failures in turn: no fileName throws BookParseException, an empty book folder throws
	 * FileNotFoundException for container.xml, and a container pointing at an absent OPF throws
	 * FileNotFoundException.
	 */
	@Test public void parseFailsWithoutNameContainerOrOpf() throws Exception {
		// Only baseDirectory is set here; fileName stays unset.
		Book noName = new Book(true);
		noName.baseDirectory = tmp.getRoot().getPath();
		try {
			noName.parseCoreXML(0);
			fail("no file name");
		} catch (BookParseException expected) {
		}
		File b = new File(tmp.getRoot(), "book");
		b.mkdirs();
		try {
			book(tmp.getRoot()).parseCoreXML(0);
			fail("no container.xml");
		} catch (FileNotFoundException expected) {
		}
		write(b, "META-INF/container.xml", CONTAINER);
		Book noOpf = book(tmp.getRoot());
		try {
			noOpf.parseCoreXML(0);
			fail("no OPF");
		} catch (FileNotFoundException expected) {
		}
		// A failed parse leaves isParsed false.
		assertTrue(!noOpf.isParsed);
	}
}
