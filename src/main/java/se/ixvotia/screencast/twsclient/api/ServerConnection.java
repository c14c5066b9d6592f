/*
 * Streams screen images, audio and recording-finished notices to a server over one TCP connection
 * to port 8888. Each send method builds a header of "key: value" lines closed by a blank line.
 * push then writes that header and the payload back to back on the shared stream. The constructor
 * sets up the socket, stream and pid. If it fails, the error is only printed, and later calls
 * print the resulting exceptions.
 */
package se.ixvotia.screencast.twsclient.api;

import java.awt.Point;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

public class ServerConnection {
	OutputStream out = null;
	Socket sock = null;
	DataOutputStream doutstream = null;
	
	/**
	 * One random id per connection, sent with image and audio frames but not with the finish
	 * notice.
	 */
	UUID vid = UUID.randomUUID();
	String pid;
	
	public ServerConnection(String url, String username) {
		try {

			InetAddress addr = InetAddress.getByName(url);
			int port = 8888;
			InetSocketAddress sockaddr = new InetSocketAddress(addr, port);
			sock = new Socket();
			int timeoutMs = 5000;
			// Waits at most 5000 ms. On failure the stream fields stay null.
			sock.connect(sockaddr, timeoutMs);
			
			try {
				out = sock.getOutputStream();
				doutstream = new DataOutputStream(out);
			} catch(Exception e) {
				throw e;
			}
			
			// Since generateProjectId returns its argument unchanged, pid is the username itself.
			pid = generateProjectId(username);
			
		} catch (Exception e) {
			System.out.println(e);
		}
	}
	
	public String generateProjectId(String username) {
		
		return username;
	}
	
	public void disconnect() {
		try {
			// If the constructor failed, the exception here is printed and the socket is left as
			// it was.
			doutstream.close();
			out.close();
			sock.close();
		} catch (Exception e){
			System.out.println(e);
		}
	}
	
	public void sendImage(byte[] imgData, Point mousePos, long ts) {
		StringBuilder sB = new StringBuilder();
		sB.append("version: 1\n");
		sB.append("data-type: png\n");
		sB.append("uid: 1\n");
		sB.append("pid: " + pid + "\n");
		sB.append("vid: " + vid + "\n");
		if(mousePos != null) {
			// For example, a Point (10, 20) gives "mouse-pos: [10,20]".
			sB.append("mouse-pos: [" + mousePos.x + "," + mousePos.y + "]\n");
		} else {
			sB.append("mouse-pos: 0\n"); // In case mouse is not in the screen
		}
		sB.append("timestamp: " + ts + "\n");
		// The count of payload bytes written right after the blank line below.
		sB.append("byte-size: " + imgData.length + "\n");
		sB.append("\n");
		
		String headers = sB.toString();
		push(headers, imgData);
	}
	
	public void sendAudio(byte[] audioData, long ts, float sampleRate, int sampleSize) {
		StringBuilder sB = new StringBuilder();
		sB.append("version: 1\n");
		sB.append("data-type: audio\n");
		sB.append("uid: 1\n");
		sB.append("pid: " + pid + "\n");
		sB.append("vid: " + vid + "\n");
		sB.append("timestamp: " + ts + "\n");
		sB.append("byte-size: " + audioData.length + "\n");
		sB.append("sample-rate: " + sampleRate + "\n");
		sB.append("sample-size: " + sampleSize + "\n");
		sB.append("\n");
		
		String headers = sB.toString();
		push(headers, audioData);
	}
	
	public void sendFinishedRecording(String save, String filename, long ts) {
		StringBuilder sB = new StringBuilder();
		sB.append("version: 1\n");
		sB.append("data-type: " + save + "\n");
		sB.append("uid: 1\n");
		sB.append("pid: " + pid + "\n");
		sB.append("timestamp: " + ts + "\n");
		// This message carries no payload, so the size is 0 and push writes an empty array.
		sB.append("byte-size: 0\n");
		sB.append("filename: " + filename + "\n");
		sB.append("\n");
		
		String headers = sB.toString();
		push(headers, new byte[0]);
	}
	

	/**
	 * Write errors are printed and not rethrown, so callers cannot tell whether a message was
	 * sent. Synchronized, so a finish message sent from another thread never splits a frame.
	 */
	synchronized void push(String headers, byte[] data) {
		try {
			
			// writeBytes keeps only the low byte of each char, so non-ASCII text in pid or
			// filename is altered on the wire.
			doutstream.writeBytes(headers);
			doutstream.write(data);
			
		} catch (Exception e) {
			System.out.println(e);
		}
	}
	
	

}
