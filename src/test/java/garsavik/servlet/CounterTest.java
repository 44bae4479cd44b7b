/*
 * Tests a counter servlet by running the application from web.xml in an embedded Jetty server,
 * requesting /counter over HTTP, and checking both the returned image and the count file written
 * into the resource folder. Each test gets a fresh server and temporary folder from start and
 * stop. The get helper stores the latest Set-Cookie value in a shared field, so a later request
 * can rejoin that session.
 */
package garsavik.servlet;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * Runs the application from web.xml in an embedded Jetty, its folder a fresh temporary one.
 */
public class CounterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Server server;
	private File base;
	private String cookie;

	@Before
	public void start() throws Exception {
		base = tmp.newFolder("app");
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		// No port is set, so Jetty binds a free port; get reads the actual port back from the
		// connector.
		connector.setHost("localhost");
		server.addConnector(connector);
		WebAppContext app = new WebAppContext();
		app.setDescriptor("src/main/webapp/WEB-INF/web.xml");
		app.setResourceBase(base.getPath());
		app.setContextPath("/");
		server.setHandler(app);
		server.start();
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	private byte[] get(String query, String sendCookie) throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/counter?" + query).openConnection();
		if (sendCookie != null)
			c.setRequestProperty("Cookie", sendCookie);
		// Every request must answer 200; otherwise the test fails before the body is read.
		assertEquals(200, c.getResponseCode());
		String set = c.getHeaderField("Set-Cookie");
		if (set != null)
			cookie = set.split(";")[0];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;)
				out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static BufferedImage image(byte[] png) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(png));
	}

	private String count(String name) throws Exception {
		// The whole file is compared as exact text, so a trailing newline after the number would
		// fail the asserts.
		return new String(Files.readAllBytes(new File(base, name).toPath()), "UTF-8");
	}

	@Test
	public void drawsImageInGivenOrDefaultBackground() throws Exception {
		BufferedImage img = image(get("bgr=10&bgg=20&bgb=30", null));
		assertEquals(112, img.getWidth());
		assertEquals(21, img.getHeight());
		assertEquals(new Color(10, 20, 30).getRGB(), img.getRGB(0, 0));
		// Empty colour parameters must fall back to the default background (121, 82, 205).
		img = image(get("bgr=&bgg=&bgb=", null));
		assertEquals(new Color(121, 82, 205).getRGB(), img.getRGB(0, 0));
	}

	@Test
	public void countsOncePerSession() throws Exception {
		byte[] first = get("", null);
		assertEquals("1", count("count.txt"));
		String session = cookie;
		assertNotNull(session);
		// A request in the same session returns the same bytes and leaves the count at 1. A
		// request with no cookie starts a new session, changes the image and raises the count to
		// 2.
		assertArrayEquals(first, get("", session));
		assertEquals("1", count("count.txt"));
		assertFalse(Arrays.equals(first, get("", null)));
		assertEquals("2", count("count.txt"));
		// Twenty concurrent new sessions must each add exactly one, so the count goes from 2 to
		// 22; a lost update would leave it lower.
		Thread[] sessions = new Thread[20];
		for (int i = 0; i < sessions.length; i++) {
			sessions[i] = new Thread(() -> {
				try {
					get("", null);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			sessions[i].start();
		}
		for (Thread t : sessions)
			t.join();
		assertEquals("22", count("count.txt"));
	}

	@Test
	public void refusesCountFileOutsideFolder() throws Exception {
		assertNotNull(image(get("cname=../outside.txt", null)));
		assertFalse(new File(base.getParentFile(), "outside.txt").exists());
		// The folder is created first, so a missing file can only mean the write was refused, not
		// that the directory was absent.
		new File(base, "WEB-INF").mkdir();
		assertNotNull(image(get("cname=WEB-INF/inner.txt", null)));
		assertFalse(new File(base, "WEB-INF/inner.txt").exists());
	}
}
