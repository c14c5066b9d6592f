/*
 * Records mono microphone audio on its own thread and sends it over a local server connection in
 * one-second WAV chunks. start launches the thread; run opens the connection and the capture line,
 * then loops until Finish clears the volatile running flag, after which the line is closed and the
 * connection disconnected.
 */
package se.ixvotia.screencast.twsclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

import se.ixvotia.screencast.twsclient.api.ServerConnection;

public class SoundRecorder implements Runnable
{
	volatile boolean running = true;
	ServerConnection serverConn;
	String username;


	SoundRecorder(String username)
	{
		this.username = username;
	}

	void start()
	{
		running = true;
		new Thread(this).start();
	}

	void Finish()
	{
		running = false;
	}

	public void run()
	{
		System.out.println("Starting Sound Recorder Thread");

		long timestamp = 0;
		
		// The connection is opened on the recorder thread and closed when the loop exits, or when
		// no line can be opened.
		serverConn = new ServerConnection("localhost", username);
		float sampleRate= 44100;
		int sampleSizeInBits= 16;
		int channels= 1;
		boolean signed= true;
		boolean bigEndian= true;
		AudioFormat format = new AudioFormat(sampleRate, sampleSizeInBits, channels, signed, bigEndian);
		DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);

		TargetDataLine targetDataLine = null;
		try
		{
			// getLine throws IllegalArgumentException when no line supports the format, which is
			// why both exceptions are caught here.
			targetDataLine = (TargetDataLine) AudioSystem.getLine(info);
			targetDataLine.open(format);
			targetDataLine.start();
		} catch (LineUnavailableException | IllegalArgumentException e)
		{
			e.printStackTrace();
			serverConn.disconnect();
			return;
		}

		// 44100 samples per second times 2 bytes per frame gives 88200 bytes, one second of audio
		// per read.
		int bufferSize = (int) (format.getSampleRate() * format.getFrameSize());
		byte buffer[] = new byte[bufferSize];

		AudioInputStream ais;
		AudioFileFormat.Type fileType = AudioFileFormat.Type.WAVE;

		while (running)
		{
			timestamp = System.currentTimeMillis();
			// read blocks until the buffer is filled, so each pass lasts about a second and Finish
			// only takes effect after the current read returns; timestamp marks the start of the
			// chunk.
			int bytes = targetDataLine.read(buffer, 0, buffer.length);
			if (bytes > 0)
			{
				ByteArrayInputStream input = new ByteArrayInputStream(buffer);
				ais = new AudioInputStream(input, format, buffer.length / format.getFrameSize());
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try
				{
					AudioSystem.write(ais, fileType, out);
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				serverConn.sendAudio(out.toByteArray(), timestamp, sampleRate, sampleSizeInBits);
			}

		}
		System.out.println("Quitting Sound Recorder Thread");
		targetDataLine.close();
		serverConn.disconnect();

	}
}
