/*
 * Drives the client end to end: each test opens a window through Main.main, reads its MainPanel's
 * fields, sends synthetic mouse events to the preview and clicks buttons on the event thread.
 * Recordings go over loopback port 8888 to a RecordingServer running on a test thread. The checks
 * then read the files that server writes under a temporary folder. Two tests bind port 8888 and
 * one sets the microphone.wav property, so the tests share machine state and are not meant to run
 * in parallel.
 */
package se.ixvotia.screencast.twsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.junit.Test;

import recordingserver.RecordingServer;
import se.ixvotia.screencast.twsclient.api.ServerConnection;

/**
 * The jobs of the client, each through the window that Main opens, under Xvfb with a 1280x1024
 * screen and an 800x600 one; recordings go to the recording server stand-in and sound comes from
 * the microphone stand-in.
 */
public class ScreencastClientTest
{
	@Test
	public void startShowsScreensAndUsername() throws Exception
	{
		MainPanel panel = start("tester");
		// The list has one entry per screen device, and the first is named by its index.
		assertEquals(GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices().length,
				panel.windowNameList.getModel().getSize());
		assertEquals("0", panel.windowNameList.getModel().getElementAt(0));
		assertTrue(find(panel, JLabel.class, label -> "tester".equals(label.getText())) != null);
	}

	@Test
	public void previewShowsTheGrabbedScreen() throws Exception
	{
		// A red 100x100 window in the bottom-right corner of the first 1280x1024 screen, centred
		// on 1230,974.
		JWindow red = new JWindow();
		SwingUtilities.invokeAndWait(() -> {
			red.getContentPane().setBackground(Color.RED);
			red.setBounds(1180, 924, 100, 100);
			red.setVisible(true);
		});
		Robot robot = new Robot();
		// The grab happens while start builds the panel, so the red window must already be
		// painted; the Robot polls that pixel until it is.
		waitFor(() -> Color.RED.equals(robot.getPixelColor(1230, 974)));
		MainPanel panel = start("tester");
		// The window can go once start has returned, as the checked image was grabbed by then.
		red.dispose();
		BufferedImage image = panel.previewComponent.image;
		assertEquals(1280, image.getWidth());
		assertEquals(1024, image.getHeight());
		assertEquals(Color.RED.getRGB(), image.getRGB(1230, 974));
		// With a new image the selection starts as the whole screen: x 0, width 1280.
		assertEquals(0, panel.previewComponent.getStart().x);
		assertEquals(1280, panel.previewComponent.getDimension().width);
		// The second screen, 800x600, is grabbed at its own size.
		SwingUtilities.invokeAndWait(() -> panel.windowNameList.setSelectedIndex(1));
		assertEquals(800, panel.previewComponent.image.getWidth());
		assertEquals(600, panel.previewComponent.image.getHeight());
	}

	@Test
	public void draggingAnEdgeMovesItAndFillsTheFields() throws Exception
	{
		MainPanel panel = start("tester");
		PreviewComponent preview = panel.previewComponent;
		assertEquals(640, preview.getWidth());
		// The 640 px preview shows the 1280 px screen, so one preview pixel is two screen pixels.
		// The left edge moved from 0 to 50 gives x 100 and width 1280 - 100 = 1180. x shows as an
		// integer, width and height as decimals.
		drag(preview, 0, 240, 50, 240);
		assertEquals("100", panel.posXField.getText());
		assertEquals("0", panel.posYField.getText());
		assertEquals("1180.0", panel.widthField.getText());
		assertEquals("1024.0", panel.heightField.getText());
		// The left edge dragged past the right one stops 25 px before it.
		drag(preview, 50, 240, 700, 240);
		// 25 preview px before the right edge at 640 is 615, which is 1230 in screen pixels,
		// leaving a width of 1280 - 1230 = 50.
		assertEquals("1230", panel.posXField.getText());
		assertEquals("50.0", panel.widthField.getText());
		// The bottom edge likewise, above the top one, while the top stays.
		drag(preview, 320, 480, 320, 10);
		assertEquals("0", panel.posYField.getText());
		assertEquals("53.0", panel.heightField.getText());
		// A new image resets the selection to all of it.
		SwingUtilities.invokeAndWait(() -> preview.SetImage(preview.image));
		assertEquals(0, preview.getStart().x);
		assertEquals(1280, preview.getDimension().width);
	}

	@Test
	public void recordingIsSavedOrDiscarded() throws Exception
	{
		Path dir = Files.createTempDirectory("recordings");
		RecordingServer server = new RecordingServer(dir);
		// The listener is bound before start, so the client's connection is not refused; closing
		// it at the end ends the server's loop.
		try (ServerSocket listener = new ServerSocket(8888, 50, InetAddress.getLoopbackAddress()))
		{
			new Thread(() -> server.serve(listener)).start();
			MainPanel panel = start("tester");
			// Stop before any recording sends nothing.
			stop(panel, "Discard", "");
			// The region: from 100,0 in screen pixels, 640 wide and 512 high.
			drag(panel.previewComponent, 0, 240, 50, 240);
			// The right edge moved from preview 640 to 370 lands at screen 740, so the width is
			// 740 - 100 = 640.
			drag(panel.previewComponent, 640, 240, 370, 240);
			drag(panel.previewComponent, 320, 480, 320, 240);
			Robot robot = new Robot();
			// The pointer positions at the first and the last frame show up in the frame names
			// checked below.
			robot.mouseMove(100, 100);
			SwingUtilities.invokeAndWait(() -> panel.recordButton.doClick());
			Thread.sleep(1000);
			robot.mouseMove(500, 400);
			Thread.sleep(1500);
			stop(panel, "Save", "demo");

			Path saved = dir.resolve("demo");
			// Sound arrives over a connection of its own, so this waits for at least two sound
			// payloads to be written.
			waitFor(() -> names(saved, ".wav").size() >= 2);
			// The microphone's line is closed once the sound stops.
			waitFor(() -> Arrays.stream(AudioSystem.getMixerInfo()).allMatch(info -> AudioSystem.getMixer(info).getTargetLines().length == 0));
			List<String> frames = names(saved, ".png");
			// The first payload is the 32-byte header that bootstrap returns, the others frames.
			frames.remove(0);
			for (String frame : frames)
			{
				BufferedImage image = ImageIO.read(saved.resolve(frame).toFile());
				assertEquals(640, image.getWidth());
				assertEquals(512, image.getHeight());
			}
			assertTrue(frames.get(0).endsWith("mouse-100,100.png"));
			assertTrue(frames.get(frames.size() - 1).endsWith("mouse-500,400.png"));
			// About 20 frames a second, once the pacing has settled: count the last second's.
			long last = Long.parseLong(frames.get(frames.size() - 1).substring(0, 13));
			long lastSecond = frames.stream().filter(frame -> Long.parseLong(frame.substring(0, 13)) > last - 1000).count();
			assertTrue(lastSecond + " frames in the last second", lastSecond >= 12 && lastSecond <= 24);

			SwingUtilities.invokeAndWait(() -> panel.recordButton.doClick());
			Thread.sleep(1500);
			stop(panel, "Discard", "");
			Thread.sleep(1500);
			// The discarded recording's folder was deleted, so only the saved demo folder is left.
			assertEquals(Arrays.asList("demo"), names(dir, ""));

			// Closing the dialog leaves the recording as received.
			SwingUtilities.invokeAndWait(() -> panel.recordButton.doClick());
			Thread.sleep(1500);
			stop(panel, null, "");
			Thread.sleep(1500);
			// An unfinished folder is named <pid>-<millis>; sorted, tester-... comes after demo.
			assertTrue(names(dir, "").get(1).startsWith("tester-"));
		}
	}

	@Test
	public void connectionsEndWithTheirMessages() throws Exception
	{
		try (ServerSocket listener = new ServerSocket(8888, 50, InetAddress.getLoopbackAddress()))
		{
			// The finish message ends where its byte-size says.
			ServerConnection connection = new ServerConnection("localhost", "tester");
			try (Socket socket = listener.accept())
			{
				connection.sendFinishedRecording("save", "demo", 1);
				connection.disconnect();
				// readAllBytes returns only once disconnect has closed the stream, so the whole
				// message is read.
				String message = new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
				// A finish message carries no payload, so byte-size is 0 and a blank line ends its
				// headers.
				assertTrue(message, message.endsWith("byte-size: 0\nfilename: demo\n\n"));
			}
			// A microphone that can't be opened: the sound connection closes at once.
			System.setProperty("microphone.wav", "missing.wav");
			// The microphone's open fails when the named file cannot be read, and the recorder is
			// then expected to close its connection without sending.
			new SoundRecorder("tester").start();
			try (Socket socket = listener.accept())
			{
				// The timeout turns a connection left open into a failure after five seconds
				// instead of a hang.
				socket.setSoTimeout(5000);
				assertEquals(-1, socket.getInputStream().read());
			} finally
			{
				// Cleared so later tests get the microphone's silence instead of a failing open.
				System.clearProperty("microphone.wav");
			}
		}
	}

	@Test
	public void rawBgraFramesBecomeImages()
	{
		// Only getActualSize matters for the conversion; the other natives do nothing.
		NativeWrapper wrapper = new NativeWrapper()
		{
			protected void nativeBootstrap(String windowName, int startX, int startY, int width, int height)
			{
			}

			protected int capture(long ts)
			{
				return 0;
			}

			protected void fetch(byte[] imgData, int frameSize)
			{
			}

			protected void cleanup()
			{
			}

			protected int[] getActualSize()
			{
				return new int[] { 2, 1 };
			}

			ArrayList<String> enumerateWindows()
			{
				return null;
			}
		};
		// 2x1 pixels, four bytes each, in B, G, R, A order.
		BufferedImage image = wrapper.getBufferedImage(new byte[] { 10, 20, 30, 0, (byte) 200, 2, 3, 4 });
		// 10, 20, 30 become blue 0x0A, green 0x14 and red 0x1E. The fourth byte, 0 here, is not
		// used, and the pixel comes out opaque, 0xFF.
		assertEquals(0xFF1E140A, image.getRGB(0, 0));
		// 200, 2, 3, 4 give blue 0xC8, green 0x02 and red 0x03, again opaque even though the
		// fourth byte is 4.
		assertEquals(0xFF0302C8, image.getRGB(1, 0));
	}

	/** Starts the program as its start class does, and gives the panel of its window. */
	static MainPanel start(String username) throws Exception
	{
		// main queues the window on the event thread; the invokeAndWait below runs after that
		// task, so the frame exists by then.
		Main.main(new String[] { username });
		MainPanel[] panel = new MainPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows())
				if (window instanceof JFrame && window.isShowing())
					panel[0] = find((JFrame) window, MainPanel.class, p -> true);
		});
		return panel[0];
	}

	/** Presses Stop, then answers the Save/Discard dialog with the button and file name, or closes it. */
	static void stop(MainPanel panel, String button, String filename) throws Exception
	{
		// The click is queued, not waited for, so this thread can find and answer the dialog while
		// the click's handler may still be running. The FutureTask keeps its outcome.
		FutureTask<Void> click = new FutureTask<>(panel.stopRecordButton::doClick, null);
		SwingUtilities.invokeLater(click);
		JDialog[] dialog = new JDialog[1];
		waitFor(() -> {
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing())
					dialog[0] = (JDialog) window;
			return dialog[0] != null;
		});
		SwingUtilities.invokeAndWait(() -> {
			// The dialog's first text field gets the file name, even when the dialog is then
			// closed.
			find(dialog[0], JTextField.class, field -> true).setText(filename);
			if (button == null)
				dialog[0].dispatchEvent(new WindowEvent(dialog[0], WindowEvent.WINDOW_CLOSING));
			else
				find(dialog[0], AbstractButton.class, b -> button.equals(b.getText())).doClick();
		});
		// Rethrows what the Stop click threw.
		click.get(10, TimeUnit.SECONDS);
	}

	static void drag(PreviewComponent preview, int fromX, int fromY, int toX, int toY) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			long now = System.currentTimeMillis();
			// Press, drag and release run in one event-thread task, so all three are handled
			// before drag returns. A single drag event jumps from the start point straight to the
			// end.
			preview.dispatchEvent(new MouseEvent(preview, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, fromX, fromY, 1, false, MouseEvent.BUTTON1));
			preview.dispatchEvent(new MouseEvent(preview, MouseEvent.MOUSE_DRAGGED, now, InputEvent.BUTTON1_DOWN_MASK, toX, toY, 1, false, MouseEvent.BUTTON1));
			preview.dispatchEvent(new MouseEvent(preview, MouseEvent.MOUSE_RELEASED, now, 0, toX, toY, 1, false, MouseEvent.BUTTON1));
		});
	}

	static <T> T find(Container container, Class<T> type, Predicate<T> test)
	{
		// Searches depth first in component order. A JFrame's own child is its root pane, so the
		// search must descend.
		for (Component child : container.getComponents())
		{
			if (type.isInstance(child) && test.test(type.cast(child)))
				return type.cast(child);
			if (child instanceof Container)
			{
				T found = find((Container) child, type, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static List<String> names(Path folder, String ending)
	{
		List<String> names = new ArrayList<String>();
		// list gives null when the folder does not exist, which becomes an empty result.
		String[] files = folder.toFile().list();
		for (String name : files == null ? new String[0] : files)
			if (name.endsWith(ending))
				names.add(name);
		// Natural order; an ending of "" keeps every name.
		names.sort(null);
		return names;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + 10000;
		// The condition is checked before the deadline, so one already true passes at once.
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
	}
}
