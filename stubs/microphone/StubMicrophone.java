/*
 * Stand-in for a microphone, for machines without a sound device; it is not part of the program.
 * A Java Sound mixer provider (registered in META-INF/services) whose TargetDataLine delivers the
 * sound of the WAV file named by the system property microphone.wav, converted to the format the
 * line is opened with, at the pace of real time; silence when no file is named or once it has
 * ended. Only what SoundRecorder calls, and the list of open lines, do real work.
 */
package microphone;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.MixerProvider;

public class StubMicrophone extends MixerProvider
{
	static final Mixer.Info MIXER_INFO = new Mixer.Info("Stub microphone", "stubs", "Plays microphone.wav as microphone input", "1")
	{
	};

	static final DataLine.Info LINE_INFO = new DataLine.Info(TargetDataLine.class, new AudioFormat[] {
			new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
					AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, true),
			new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
					AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false) }, AudioSystem.NOT_SPECIFIED,
			AudioSystem.NOT_SPECIFIED);

	static final Device DEVICE = new Device();

	/** The lines that are open now, as a device holds them until they are closed. */
	static final Set<Line> OPEN_LINES = ConcurrentHashMap.newKeySet();

	@Override
	public Mixer.Info[] getMixerInfo()
	{
		return new Mixer.Info[] { MIXER_INFO };
	}

	@Override
	public Mixer getMixer(Mixer.Info info)
	{
		if (info != null && info != MIXER_INFO)
			throw new IllegalArgumentException("Not this provider's mixer: " + info);
		return DEVICE;
	}

	/** What the mixer and its line leave plain: no controls, no events. */
	abstract static class PlainLine implements Line
	{
		@Override
		public Control[] getControls()
		{
			return new Control[0];
		}

		@Override
		public boolean isControlSupported(Control.Type control)
		{
			return false;
		}

		@Override
		public Control getControl(Control.Type control)
		{
			throw new IllegalArgumentException("No controls");
		}

		/**
		 * Listeners are dropped and no events are sent. A Java Sound line, by contrast, sends
		 * OPEN, CLOSE, START and STOP events to its listeners.
		 */
		@Override
		public void addLineListener(LineListener listener)
		{
		}

		@Override
		public void removeLineListener(LineListener listener)
		{
		}
	}

	static class Device extends PlainLine implements Mixer
	{
		@Override
		public Mixer.Info getMixerInfo()
		{
			return MIXER_INFO;
		}

		@Override
		public Line.Info[] getTargetLineInfo()
		{
			return new Line.Info[] { LINE_INFO };
		}

		@Override
		public Line.Info[] getTargetLineInfo(Line.Info info)
		{
			return isLineSupported(info) ? getTargetLineInfo() : new Line.Info[0];
		}

		@Override
		public boolean isLineSupported(Line.Info info)
		{
			return info.matches(LINE_INFO);
		}

		@Override
		public Line getLine(Line.Info info) throws LineUnavailableException
		{
			if (!isLineSupported(info))
				throw new IllegalArgumentException("Not supported: " + info);
			return new Microphone();
		}

		@Override
		public int getMaxLines(Line.Info info)
		{
			return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
		}

		@Override
		public Line.Info[] getSourceLineInfo()
		{
			return new Line.Info[0];
		}

		@Override
		public Line.Info[] getSourceLineInfo(Line.Info info)
		{
			return new Line.Info[0];
		}

		@Override
		public Line[] getSourceLines()
		{
			return new Line[0];
		}

		@Override
		public Line[] getTargetLines()
		{
			return OPEN_LINES.toArray(new Line[0]);
		}

		@Override
		public void synchronize(Line[] lines, boolean maintainSync)
		{
			throw new IllegalArgumentException("Synchronization is not supported");
		}

		@Override
		public void unsynchronize(Line[] lines)
		{
			throw new IllegalArgumentException("Synchronization is not supported");
		}

		@Override
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync)
		{
			return false;
		}

		@Override
		public Line.Info getLineInfo()
		{
			return new Line.Info(Mixer.class);
		}

		/**
		 * Opening and closing this mixer do nothing, and isOpen always gives true. A Java Sound
		 * mixer, by contrast, reports closed until it is opened and after it is closed.
		 */
		@Override
		public void open()
		{
		}

		@Override
		public void close()
		{
		}

		@Override
		public boolean isOpen()
		{
			return true;
		}
	}

	/** The line: the named file's sound, then silence, at the pace of real time. */
	static class Microphone extends PlainLine implements TargetDataLine
	{
		AudioFormat format;
		InputStream sound;
		long startNanos;
		long delivered;

		@Override
		public void open() throws LineUnavailableException
		{
			open(new AudioFormat(44100, 16, 1, true, true));
		}

		@Override
		public void open(AudioFormat format, int bufferSize) throws LineUnavailableException
		{
			open(format);
		}

		@Override
		public void open(AudioFormat format) throws LineUnavailableException
		{
			this.format = format;
			String file = System.getProperty("microphone.wav");
			if (file != null)
			{
				try
				{
					sound = AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(new File(file)));
				} catch (UnsupportedAudioFileException | IOException e)
				{
					throw new LineUnavailableException("Cannot play " + file + ": " + e);
				}
			}
			OPEN_LINES.add(this);
			startNanos = System.nanoTime();
		}

		@Override
		public void start()
		{
			startNanos = System.nanoTime();
			delivered = 0;
		}

		/** Waits until the asked-for bytes have been "heard", then gives them. */
		@Override
		public int read(byte[] b, int off, int len)
		{
			len -= len % format.getFrameSize();
			long bytesPerSecond = (long) (format.getFrameRate() * format.getFrameSize());
			long due = startNanos + (delivered + len) * 1_000_000_000L / bytesPerSecond;
			long wait = due - System.nanoTime();
			try
			{
				if (wait > 0)
					Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
			} catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return 0;
			}
			int got = 0;
			try
			{
				if (sound != null)
					got = sound.readNBytes(b, off, len);
			} catch (IOException e)
			{
				System.out.println(e);
				sound = null;
			}
			Arrays.fill(b, off + got, off + len, (byte) 0);
			delivered += len;
			return len;
		}

		@Override
		public void close()
		{
			OPEN_LINES.remove(this);
			try
			{
				if (sound != null)
					sound.close();
			} catch (IOException e)
			{
				System.out.println(e);
			}
		}

		@Override
		public boolean isOpen()
		{
			return OPEN_LINES.contains(this);
		}

		@Override
		public AudioFormat getFormat()
		{
			return format;
		}

		@Override
		public Line.Info getLineInfo()
		{
			return LINE_INFO;
		}

		/**
		 * stop does nothing here, so read keeps delivering and isRunning and isActive stay true
		 * until close. On a Java Sound line, stop halts capture and isRunning turns false.
		 */
		@Override
		public void stop()
		{
		}

		@Override
		public void drain()
		{
		}

		@Override
		public void flush()
		{
		}

		@Override
		public boolean isRunning()
		{
			return OPEN_LINES.contains(this);
		}

		@Override
		public boolean isActive()
		{
			return OPEN_LINES.contains(this);
		}

		@Override
		public int getBufferSize()
		{
			return AudioSystem.NOT_SPECIFIED;
		}

		@Override
		public int available()
		{
			return 0;
		}

		@Override
		public int getFramePosition()
		{
			return (int) getLongFramePosition();
		}

		@Override
		public long getLongFramePosition()
		{
			return delivered / format.getFrameSize();
		}

		@Override
		public long getMicrosecondPosition()
		{
			return (long) (getLongFramePosition() * 1_000_000L / format.getFrameRate());
		}

		@Override
		public float getLevel()
		{
			return AudioSystem.NOT_SPECIFIED;
		}
	}
}
