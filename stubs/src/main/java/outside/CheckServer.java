// Stand-in for the outside check service (policy sync and order check): a small HTTP server on 127.0.0.1 whose
// answers are computed from the request.
package outside;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * {@value #POLICY}: a policy needs {@code fnumber}, {@code fname} and a positive {@code fkYemProjectprice};
 * it answers code 200 with msg, else code 400 naming what is missing. {@value #ORDER}: an order needs
 * {@code fbillno}, {@code fkYemIsbuy}, {@code fkYemIsopen}, {@code varietyName}, {@code constractName}, a
 * positive {@code fkYemPrice} and {@code fkYemTransformcount}; it answers code 200 with data {pass, info,
 * warnList, errorList}. Other paths answer code 404.
 */
public class CheckServer {
	public static final String POLICY = "/policy/sync";
	public static final String ORDER = "/order/check";
	private final HttpServer server;

	private CheckServer(HttpServer server) {
		this.server = server;
	}

	/** Starts on a free port of 127.0.0.1. */
	public static CheckServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", CheckServer::handle);
		server.start();
		return new CheckServer(server);
	}

	/** Starts and sets the {@code uav6_smcl} parameters of the org to this server, as an administrator would. */
	public static CheckServer startFor(long orgId) throws IOException {
		CheckServer s = start();
		SystemParamServiceHelper.setAppParameter("uav6_smcl", orgId, "uav6_address", s.address());
		SystemParamServiceHelper.setAppParameter("uav6_smcl", orgId, "uav6_tokens", POLICY);
		SystemParamServiceHelper.setAppParameter("uav6_smcl", orgId, "uav6_token", ORDER);
		return s;
	}

	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		JSONObject request;
		try (InputStream in = exchange.getRequestBody()) {
			request = JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		String path = exchange.getRequestURI().getPath();
		JSONObject answer = POLICY.equals(path) ? policy(request) : ORDER.equals(path) ? order(request) : reply(404, "未知接口：" + path);
		byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static JSONObject policy(JSONObject request) {
		List<String> missing = missing(request, "fnumber", "fname");
		if (!positive(request.get("fkYemProjectprice"))) {
			missing.add("fkYemProjectprice");
		}
		if (!missing.isEmpty()) {
			return reply(400, "校验未通过：" + String.join(",", missing));
		}
		return reply(200, "保单" + request.getString("fnumber") + "同步成功");
	}

	private static JSONObject order(JSONObject request) {
		List<String> errors = new ArrayList<>();
		for (String field : missing(request, "fbillno", "fkYemIsbuy", "fkYemIsopen", "varietyName", "constractName")) {
			errors.add("缺少" + field);
		}
		for (String field : new String[] {"fkYemPrice", "fkYemTransformcount"}) {
			if (!positive(request.get(field))) {
				errors.add(field + "须大于0");
			}
		}
		List<String> warnings = new ArrayList<>();
		if (request.getString("fkYemPolynum") == null || request.getString("fkYemPolynum").isEmpty()) {
			warnings.add("未关联保单号");
		}
		List<String> info = new ArrayList<>();
		if (errors.isEmpty()) {
			info.add("指令" + request.getString("fbillno") + "校验通过");
		}
		JSONObject data = new JSONObject();
		data.put("pass", errors.isEmpty());
		data.put("info", info);
		data.put("warnList", warnings);
		data.put("errorList", errors);
		JSONObject answer = reply(200, "成功");
		answer.put("data", data);
		return answer;
	}

	private static List<String> missing(JSONObject request, String... fields) {
		List<String> out = new ArrayList<>();
		for (String f : fields) {
			if (request.get(f) == null || request.get(f).toString().trim().isEmpty()) {
				out.add(f);
			}
		}
		return out;
	}

	private static boolean positive(Object value) {
		try {
			return value != null && new BigDecimal(value.toString().trim()).signum() > 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static JSONObject reply(int code, String msg) {
		JSONObject answer = new JSONObject();
		answer.put("code", code);
		answer.put("msg", msg);
		return answer;
	}

	/** Runs the service until stopped; prints its address. */
	public static void main(String[] args) throws Exception {
		System.out.println(start().address());
		Thread.currentThread().join();
	}
}
