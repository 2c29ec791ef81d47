/*
 * CRM 服务器的替身(stand-in),不是应用的一部分:真正的CRM在这里拿不到,这个小服务按应用发出的请求
 * 在本机端口上做真实的处理,数据在 stubs/crm.json:
 *   /rest.php             method=login、get_entry_list(模块mobilePM,分页)、receivePM
 *   /get_phoneinf.php     按号码查客户和联系人
 *   /update_cdrinfo.php   保存并打印通话记录,回答SUCCESS
 * 测试在进程内启动它;人工启动见README。
 */
package crm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrmStub {
	public final JSONObject data;
	public final List<Map<String, String>> records = new ArrayList<Map<String, String>>();
	private final HttpServer server;

	public CrmStub(int port) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/crm.json")), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		CrmStub stub = new CrmStub(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("CRM stand-in listening at " + stub.url());
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String answer;
		try {
			Map<String, String> form = new HashMap<String, String>();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			answer = answer(exchange.getRequestURI().getPath(), form);
		} catch (JSONException e) {
			answer = "Bad request: " + e.getMessage();
		}
		byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String answer(String path, Map<String, String> form) throws JSONException {
		if (path.equals("/rest.php")) {
			return rest(form.get("method"), form.get("rest_data"));
		}
		if (!path.equals("/get_phoneinf.php") && !path.equals("/update_cdrinfo.php")) {
			return null;
		}
		if (user(form.get("username"), form.get("password")) == null) {
			return "Login failed";
		}
		if (path.equals("/get_phoneinf.php")) {
			return phoneInfo(form.get("phonenum")).toString();
		}
		records.add(form);
		System.out.println("call record: " + form);
		return "SUCCESS";
	}

	private String rest(String method, String restData) throws JSONException {
		if ("login".equals(method)) {
			JSONObject login = new JSONArray(restData).getJSONObject(0);
			JSONObject user = user(login.getString("user_name"), login.getString("password"));
			return user == null ? "Login failed" : new JSONObject().put("id", user.getString("id")).toString();
		}
		JSONObject query = new JSONObject(restData);
		List<JSONObject> mine = new ArrayList<JSONObject>();
		JSONArray messages = data.getJSONArray("messages");
		for (int i = 0; i < messages.length(); i++) {
			if (messages.getJSONObject(i).getString("user").equals(query.getString("session"))) {
				mine.add(messages.getJSONObject(i));
			}
		}
		if ("receivePM".equals(method)) {
			for (JSONObject message : mine) {
				if (message.getString("id").equals(query.getString("record"))) {
					message.put("received", "1");
					return "SUCCESS";
				}
			}
			return "No such message";
		}
		if (!"get_entry_list".equals(method)) {
			return "Unknown method";
		}
		int max = query.getInt("max_results");
		JSONArray entries = new JSONArray();
		for (int i = (query.getInt("offset") - 1) * max; i < mine.size() && entries.length() < max; i++) {
			JSONObject message = mine.get(i);
			entries.put(new JSONObject().put("id", message.getString("id")).put("name_value_list", new JSONObject()
					.put("sender", new JSONObject().put("value", message.getString("sender")))
					.put("message", new JSONObject().put("value", message.getString("message")))
					.put("received", new JSONObject().put("value", message.getString("received")))));
		}
		return new JSONObject().put("entry_list", entries).put("lastpg", Math.max(1, (mine.size() + max - 1) / max)).toString();
	}

	private JSONObject user(String name, String md5Password) throws JSONException {
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			if (user.getString("user_name").equals(name) && user.getString("password").equals(md5Password)) {
				return user;
			}
		}
		return null;
	}

	private JSONObject phoneInfo(String number) throws JSONException {
		JSONObject info = new JSONObject().put("PhoneNum", number).put("AccountName", "").put("AccountId", "").put("ContactName", "");
		JSONArray accounts = data.getJSONArray("accounts");
		JSONArray contacts = data.getJSONArray("contacts");
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject account = accounts.getJSONObject(i);
			String contactName = "";
			for (int j = 0; j < contacts.length(); j++) {
				JSONObject contact = contacts.getJSONObject(j);
				if (contact.getString("account").equals(account.getString("id")) && contact.getString("phone").equals(number)) {
					contactName = contact.getString("name");
				}
			}
			if (account.getString("phone").equals(number) || contactName.length() > 0) {
				return info.put("AccountName", account.getString("name")).put("AccountId", account.getString("id")).put("ContactName", contactName);
			}
		}
		return info;
	}
}
