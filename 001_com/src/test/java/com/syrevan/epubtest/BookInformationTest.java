/*
 * Robolectric tests of BookInformation on an unpacked book folder that write lays out in a
 * temporary folder. open runs each constructor on a plain thread and waits at most 60 s, so a
 * parse that never ends fails the test instead of hanging it. One test builds a package with full
 * metadata, rendition properties, a two-level NCX and a cover, and checks every parsed value and
 * the written cover file. The other names a book that does not exist and expects empty results
 * rather than an exception.
 */
package com.syrevan.epubtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syrevan.epub.Book;
import com.syrevan.epub.BookInformation;
import com.syrevan.epub.NavPoint;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BookInformation over the library's own server, with the example app's ContentHandler as the ContentListener. */
@RunWith(RobolectricTestRunner.class)
public class BookInformationTest {
	/**
	 * A new empty folder for each test, removed afterwards.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private static void write(File root, String path, byte[] bytes) throws Exception {
		File f = new File(root, path);
		// Parent folders first, so paths such as META-INF/container.xml can be written into an
		// empty folder.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes);
	}

	/**
	 * Package-private so ReaderActivityTest can build its books with it.
	 */
	static void write(File root, String path, String text) throws Exception {
		write(root, path, text.getBytes(StandardCharsets.UTF_8));
	}

	/** Opens on another thread, one with no Looper, and gives up after a while. */
	private static BookInformation open(Callable<BookInformation> opening) throws Exception {
		// get rethrows a failure of the constructor wrapped in ExecutionException, and its timeout
		// throws TimeoutException instead of blocking the test.
		FutureTask<BookInformation> task = new FutureTask<BookInformation>(opening);
		new Thread(task).start();
		return task.get(60, TimeUnit.SECONDS);
	}

	@Test public void readsMetadataTocAndCover() throws Exception {
		// The folder is named book while BookInformation is given the name book.epub with base as
		// its directory.
		File book = new File(tmp.getRoot(), "book");
		write(book, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>");
		write(book, "OEBPS/content.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
				+ "<dc:title>Title</dc:title><dc:creator>Creator</dc:creator><dc:publisher>Publisher</dc:publisher>"
				+ "<dc:subject>Subject</dc:subject><dc:rights>Rights</dc:rights><dc:identifier>id-1</dc:identifier>"
				+ "<dc:language>gu</dc:language><dc:date>2020-01-02</dc:date><dc:description>About</dc:description>"
				+ "<meta name=\"cover\" content=\"cover\"/><meta property=\"rendition:layout\">pre-paginated</meta>"
				+ "<meta property=\"rendition:spread\">none</meta><meta property=\"rendition:orientation\">landscape</meta></metadata>"
				+ "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
				+ "<item id=\"a\" href=\"a.xhtml\" media-type=\"application/xhtml+xml\"/>"
				+ "<item id=\"b\" href=\"b.xhtml\" media-type=\"application/xhtml+xml\"/>"
				+ "<item id=\"cover\" href=\"img/cover.png\" media-type=\"image/png\"/></manifest>"
				+ "<spine toc=\"ncx\" page-progression-direction=\"rtl\"><itemref idref=\"a\"/><itemref idref=\"b\"/></spine></package>");
		// Inner sits inside First, so it is the second nav point with depth 1; its src carries a
		// fragment that sourcePath leaves out, and b.xhtml is the second spine item, so its
		// chapterIndex is 1.
		write(book, "OEBPS/toc.ncx", "<ncx><navMap><navPoint><navLabel><text>First</text></navLabel><content src=\"a.xhtml\"/>"
				+ "<navPoint><navLabel><text>Inner</text></navLabel><content src=\"b.xhtml#x\"/></navPoint></navPoint></navMap></ncx>");
		write(book, "OEBPS/img/cover.png", Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="));
		File cover = new File(tmp.getRoot(), "cover.png");
		// base ends in a slash; the second test passes its folder without one.
		String base = tmp.getRoot().getPath() + "/";

		// Only this first open gets the path the cover is written to.
		BookInformation info = open(() -> new BookInformation("book.epub", base, new ContentHandler(), cover.getPath()));
		// opened while the first one's server still serves its cover: each stops its own server
		assertEquals("Title", open(() -> new BookInformation("book.epub", base, new ContentHandler())).title);

		// All nine metadata values joined, so one assertion shows every mismatch at once.
		assertEquals("Title|Creator|Publisher|Subject|Rights|id-1|gu|2020-01-02|About", String.join("|", info.title, info.creator,
				info.publisher, info.subject, info.rights, info.identifier, info.language, info.date, info.description));
		// The pre-paginated layout gives isFixedLayout, and the spine's rtl direction gives isRTL.
		assertTrue(info.isFixedLayout && info.isRTL);
		assertEquals(Book.SpreadNone, info.spread);
		assertEquals(Book.OrientationLandscape, info.orientation);
		assertEquals(2, info.getNavPoints().getSize());
		NavPoint inner = info.getNavPoints().getNavPoint(1);
		assertEquals("Inner", inner.text);
		assertEquals("b.xhtml", inner.sourcePath);
		assertEquals(1, inner.depth);
		assertEquals(1, inner.chapterIndex);
		// The cover file may still be empty when the constructor returns, so its length is polled
		// every 50 ms for up to 30 s.
		long until = System.currentTimeMillis() + 30000;
		while (cover.length() == 0 && System.currentTimeMillis() < until) Thread.sleep(50);
		assertTrue("cover written", cover.length() > 0);
	}

	@Test public void openingEndsWhenTheBookCannotBeParsed() throws Exception {
		// With nothing at the path, opening still returns an object: empty title, no cover item
		// and no nav points.
		BookInformation info = open(() -> new BookInformation("missing.epub", tmp.getRoot().getPath(), new ContentHandler()));
		assertEquals("", info.title);
		assertNull(info.coverItem);
		assertEquals(0, info.getNavPoints().getSize());
	}
}
