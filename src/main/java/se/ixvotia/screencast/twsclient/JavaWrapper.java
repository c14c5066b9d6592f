/*
 * Captures a rectangle of one screen with AWT's Robot and hands it out as PNG-encoded bytes.
 * nativeBootstrap must run first: it picks the screen by the index string that enumerateWindows
 * produced, clamps the size, and builds the Robot and the rectangle. Each capture grabs the
 * rectangle, encodes it and reports the byte count. fetch then copies that many bytes into the
 * caller's array, and getBufferedImage returns the last grab as an image.
 */
package se.ixvotia.screencast.twsclient;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

public class JavaWrapper extends NativeWrapper {
	
	Toolkit display = Toolkit.getDefaultToolkit();
	GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
	Dimension dim = new Dimension(0, 0);
	Rectangle rec;
	Robot robot;
	
	public JavaWrapper() {
		dim = new Dimension(0, 0);
	}
	
	int x;
	int y;
	int width;
	int height;
	byte[] imageMemory;
	BufferedImage image;
	/**
	 * Ignores its argument and returns the image kept from the most recent capture, or null before
	 * the first one.
	 */
	@Override
	public BufferedImage getBufferedImage(byte[] bytes) {
		return image;
	}
	
	/**
	 * Returns the PNG length, not width*height*4, so the frame size varies with screen content;
	 * the buffer allocated in nativeBootstrap is replaced by the encoded bytes.
	 */
	@Override
	protected int capture(long timestamp) {
		BufferedImage capture = robot.createScreenCapture(rec);
		
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			ImageIO.write(capture, "png", baos);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			baos.flush();
			imageMemory = baos.toByteArray();
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		image = capture;
		
		
		return imageMemory.length;
	}

	@Override
	protected void fetch(byte[] imgData, int frameSize) {
		System.arraycopy(imageMemory, 0, imgData, 0, frameSize);
	}
	
	@Override
	protected void nativeBootstrap(String windowName, int startX, int startY, int width, int height) {

		// windowName is expected to be a screen index string such as "1" from enumerateWindows; a
		// non-numeric name makes parseInt throw NumberFormatException.
		int index = Integer.parseInt(windowName);
		
		// These fields keep the requested size, because only the local parameters are clamped
		// below; rec can therefore be smaller, for example 1920x1080 on that screen for a request
		// of 2000x1200.
		this.width = width;
		this.height = height;
		x = startX;
		y = startY;
		
        final GraphicsDevice screen = ge.getScreenDevices()[index];
        final Dimension screenSize = screen.getDefaultConfiguration().getBounds().getSize();
        
        // The size is clamped to the selected screen's size.
        if (width > screenSize.width) width = screenSize.width;
        if (height > screenSize.height) height = screenSize.height;

		rec = new Rectangle(x, y, width, height);
		
		imageMemory = new byte[width*height*4];		//TODO Why not 3?
		
		try {
			robot = new Robot(screen);
		} catch (HeadlessException e) {
			e.printStackTrace();
		} catch (AWTException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void cleanup() {
		robot = null;
		rec = null;
	}

	@Override
	protected int[] getActualSize() {
		// Before nativeBootstrap, or after cleanup clears rec, this reports the default screen's
		// full size and keeps that rectangle in rec.
		if(rec == null) {
			final Toolkit toolkit = Toolkit.getDefaultToolkit();
			final Dimension screenSize = toolkit.getScreenSize();
			rec = new Rectangle(0, 0, screenSize.width, screenSize.height);
		}
		
		int dim[] = new int[2];
		dim[0] = rec.width;
		dim[1] = rec.height;
					
		return dim;
	}
	
	@Override
	ArrayList<String> enumerateWindows() throws Exception {
		ArrayList<String> screens = new ArrayList<String>();
		
		
		GraphicsDevice[] gs = ge.getScreenDevices();
		
		for (int i = 0; i < gs.length; i++) {
			screens.add(Integer.toString(i)); 
		}
		
		return screens;
	}
}
