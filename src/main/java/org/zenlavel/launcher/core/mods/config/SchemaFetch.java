/*
 * Builds the fetch that retrieves remote schemas. https derives a client with its own settings
 * from the one passed in, and the lambda it returns downloads a URL through that client into a
 * size-limited byte array. download refuses text that does not come out as an https URL, sends the
 * request, and turns a refused response or a missing body into an IOException before read copies
 * the body.
 */
package org.zenlavel.launcher.core.mods.config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Fetches schemas given by URL. */
public final class SchemaFetch
{
	private SchemaFetch()
	{
	}

	/**
	 * The fetch used for schemas: https URLs only, with 15-second timeouts.
	 */
	public static SchemaSource.Fetch https(OkHttpClient client)
	{
		var builder = client.newBuilder();
		builder.followRedirects(true);
		builder.followSslRedirects(false);
		builder.connectTimeout(15, TimeUnit.SECONDS);
		builder.readTimeout(15, TimeUnit.SECONDS);
		builder.writeTimeout(15, TimeUnit.SECONDS);
		// The derived client is built once per call to https and captured by the lambda, so every
		// fetch made through that lambda shares it.
		var fast = builder.build();
		return url -> download(fast, url);
	}

	private static byte[] download(OkHttpClient client, String url)
		throws IOException
	{
		HttpUrl http = HttpUrl.parse(url);
		// Text that cannot be parsed leaves http null and gets the same IOException as a URL that
		// fails the check.
		if(http == null || !http.isHttps())
			throw new IOException(url + " is not an https URL");
		Request.Builder requestBuilder = new Request.Builder().url(http);
		// try-with-resources closes the response, and with it the body stream, on every path.
		try(Response response = client.newCall(requestBuilder.build()).execute())
		{
			if(!response.isSuccessful())
				throw new IOException("HTTP " + response.code() + " from "
					+ response.request().url());
			ResponseBody body = response.body();
			if(body == null)
				throw new IOException("no body");
			return read(body.byteStream());
		}
	}

	public static byte[] read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[16 * 1024];
		int n;
		// The buffer is 16 KiB and the size is checked after each write, so up to 8 MiB plus one
		// buffer may be held before the IOException.
		while((n = in.read(buf)) > 0)
		{
			out.write(buf, 0, n);
			if(out.size() > ModConfigService.MAX_FILE_SIZE)
				throw new IOException("the schema is too large");
		}
		return out.toByteArray();
	}
}
