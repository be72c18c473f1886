/*
 * Runs a GET on an already prepared HttpURLConnection and returns the full response body as bytes;
 * the httpHeader map is not read here.
 */
package com.brareno.core.internal.request;

import com.brareno.core.exception.PPException;
import com.brareno.core.internal.util.PPLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

public class StaticRequestHandler implements PPHandler<byte[]> {

	
	@Override
	public byte[] sendAndRecv(final HttpURLConnection con, final Map<String, Object> httpHeader) throws Throwable {
		con.setRequestMethod(HttpMethod.GET.name());
		PPLog.d("pplus_network", "static requset v2 url:" + con.getURL());
		PPLog.d("pplus_network", "static requset v2 header:" + con.getHeaderFields());

		// The first getResponseCode call sends the request and reads the status, so everything
		// logged after it reflects the server reply.
		PPLog.d("pplus_network", "static response v2 code:" + con.getResponseCode());
		PPLog.d("pplus_network", "static response v2 message:" + con.getResponseMessage());

		// Status 400 and above throws PPException, which execV2 wraps in RequestFailException;
		// lower codes, including redirects, fall through to reading the body.
		if(con.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
			throw new PPException("http bad request! response code: " + con.getResponseCode());
		}

		final byte[] result = readStreamToByte(con.getInputStream());
		PPLog.d("pplus_network", "static response body:" + result);
		return result;
	}



	/**
	 * Copies 1024-byte chunks into a growing buffer until read returns -1, so an empty body yields
	 * an empty array.
	 */
	private byte[] readStreamToByte(final InputStream is) throws IOException {
		final byte[] bytes = new byte[1024];

		try(final ByteArrayOutputStream baos = new ByteArrayOutputStream()){
			int readLength = -1;
			while ((readLength = is.read(bytes)) != -1) {
				baos.write(bytes, 0, readLength);
			}
			return baos.toByteArray();
		}
	}
}
