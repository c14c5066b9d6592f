/*
 * Chooses the capture backend: NativeWin on Windows, as JNA's Platform reports it, and JavaWrapper
 * elsewhere; the constructor only prints the OS name and architecture read at class load.
 */
package se.ixvotia.screencast.twsclient;

import com.sun.jna.Platform;

public class NativeWrapperFactory
{
	static String osName = System.getProperty("os.name").toLowerCase();
	static String osArch = System.getProperty("os.arch").toLowerCase();

	public NativeWrapperFactory()
	{
		System.out.println(osName);
		System.out.println(osArch);
	}

	static NativeWrapper create()
	{
		if (Platform.isWindows())
		{
			return new NativeWin();
		} else
		{
			return new JavaWrapper();
		}
	}
}
