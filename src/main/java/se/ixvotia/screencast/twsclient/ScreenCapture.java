package se.ixvotia.screencast.twsclient;

import java.awt.MouseInfo;
import java.awt.image.BufferedImage;
import java.util.Timer;
import java.util.TimerTask;

public class ScreenCapture implements Runnable
{
	volatile boolean running;
	int sleep = 0;
	int targetMpf = 50;
	int fps = 0;
	int count = 0;
	String windowName;
	int startX;
	int startY;
	int width;
	int height;
	NativeWrapper nativ;
	ImageProcesser imageProcesser;


	ScreenCapture(NativeWrapper _nativ, ImageProcesser _imageProcesser, int width, int height)
	{
		nativ = _nativ;
		imageProcesser = _imageProcesser;
	}

	void start(String _windowName, int _startX, int _startY, int _width, int _height)
	{
		running = true;

		windowName = _windowName;
		startX = _startX;
		startY = _startY;
		width = _width;
		height = _height;
		new Thread(this).start();
	}

	void Finish()
	{
		running = false;
	}

	Timer timer;

	public void run()
	{
		System.out.println("Starting Screen Capture Thread");

		TimerTask taskPerformer = new TimerTask()
		{
			int mpf;
			{
				// Despite the name, 500/fps is the time per frame only if fps counts frames in one
				// 500 ms tick. For example, 25 frames gives 20.
				mpf = (fps == 0) ? 0 : 500 / fps;
			}

			public void run()
			{
				mpf = (fps == 0) ? 0 : 500 / fps;
				if (fps > 10)
				{
					// The capture loop waits sleep ms after each frame, so mpf already holds the
					// current sleep: it grows by what is still missing.
					sleep += targetMpf - mpf;
				} else
				{
					// is dropping frames
					if ((targetMpf - mpf) < 0)
					{
						sleep -= mpf - targetMpf; // adjust the error if we had to wait too long for the frame which
																			// is being dropped.
					}
				}

				if (sleep < 0)
					sleep = 0;
				fps = 0;
			}
		};
		byte[] imgHeader = nativ.bootstrap(windowName, startX, startY, width, height); 

		long ts = 0;
		imageProcesser.setTime(System.currentTimeMillis());
		imageProcesser.setImage(imgHeader);
		imgHeader = null;
		timer = new Timer();
		// The adjustment task runs every 500 ms, matching the 500 in the mpf formula.
		timer.scheduleAtFixedRate(taskPerformer, 500, 500);
		while (running)
		{
			ts = System.currentTimeMillis();
			final byte[]	imgData = nativ.captureWrapper(ts);
			imageProcesser.setTime(ts);
			// A PointerInfo does not follow the mouse, so it is read again for every frame.
			imageProcesser.setMouse(MouseInfo.getPointerInfo().getLocation());
			imageProcesser.setImage(imgData);
			count++;
			fps++;
			try
			{
				Thread.sleep(sleep);
			} catch (InterruptedException e)
			{
				break;
			}
		}
		System.out.println("Quitting Screen Capture Thread");
		// Native resources are released on this thread only after the loop ends, so a call in
		// flight finishes first.
		timer.cancel();
		nativ.doCleanup();
		System.out.println("Frames captured: " + count);
	}

	public BufferedImage getSingleWindowImage(String selected)
	{

		// Oversized values are clipped by fixSizes to the full window or screen.
		nativ.bootstrap(selected, 0, 0, 10000000, 10000001);

		byte [] imageBytes= nativ.captureWrapper(0);
		nativ.getActualSize();
		
		nativ.doCleanup();
		
		// getBufferedImage still works after doCleanup, because width and height remain set.
		BufferedImage image= nativ.getBufferedImage(imageBytes);
		return image;
	}
}
