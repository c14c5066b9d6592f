/*
 * Converts native screen captures into byte frames and images: bootstrap prepares the subclass and
 * returns a 32-byte header, captureWrapper is then called once per frame and reuses one byte array
 * while the frame size stays the same, and doCleanup ends the session. Subclasses supply the
 * capture, fetch, size and window-list hooks.
 */
package se.ixvotia.screencast.twsclient;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

public abstract class NativeWrapper
{

	private byte[] imgData;
	private int frameSize;

	public BufferedImage getBufferedImage(byte[] imageBytes)
	{
		int[] size = getActualSize();
		int width = size[0];
		int height = size[1];

		// Each pixel takes 4 bytes in blue, green, red order; the fourth byte is ignored and alpha
		// is forced to 0xFF, so bytes 10 20 30 xx become 0xFF302010.
		int[] imageIntData = new int[imageBytes.length / 4];

		for (int i = 0; i < imageBytes.length; i += 4)
		{
			int a = 0xFF;
			int r = imageBytes[i + 2] & 0xFF;
			int g = imageBytes[i + 1] & 0xFF;
			int b = imageBytes[i + 0] & 0xFF;

			a = a * (256 * 256 * 256);
			r = r * (256 * 256);
			g = g * (256);
			
			int imagePixel = a + r + g + b;
			imageIntData[i / 4] = imagePixel;
		}

		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
		image.setRGB(0, 0, width, height, imageIntData, 0, width);
		return image;
	}

	protected abstract void nativeBootstrap(String windowName, int startX, int startY, int width, int height);

	protected abstract int capture(long ts);

	protected abstract void fetch(byte[] imgData, int frameSize);

	protected abstract void cleanup();

	protected abstract int[] getActualSize();

	abstract ArrayList<String> enumerateWindows() throws Exception;

	public byte[] bootstrap(String windowName, int startX, int startY, int width, int height){
		nativeBootstrap(windowName, startX, startY, width, height);
		imgData = new byte[32];
		fetch(imgData, 32);
		return imgData;
	}
	
	public byte[] captureWrapper(long ts){
		frameSize = capture(ts);
		if (imgData == null || imgData.length != frameSize)
			imgData = new byte[frameSize];
		
		fetch(imgData, frameSize);
		return imgData;
	}
	
	public void doCleanup(){
		imgData = null;
		cleanup();
	}
	

}
