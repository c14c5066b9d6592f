package se.ixvotia.screencast.twsclient;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Starts the client: a window holding the recording panel for the user named by the first
 * argument, or for the login name when none is given.
 */
public class Main
{
	public static void main(String[] args)
	{
		String username = args.length > 0 ? args[0] : System.getProperty("user.name");
		// Swing components are built and shown on the event dispatch thread, as Swing requires.
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame("Screencast");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(new MainPanel(username));
			frame.pack();
			frame.setVisible(true);
		});
	}
}
