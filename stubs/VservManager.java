// Stand-in for the ad SDK's VservManager: an ad service is not rebuilt here. It shows no ad and
// only hands control on the way pngMidlet expects: into the game at the start, out of the MIDlet
// at the end.
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager
{
	// Set once the start screen is done; pngMidlet.startApp then starts the game.
	public static boolean startMainApp = false;

	private final MIDlet midlet;

	public VservManager(final MIDlet midlet, final Hashtable config)
	{
		this.midlet = midlet;
	}

	public void showAtStart()
	{
		startMainApp = true;
		try
		{
			((pngMidlet) midlet).startApp();
		}
		catch (final Exception exc)
		{
			exc.printStackTrace();
		}
	}

	public void showAtEnd()
	{
		midlet.notifyDestroyed();
	}
}
