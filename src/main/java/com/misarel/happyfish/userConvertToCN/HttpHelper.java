/*
 * Passes GET and POST requests, returning strings or bytes, and progress-reporting downloads
 * straight through to HttpUtils. It also keeps a proxy setting in the JVM's http.proxyHost and
 * http.proxyPort system properties and mirrors it to native code through nativeSetProxy.
 */
package com.misarel.happyfish.userConvertToCN;

import com.misarel.poseidon.HttpUtils;

import java.io.IOException;
import java.util.Map;

public class HttpHelper {
    private static final String TAG = "HttpHelper";

    public static String stringFromUrl(String url,int sec) throws IOException
    {
        return HttpUtils.stringFromUrl(url,sec);
    }
	public static byte[] bytesFromUrl(String url,int sec) throws IOException
	{
        return HttpUtils.bytesFromUrl(url,sec);
	}
	public static byte[] bytesFromPost(String url,Map<String, String> fields) throws IOException
	{
        return HttpUtils.bytesFromPost(url,fields);
	}
	public static String stringFromPost(String url,Map<String, String> fields) throws IOException
	{
        return HttpUtils.stringFromPost(url,fields);
	}
	public static String stringFromPost(String url, byte[] data) throws IOException
	{
        return HttpUtils.stringFromPost(url,data);
	}
	public static byte[] bytesFromPost(String url, byte[] data) throws IOException
	{
        return HttpUtils.bytesFromPost(url,data);

	}
	
	/**
	 * Downloads with a null listener.
	 */
	public static long downloadFromUrl(String url, String path) throws Exception
	{
        return downloadFromUrl(url,path,null);
	}

    public static long downloadFromUrl(String url, String path, HttpUtils.ProgressListener listener) throws Exception{
	    return HttpUtils.downloadFromUrl(url,path,listener);
    }

    /**
     * This interface is separate from HttpUtils.ProgressListener, which is the type
     * downloadFromUrl accepts, so implementing it alone does not make an object usable as a
     * download listener.
     */
    public interface ProgressListener
    {
        public void update(long bytesRead, long contentLength);
    }

	public static native void nativeSetProxy(String proxyHost, int proxyPort);
	
	/**
	 * An unset property yields "" rather than null.
	 */
	public static String getProxyHost()
	{
		String hostName = System.getProperty("http.proxyHost");
		if (hostName == null) hostName = "";
		return hostName;
	}
	
	/**
	 * Returns 0 when the property is unset or empty. A non-numeric value makes parseInt throw
	 * NumberFormatException.
	 */
	public static int getProxyPort()
	{
		String portStr = System.getProperty("http.proxyPort");
		if (portStr != null && portStr.length() > 0)
		{
			return Integer.parseInt(portStr);
		}
		return 0;
	}
	
	/**
	 * The Java properties are set before the native call. nativeSetProxy needs its native library
	 * loaded, otherwise it throws UnsatisfiedLinkError.
	 */
	public static void setProxy(String host,int port)
	{
		System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", ""+port);		
        nativeSetProxy(host,port);
	}
}
