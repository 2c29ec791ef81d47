/*
 * Sends the map as a URL-encoded POST form and returns the whole response body, decoded with the
 * same encoding. Any status other than 200, and any exception along the way, gives the fixed text
 * "Request failed", so callers must compare against that string. Connecting and each read give up
 * after 5 s.
 */
package com.selbevo.ykphone;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtils {
	//以POST表单提交参数,返回服务器的应答;失败时返回"Request failed"
	public static String sendPostResquest(String path, Map<String, String> params, String encoding) {
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				// Only values are URL-encoded; keys are appended as given. Pairs follow the map's
				// iteration order and are joined by '&'.
				body.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), encoding));
			}
			byte[] data = body.toString().getBytes(encoding);
			HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
			if (conn.getResponseCode() == 200) {
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream result = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len;
				while ((len = in.read(buffer)) != -1) {
					result.write(buffer, 0, len);
				}
				in.close();
				return new String(result.toByteArray(), encoding);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "Request failed";
	}
}
