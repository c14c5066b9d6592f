package se.ixvotia.screencast.twsclient;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.GDI32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinGDI;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.win32.W32APIOptions;

import java.util.ArrayList;

/**
 * Windows capture backend built on JNA: a memory DC holds a compatible bitmap, each frame is
 * blitted into it from the target window's DC and then copied out as 32-bit top-down pixels.
 */
public class NativeWin extends NativeWrapper
{

	static final String DESKTOP_NAME = "Desktop";
	WinDef.HWND targetWindow;
	WinDef.HDC captureDC;
	WinDef.HBITMAP captureBitmap;
	WinNT.HANDLE oldSelectedBitmap;
	Memory imageMemory;
	WinGDI.BITMAPINFO bmi;
	String windowName;
	int startX;
	int startY;
	int width;
	int height;

	// add the GetWindowDC method to the interface
	public interface User32Extra extends User32
	{
		/**
		 * Loaded with the default W32 options, so text functions bind to their wide-character
		 * forms, as the char buffer in enumerateWindows expects.
		 */
		User32Extra	INSTANCE = Native.loadLibrary("user32", User32Extra.class, W32APIOptions.DEFAULT_OPTIONS);
		WinDef.HDC GetWindowDC(WinDef.HWND hwnd); // GetWindowDC
		boolean GetClientRect(WinDef.HWND hwnd, WinDef.RECT rect);
	}

	public interface WinGDIExtra extends WinGDI
	{
		/**
		 * Raster operation for BitBlt that copies source pixels to the destination unchanged.
		 */
		WinDef.DWORD	SRCCOPY		= new WinDef.DWORD(0x00CC0020);
	}

	public interface GDI32Extra extends GDI32
	{

		GDI32Extra	INSTANCE	= Native.loadLibrary("gdi32", GDI32Extra.class,
		W32APIOptions.DEFAULT_OPTIONS);

		boolean BitBlt(WinDef.HDC hdcDest, // handle of destination device context
				int nXDest, // x-coordinate of destination rectangle's upper-left
									// corner
				int nYDest, // y-coordinate of destination rectangle's upper-left
									// corner
				int nWidth, // width of destination rectangle
				int nHeight, // height of destination rectangle
				WinDef.HDC hdcSrc, // handle of source device context
				int nXSrc, // x-coordinate of source rectangle's upper-left corner
				int nYSrc, // y-coordinate of source rectangle's upper-left corner
				WinDef.DWORD dwRop); // raster operation code
	}

	private void findWindow()
	{
		// The "Desktop" entry leaves the handle null; GetWindowDC(null) then returns the DC for
		// the whole screen.
		if (windowName.equals(DESKTOP_NAME))
		{
			targetWindow = null;
		} else
		{
			// Matches on the title only; when several windows share it, one of them is returned. A
			// miss leaves the handle null, so capture falls back to the whole screen.
			targetWindow = User32.INSTANCE.FindWindow(null, windowName);
			if (targetWindow == null)
			{
				System.out.println("Could not find window " + windowName);
			}
		}
		System.out.println("Window name: " + windowName);
		System.out.println("Window HWND: " + targetWindow);
	}

	/**
	 * Clips the requested width and height to the screen or window size. Callers may ask for huge
	 * values to mean "everything", as getSingleWindowImage does. The start offset is not
	 * subtracted, so a nonzero startX or startY can still reach past the edge.
	 */
	private void fixSizes()
	{
		int maxWidth = 0, maxHeight = 0;
		if (targetWindow == null)
		{
			maxWidth = User32.INSTANCE.GetSystemMetrics(User32.SM_CXSCREEN);
			maxHeight = User32.INSTANCE.GetSystemMetrics(User32.SM_CYSCREEN);
		}
		if (targetWindow != null)
		{
			WinDef.RECT rect = new WinDef.RECT();
			// The window rectangle includes the frame and title bar, which matches the area
			// GetWindowDC draws on.
			User32.INSTANCE.GetWindowRect(targetWindow, rect);
			maxWidth = rect.right - rect.left;
			maxHeight = rect.bottom-rect.top;
		}
		if (width > maxWidth)
		{
			width = maxWidth;
		}
		if (height > maxHeight)
		{
			height = maxHeight;
		}

		System.out.println("Window width: " + width);
		System.out.println("Window height: " + height);
	}

	@Override
	protected void nativeBootstrap(String _windowName, int _startX, int _startY,
			int _width, int _height)
	{
		windowName = _windowName;
		startX = _startX;
		startY = _startY;
		width = _width;
		height = _height;
		// Order matters: the window must be found before fixSizes can measure it, and sizes must
		// be final before the bitmap and buffer are allocated.
		findWindow();
		fixSizes();
		// Get the DC of the entire screen
		WinDef.HDC desktopDC = User32Extra.INSTANCE.GetWindowDC(null);
		// Create a compatible DC which is used in a BitBlt from the window DC
		captureDC = GDI32.INSTANCE.CreateCompatibleDC(desktopDC);
		// Create a compatible bitmap to the window DC's and select it into the
		// compatible DC
		captureBitmap = GDI32.INSTANCE.CreateCompatibleBitmap(desktopDC, width, height);
		// The previous bitmap is kept so cleanup can select it back before the capture bitmap is
		// deleted.
		oldSelectedBitmap = GDI32.INSTANCE.SelectObject(captureDC, captureBitmap);
		// We can now release the desktop DC
		User32.INSTANCE.ReleaseDC(null, desktopDC);

		// Four bytes per pixel to match biBitCount 32; for example, 1920x1080 gives 8,294,400
		// bytes.
		imageMemory = new Memory(width * height * 4);
		imageMemory.setMemory(0, imageMemory.size(), (byte) -1); // fill with byte
																															// 0xFF
		// create a BITMAPINFO with minimal initilisation for the call to GetDIBits
		bmi = new WinGDI.BITMAPINFO(40); // room for the 40-byte header

		bmi.bmiHeader.biSize = 40;
		bmi.bmiHeader.biWidth = width;
		// Negative biHeight makes the DIB top-down, so row 0 in memory is the top row of the
		// image.
		bmi.bmiHeader.biHeight = -height; // Negative height to ensure the top-left
																			// corner
																			// of the DIB is set to the top-left
																			// corner of the bitmap's bounding
																			// rectangle
		bmi.bmiHeader.biPlanes = 1;
		bmi.bmiHeader.biBitCount = 32;
		bmi.bmiHeader.biCompression = WinGDI.BI_RGB;
	}

	@Override
	protected int capture(long ts)
	{
		// A fresh DC is taken each frame and released right after the blit, so no window DC is
		// held between frames.
		WinDef.HDC targetDC = User32Extra.INSTANCE.GetWindowDC(targetWindow);
		// Copy the window DC to the compatible DC
		GDI32Extra.INSTANCE.BitBlt(captureDC, 0, 0, width, height, targetDC, startX, startY,
				WinGDIExtra.SRCCOPY);
		User32.INSTANCE.ReleaseDC(targetWindow, targetDC);
		// Scan lines from 0 to height are written into imageMemory as BGRA, in the layout bmi
		// describes.
		GDI32.INSTANCE.GetDIBits(captureDC, captureBitmap, 0, height, imageMemory, bmi,
				WinGDI.DIB_RGB_COLORS);
		return (int) imageMemory.size();
	}

	@Override
	protected void fetch(byte[] imgData, int frameSize)
	{
		// frameSize must not exceed the buffer size; bootstrap reads only the first 32 bytes.
		imageMemory.read(0, imgData, 0, frameSize);
	}

	@Override
	protected void cleanup()
	{
		// The original bitmap is restored first, because a bitmap still selected into a DC cannot
		// be deleted.
		GDI32.INSTANCE.SelectObject(captureDC, oldSelectedBitmap);
		GDI32.INSTANCE.DeleteObject(captureBitmap);
		GDI32.INSTANCE.DeleteDC(captureDC);
		oldSelectedBitmap = null;
		captureDC = null;
		captureBitmap = null;
	}

	@Override
	ArrayList<String> enumerateWindows()
	{
		// "Desktop" always comes first so the whole screen can be chosen even when no windows
		// qualify.
		final ArrayList<String> windowNames = new ArrayList<String>();
		windowNames.add(DESKTOP_NAME);
		User32.INSTANCE.EnumWindows(new WinUser.WNDENUMPROC()
		{
			char[] buffer = new char[512];

			public boolean callback(WinDef.HWND hWnd, Pointer arg1)
			{
				if (!User32.INSTANCE.IsWindowVisible(hWnd))
					return true;
				// Up to 511 characters are copied, so buffer[length] stays in bounds. A zero
				// length also covers windows with no title.
				int length = User32.INSTANCE.GetWindowText(hWnd, buffer, 512);
				if (length == 0)
					return true;
				buffer[length] = '\0';
				String windowName = Native.toString(buffer);
				windowNames.add(windowName);
				return true;
			}
		}, null);
		return windowNames;
	}

	@Override
	protected int[] getActualSize()
	{
		int[] dim = new int[2];
		dim[0] = width;
		dim[1] = height;
		return dim;
	}
}
