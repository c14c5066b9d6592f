/*
 * Captures screen pixels on X11 through JNA. The display is opened when the object is created.
 * nativeBootstrap then takes the default screen's root window as the target, clamps the requested
 * size to that window and allocates a buffer of four bytes per pixel. Each capture asks the server
 * for the region as a ZPixmap image, copies width*height*4 bytes from it and frees it, and fetch
 * hands those bytes to the caller. enumerateWindows offers a single Desktop entry.
 */
package se.ixvotia.screencast.twsclient;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.unix.X11;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NativeLinux extends NativeWrapper {
    /**
     * Opened with a null name, so Xlib picks the display from the DISPLAY environment variable;
     * cleanup closes it and nothing here reopens it.
     */
    X11.Display dpy = X11.INSTANCE.XOpenDisplay(null);
    int screen;
    X11.Window targetWindow;

    int startX;
    int startY;

    int width;
    int height;

    int arr_argb_size;
    int arr_rgb_size;

    byte[] imageMemory;

    private static final String DESKTOP_NAME = "Desktop";

    /**
     * Binds XGetImage and XDestroyImage from the X11 library through JNA, alongside everything
     * inherited from X11.
     */
    public interface X11Extra extends X11 {
        X11Extra INSTANCE = Native.loadLibrary("X11", X11Extra.class);

        XImage XGetImage(Display display, Drawable d, int x, int y, int width, int height, int plane_mask, int format);

        void XDestroyImage(XImage xi);

        public static class XImage extends Structure {

            public int width;
            public int height; /* size of image */
            public int xoffset; /* number of pixels offset in X direction */
            public int format; /* XYBitmap, XYPixmap, ZPixmap */
            /*
             * pointer to image data
             */
            public Pointer data;
            public int byte_order; /* data byte order, LSBFirst, MSBFirst */
            public int bitmap_unit; /* quant. of scanline 8,16,32 */
            public int bitmap_bit_order; /* LSBFirst, MSBFirst */
            public int bitmap_pad; /* 8,16,32, ... */
            public int depth; /* depth of image */
            public int bytes_per_line; /* accelarator to next line */
            public int bits_per_pixel; /* bits per pixel */
            public long red_mask; /* bits in z arrangment */
            public long green_mask;
            public long blue_mask;

            /**
             * JNA lays the structure out in the order this list gives, so the names must stay in
             * step with the fields and with the native layout they are read from.
             */
            @Override
            protected List getFieldOrder() {
                return Arrays.asList(new String[] { "width", "height", "xoffset", "format", "data", "byte_order", "bitmap_unit", "bitmap_bit_order",
                        "bitmap_pad", "depth", "bytes_per_line", "bits_per_pixel", "red_mask", "green_mask", "blue_mask" });
            }

        }
    }

    NativeLinux() {
    }

    // Only the root window is supported; any other name falls back to it
    private void findWindow(String name) {
        if (name.equals(DESKTOP_NAME)) {
            targetWindow = X11.INSTANCE.XRootWindow(dpy, screen);
        } else {
            targetWindow = X11.INSTANCE.XRootWindow(dpy, screen);
        }
    }

    private void fixSizes(String windowName) {
        int maxWidth = 0;
        int maxHeight = 0;
        X11.XWindowAttributes attr = new X11.XWindowAttributes();
        X11.INSTANCE.XGetWindowAttributes(dpy, targetWindow, attr);

        maxWidth = attr.width;
        maxHeight = attr.height;

        // Example: a 1920x1080 root window and a request of 2560x1440 leave width 1920 and height
        // 1080.
        if (width > maxWidth)
            width = maxWidth;
        if (height > maxHeight)
            height = maxHeight;

        System.out.println("Window width: " + width);
        System.out.println("Window height: " + height);
    }

    @Override
    protected void nativeBootstrap(String windowName, int _startX, int _startY, int _width, int _height) {

        startX = _startX;
        startY = _startY;
        width = _width;
        height = _height;

        // The screen must be known before findWindow picks its root window, and the target must be
        // set before fixSizes reads its attributes; the sizes below use the clamped values.
        screen = X11.INSTANCE.XDefaultScreen(dpy);
        findWindow(windowName);
        fixSizes(windowName);

        // Example: 1280x720 gives 3,686,400 bytes at four bytes per pixel and 2,764,800 at three.
        arr_argb_size = width * height * 4;
        arr_rgb_size = width * height * 3;

        imageMemory = new byte[width * height * 4];

    }

    @Override
    protected int capture(long ts) {
        int AllPlanes = 0x00FFFFFF;
        int format = X11.ZPixmap;
        X11Extra.XImage image = X11Extra.INSTANCE.XGetImage(dpy, targetWindow, startX, startY, width, height, AllPlanes, format);
        if (image == null)
            System.out.println("NOOO IMAGE = NUL");
        // The copy reads width*height*4 contiguous bytes, so the frame matches only when the image
        // has 32 bits per pixel and no padding at the end of rows; the image is destroyed right
        // after, so its data is never read later.
        image.data.read(0, imageMemory, 0, arr_argb_size);
        X11Extra.INSTANCE.XDestroyImage(image);

        return arr_argb_size;
    }

    @Override
    protected void fetch(byte[] imgData, int frameSize) {
        System.arraycopy(imageMemory, 0, imgData, 0, frameSize);
    }

    @Override
    protected void cleanup() {
        X11.INSTANCE.XCloseDisplay(dpy);
    }

    X11.Atom getAtom(String atomName) {
        // Passing true asks the server only to look up an existing atom, not to create one.
        X11.Atom atom = X11.INSTANCE.XInternAtom(dpy, atomName, true);
        System.out.println("getAtom(" + atomName + ") -> " + atom);
        return atom;
    }

    String atomName(X11.Atom atom) {
        return X11.INSTANCE.XGetAtomName(dpy, atom);
    }

    /**
     * Reads a property of the default root window, asking for up to 1024 units from offset 0
     * without deleting it. It throws unless the call succeeds, returns data and reports the
     * requested type.
     */
    private byte[] getProperty(X11.Atom prop_type, X11.Atom prop_name) throws Exception {
        System.out.println("getProperty(" + prop_type + ", " + prop_name + ")");
        System.out.println("getProperty(" + atomName(prop_type) + ", " + atomName(prop_name) + ")");

        X11.Window rootWnd = X11.INSTANCE.XDefaultRootWindow(dpy);
        NativeLong offset = new NativeLong(0);
        NativeLong length = new NativeLong(1024);
        IntByReference formatRef = new IntByReference();
        X11.AtomByReference typeReturned = new X11.AtomByReference();
        NativeLongByReference actualLength = new NativeLongByReference();
        NativeLongByReference unread = new NativeLongByReference();
        PointerByReference ptrRef = new PointerByReference();

        if (X11.INSTANCE.XGetWindowProperty(dpy, rootWnd, prop_name, offset, length, false, prop_type, typeReturned, formatRef, actualLength, unread,
                ptrRef) != 0) {
            throw new Exception("Could not obtain property " + atomName(prop_name) + ", XGetWindowProperty failed");
        }

        if (typeReturned.getValue() == null || ptrRef.getValue() == null) {
            throw new Exception("Could not obtain property, type or ptr null");
        }

        if (typeReturned.getValue().toNative() != prop_type.toNative()) {
            throw new Exception("Could not obtain property, returned type not correct");
        }

        int format = formatRef.getValue();
        long items = actualLength.getValue().longValue();
        // The byte count is items times the format in bits over 8, so 5 items of format 32 give 20
        // bytes; the copy is made before XFree releases the Xlib buffer.
        byte[] buffer = ptrRef.getValue().getByteArray(0, (int) (items * format / 8));

        X11.INSTANCE.XFree(ptrRef.getValue());

        return buffer;
    }

    private static int bytesToInt(byte[] prop, int offset) {
        // Assembles a little-endian int from four bytes, with the 0xff masks stopping sign
        // extension; bytes 01 02 03 04 yield 0x04030201.
        return (0xff & prop[3 + offset]) << 24 | (0xff & prop[2 + offset]) << 16 | (0xff & prop[1 + offset]) << 8 | (0xff & prop[0 + offset]);
    }

    // Placeholder; always returns a fixed name
    private String getName(X11.Window wnd) throws Exception {
        return "WindowName";
    }

    @Override
    ArrayList<String> enumerateWindows() throws Exception {

        System.out.println("enumerateWindows starting");

        // The returned list always holds just the Desktop entry; the atom lookups below only print
        // their results.
        ArrayList<String> names = new ArrayList<String>();
        names.add(DESKTOP_NAME);

        X11.Atom atom = getAtom("_NET_CLIENT_LIST");

        atom = getAtom("_WIN_CLIENT_LIST");

        X11.Atom wmHintsAtom = X11.XA_WM_HINTS;
        String hintStr = "WM_HINTS";
        atom = getAtom(hintStr);

        atom = getAtom(hintStr);
        atom = getAtom(hintStr);
        atom = getAtom(atomName(wmHintsAtom));

        atom = getAtom(hintStr);
        getAtom("" + (atomName(wmHintsAtom).equals(hintStr)));

        return names;

    }

    @Override
    protected int[] getActualSize() {
        // Reports the clamped size once nativeBootstrap has run, and 0 by 0 before that.
        int dim[] = new int[2];
        dim[0] = width;
        dim[1] = height;

        return dim;
    }

}
