package com.seldevia.message.common;

import com.seldevia.fc.common.DfLogger;

import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.jar.Manifest;

/**
 * Logs the manifest of the jar that holds a class.
 */
public class ManifestInfo
{
	/**
	 * Logs the main attributes of the manifest of the jar holding the class. Logs nothing when the
	 * class is not loaded from a jar or the jar has no manifest. Never throws.
	 */
	public static void showJarManifest(Class<?> clazz)
	{
		try
		{
			URL classUrl = clazz.getResource("/" + clazz.getName().replace('.', '/') + ".class");
			if (classUrl == null || !"jar".equals(classUrl.getProtocol()))
			{
				return;
			}
			URLConnection connection = classUrl.openConnection();
			if (!(connection instanceof JarURLConnection))
			{
				return;
			}
			JarURLConnection jarConnection = (JarURLConnection) connection;
			Manifest manifest = jarConnection.getManifest();
			if (manifest == null)
			{
				return;
			}
			StringBuilder sb = new StringBuilder();
			sb.append("Manifest of ").append(jarConnection.getJarFileURL());
			for (Map.Entry<Object, Object> entry : manifest.getMainAttributes().entrySet())
			{
				sb.append(System.lineSeparator()).append(entry.getKey()).append(": ").append(entry.getValue());
			}
			DfLogger.getLogger(ManifestInfo.class).info(sb.toString());
		}
		catch (Throwable t)
		{
			// The manifest is for information only.
		}
	}
}
