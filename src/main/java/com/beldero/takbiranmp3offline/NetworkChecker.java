/*
 * Judges connectivity with java.net alone, by asking each network interface whether it is up and
 * is not loopback.
 */
package com.beldero.takbiranmp3offline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkChecker
{
	/**
	 * True when some network interface other than loopback is up.
	 */
	public static boolean isConnected()
	{
		try
		{
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				if (networkInterface.isUp() && !networkInterface.isLoopback())
					return true;
			}
		}
		catch (SocketException e) {}
		return false;
	}
}
