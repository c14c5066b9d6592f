/*
 * Stand-in for the recording server that the client streams to on port 8888 of this machine; it
 * is not part of the program. It reads the messages as api/ServerConnection writes them and keeps
 * each recording in a folder of its own under DIR: frames as .png files named by timestamp and
 * mouse position, sound as .wav files named by timestamp. The finish message saves the folder as
 * DIR/<filename>, deletes it (discard) or leaves it as received (unknown).
 *
 * Start: java stubs/recordingserver/RecordingServer.java DIR
 */
package recordingserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public class RecordingServer
{
	/** One recording: the connections of a pid from its first message up to its finish message. */
	static class Recording
	{
		Path folder;
		/** null while recording, then the finish message's data-type. */
		String finish;
		int count;
		int connections;
	}

	final Path dir;
	/** The unfinished recording of each pid. */
	final Map<String, Recording> recording = new HashMap<String, Recording>();

	public RecordingServer(Path dir)
	{
		this.dir = dir;
	}

	public static void main(String[] args) throws IOException
	{
		RecordingServer server = new RecordingServer(Paths.get(args.length > 0 ? args[0] : "recordings"));
		server.serve(new ServerSocket(8888, 50, InetAddress.getLoopbackAddress()));
	}

	/** Serves each connection on a thread of its own until the listener is closed. */
	public void serve(ServerSocket listener)
	{
		System.out.println("Recording server on port " + listener.getLocalPort() + ", storing in " + dir.toAbsolutePath());
		while (!listener.isClosed())
		{
			try
			{
				Socket socket = listener.accept();
				new Thread(() -> handle(socket)).start();
			} catch (IOException e)
			{
				if (!listener.isClosed())
					System.out.println(e);
			}
		}
	}

	void handle(Socket socket)
	{
		Recording rec = null;
		try (InputStream in = new BufferedInputStream(socket.getInputStream()))
		{
			Map<String, String> headers;
			while ((headers = readHeaders(in)) != null)
			{
				String type = headers.get("data-type");
				boolean payload = type.equals("png") || type.equals("audio");
				byte[] data = in.readNBytes(Integer.parseInt(headers.get("byte-size")));
				System.out.println(type + " pid=" + headers.get("pid") + " vid=" + headers.get("vid") + " timestamp="
						+ headers.get("timestamp") + " byte-size=" + headers.get("byte-size") + " mouse-pos=" + headers.get("mouse-pos"));
				if (rec == null)
					rec = recordingOf(headers.get("pid"));
				if (payload)
					store(rec, type, headers, data);
				else
					finish(rec, type, headers.get("filename"));
			}
		} catch (IOException e)
		{
			System.out.println(e);
		}
		if (rec != null)
			closed(rec);
	}

	/** Reads "key: value" lines up to an empty line; null at the end of the stream. */
	static Map<String, String> readHeaders(InputStream in) throws IOException
	{
		Map<String, String> headers = new HashMap<String, String>();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1)
		{
			if (b != '\n')
			{
				line.write(b);
				continue;
			}
			String text = line.toString(StandardCharsets.US_ASCII);
			if (text.isEmpty())
				return headers;
			int colon = text.indexOf(": ");
			headers.put(text.substring(0, colon), text.substring(colon + 2));
			line.reset();
		}
		return null;
	}

	synchronized Recording recordingOf(String pid) throws IOException
	{
		Recording rec = recording.get(pid);
		if (rec == null)
		{
			rec = new Recording();
			rec.folder = Files.createDirectories(dir.resolve(pid + "-" + System.currentTimeMillis()));
			recording.put(pid, rec);
		}
		rec.connections++;
		return rec;
	}

	/** A recording whose connections all closed with no finish message is left as received. */
	synchronized void closed(Recording rec)
	{
		if (--rec.connections == 0)
			recording.values().remove(rec);
	}

	void store(Recording rec, String type, Map<String, String> headers, byte[] data) throws IOException
	{
		synchronized (rec)
		{
			if ("discard".equals(rec.finish))
				return;
			String name = String.format("%s-%05d", headers.get("timestamp"), rec.count++);
			if (type.equals("png"))
				name += "_mouse-" + headers.get("mouse-pos").replaceAll("[\\[\\]]", "") + ".png";
			else
				name += ".wav";
			Files.write(rec.folder.resolve(name), data);
		}
	}

	void finish(Recording rec, String type, String filename) throws IOException
	{
		synchronized (this)
		{
			recording.values().remove(rec);
		}
		synchronized (rec)
		{
			rec.finish = type;
			if (type.equals("discard"))
			{
				try (Stream<Path> files = Files.walk(rec.folder))
				{
					files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
				}
				System.out.println("Discarded " + rec.folder);
			} else if (type.equals("save") && !filename.isEmpty())
			{
				try
				{
					rec.folder = Files.move(rec.folder, dir.resolve(filename));
					System.out.println("Saved " + rec.folder);
				} catch (IOException e)
				{
					System.out.println("Could not save " + rec.folder + " as " + filename + ": " + e);
				}
			}
		}
	}
}
