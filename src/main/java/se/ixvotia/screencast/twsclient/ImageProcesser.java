package se.ixvotia.screencast.twsclient;

import java.awt.Point;

import se.ixvotia.screencast.twsclient.api.ServerConnection;

/**
 * Hands one frame at a time from the capture side to a sender thread; the volatile sending flag
 * marks a frame as owned by the sender until it has been sent.
 */
public class ImageProcesser implements Runnable {
	
	volatile boolean sending;
	volatile boolean running = true;
	volatile int count = 0;
	long startTime;
	volatile long timestamp = 0;
	volatile Point mousePoint = null;
	byte[] localCopy;
	ServerConnection serverConn;
	String username;
	
	int scaleMode = 0;
	public final int SCALE_NONE = 0;
	public final int SCALE_HALF = 1;
	public final int SCALE_QUARTER = 2;
	public final int SCALE_320 = 3;
	public final int SCALE_640 = 4;
	
	public ImageProcesser(int width, int height, String username) {
		this.username = username;
	}
	
	/**
	 * Like setMouse, this is ignored while a frame is pending, so the timestamp sent always
	 * belongs to the frame being sent.
	 */
	public void setTime(long _timestamp) {
		// Old image has not been processed
		if(sending) return;
		
		timestamp = _timestamp;
	}
	
	public void setMouse(Point _mousePoint) {
		// Old image has not been processed
		if(sending) return;
		
		mousePoint = _mousePoint;
	}
	
	public void setImage(byte[] imageData) {
		// Old image has not been processed
		if(sending) return;
		
		// Allocate buffer
		if(localCopy == null || localCopy.length != imageData.length) {
			localCopy = new byte[imageData.length];
		}
		
		// Copy image
		System.arraycopy(imageData, 0, localCopy, 0, imageData.length);
		
		// Set only after the copy is complete, so the sender thread never sees a half-filled
		// buffer.
		sending = true;
		count++;
	}

	/**
	 * Clears sending before the thread starts, so a frame left over from an earlier run is not
	 * sent.
	 */
	void start() {
		sending = false;
		running = true;
		startTime = System.currentTimeMillis();
		(new Thread(this)).start();
	}
	
	/**
	 * The finish message is sent before running is cleared, so it can go out between frames the
	 * loop is still sending. Nothing is sent when no recording has made its connection yet.
	 */
	public void Finish(String save, String filename) {
		if(serverConn != null)
			serverConn.sendFinishedRecording(save, filename, System.currentTimeMillis());
		running = false;
	}
	
	// Scaling is not implemented; images are sent unscaled
	private void scaleImage() {
	}
	
	@Override
	public void run() {
		System.out.println("Starting Sender Thread");
		// The connection is made on the sender thread, so serverConn stays null until run has
		// started.
		serverConn = new ServerConnection("localhost", username);

		while(running) {
			// Busy-waits without sleeping until a frame is pending.
			if (!sending) continue;
			scaleImage();
			serverConn.sendImage(localCopy, mousePoint, timestamp);
			sending = false;
		}	
		System.out.println("Quitting Sender Thread");
		// Elapsed time is in whole seconds, from integer division of milliseconds by 1000.
		System.out.println("Frames processed: " + count + " time: " + ((System.currentTimeMillis()-startTime)/1000));
		serverConn.disconnect();
	}

}
