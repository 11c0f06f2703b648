/*
 * Stand-in for the WeChat API server (https://api.weixin.qq.com), which cannot be reached here:
 * a small working replacement of the endpoints that the library calls, on the JDK's HttpServer.
 * Every token, ticket, code, id and openid it hands out is generated, remembered and checked when
 * it comes back. Two requests of its own play the parts that WeChat's pushes and pages play:
 * GET /stub/push_verify_ticket?component_appid=&token=&aes_key= (the encrypted verify-ticket push)
 * and GET /stub/authorize?pre_auth_code=&authorizer_appid= (the account admin's consent).
 * Start: WechatApiStandIn PORT APPID=SECRET... (port 0 picks a free one).
 */
package wechat.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;

public class WechatApiStandIn {

    private static final int MAX_PRIVATE_TEMPLATES = 25;

    /** WeChat's 41 industries by id (1 to 41): first class and second class. */
    private static final String[] INDUSTRIES = ("IT科技_互联网/电子商务,IT科技_IT软件与服务,IT科技_IT硬件与设备,IT科技_电子技术,"
            + "IT科技_通信与运营商,IT科技_网络游戏,金融业_银行,金融业_基金|理财|信托,金融业_保险,餐饮_餐饮,酒店旅游_酒店,酒店旅游_旅游,"
            + "运输与仓储_快递,运输与仓储_物流,运输与仓储_仓储,教育_培训,教育_院校,政府与公共事业_学术科研,政府与公共事业_交警,"
            + "政府与公共事业_博物馆,政府与公共事业_公共事业|非盈利机构,医药护理_医药医疗,医药护理_护理美容,医药护理_保健与卫生,"
            + "交通工具_汽车相关,交通工具_摩托车相关,交通工具_火车相关,交通工具_飞机相关,房地产_建筑,房地产_物业,消费品_消费品,"
            + "商业服务_法律,商业服务_会展,商业服务_中介服务,商业服务_认证,商业服务_审计,文体娱乐_传媒,文体娱乐_体育,"
            + "文体娱乐_娱乐休闲,印刷_印刷,其它_其它").split(",");

    /** The mini-program template library: library id to title. */
    private static final Map<String, String> XCX_LIBRARY = new LinkedHashMap<>();

    static {
        XCX_LIBRARY.put("AT0002", "购买成功通知");
        XCX_LIBRARY.put("AT0007", "订单发货提醒");
        XCX_LIBRARY.put("AT0104", "预约成功通知");
        XCX_LIBRARY.put("AT0010", "退款成功通知");
    }

    private final SecureRandom random = new SecureRandom();
    private final AtomicLong msgIds = new AtomicLong(1000);
    private final Map<String, String> secrets;
    /** access token (own app or authorizer) to app id */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    /** component access token to component app id */
    private final Map<String, String> componentTokens = new ConcurrentHashMap<>();
    /** component app id to its latest verify ticket */
    private final Map<String, String> verifyTickets = new ConcurrentHashMap<>();
    /** pre-auth code to component app id */
    private final Map<String, String> preAuthCodes = new ConcurrentHashMap<>();
    /** authorization code to {component app id, authorizer app id} */
    private final Map<String, String[]> authCodes = new ConcurrentHashMap<>();
    /** authorizer app id to the component it authorized */
    private final Map<String, String> authorizations = new ConcurrentHashMap<>();
    /** authorizer app id to its current refresh token */
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /** user access token to {app id, openid} */
    private final Map<String, String[]> userTokens = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> openIds = new ConcurrentHashMap<>();
    /** app id to template id to title, for official-account and mini-program templates */
    private final Map<String, Map<String, String>> templates = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> xcxTemplates = new ConcurrentHashMap<>();
    private final Map<String, int[]> industries = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> menus = new ConcurrentHashMap<>();
    private final List<JSONObject> delivered = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        WechatApiStandIn standIn = start(args);
        System.out.println("WeChat API stand-in listening on http://127.0.0.1:" + standIn.port());
    }

    /**
     * args: the port, then appId=secret for every app with a secret (own apps and components).
     */
    public static WechatApiStandIn start(String... args) throws IOException {
        Map<String, String> secrets = new HashMap<>();
        for (String pair : Arrays.asList(args).subList(1, args.length)) {
            String[] kv = pair.split("=", 2);
            secrets.put(kv[0], kv[1]);
        }
        return new WechatApiStandIn(Integer.parseInt(args[0]), secrets);
    }

    private WechatApiStandIn(int port, Map<String, String> secrets) throws IOException {
        this.secrets = secrets;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The messages delivered so far, official-account and mini-program alike. */
    public List<JSONObject> delivered() {
        return new ArrayList<>(delivered);
    }

    public JSONObject menu(String appId) {
        return menus.get(appId);
    }

    /** A nonzero errcode answer. */
    private static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static class Request {
        String path;
        Map<String, String> query = new HashMap<>();
        JSONObject body = new JSONObject();
        String raw = "";
        String app;

        String param(String name) {
            return query.containsKey(name) ? query.get(name) : body.getString(name);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request req = new Request();
        req.path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            req.query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                raw.write(buffer, 0, n);
            }
            req.raw = new String(raw.toByteArray(), StandardCharsets.UTF_8);
        }
        byte[] answer;
        String type = "application/json; charset=UTF-8";
        try {
            if (!req.raw.isEmpty()) {
                req.body = JSON.parseObject(req.raw);
            }
            if (req.path.equals("/wxa/getwxacodeunlimit")) {
                answer = wxaCode(req);
                type = "image/png";
            } else {
                answer = route(req).toJSONString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiError e) {
            answer = error(e.code, e.getMessage()).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            answer = error(47001, "data format error: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(req.path + " app=" + req.app + " received=" + req.query + " " + req.raw);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static String error(int code, String message) {
        return new JSONObject().fluentPut("errcode", code).fluentPut("errmsg", message).toJSONString();
    }

    private static JSONObject ok() {
        return new JSONObject().fluentPut("errcode", 0).fluentPut("errmsg", "ok");
    }

    private JSONObject route(Request req) {
        switch (req.path) {
            case "/cgi-bin/token":
                checkSecret(req, req.param("appid"), req.param("secret"));
                // Tokens issued here never expire, whatever expires_in says; WeChat's access
                // tokens stop working once their 7200 seconds have passed.
                return new JSONObject().fluentPut("access_token", issue(accessTokens, req.app)).fluentPut("expires_in", 7200);
            case "/cgi-bin/ticket/getticket":
                appOf(req);
                return ok().fluentPut("ticket", newId("ticket-")).fluentPut("expires_in", 7200);
            case "/cgi-bin/component/api_component_token":
                checkSecret(req, req.param("component_appid"), req.param("component_appsecret"));
                if (!String.valueOf(req.param("component_verify_ticket")).equals(verifyTickets.get(req.app))) {
                    throw new ApiError(61006, "component ticket is invalid");
                }
                return new JSONObject().fluentPut("component_access_token", issue(componentTokens, req.app))
                        .fluentPut("expires_in", 7200);
            case "/cgi-bin/component/api_create_preauthcode":
                return new JSONObject().fluentPut("pre_auth_code", issue(preAuthCodes, componentOf(req)))
                        .fluentPut("expires_in", 1800);
            case "/cgi-bin/component/api_query_auth":
                return queryAuth(req);
            case "/cgi-bin/component/api_authorizer_token":
                return refreshAuthorizerToken(req);
            case "/cgi-bin/component/api_get_authorizer_info":
                String authorizer = authorizedBy(req, componentOf(req), req.param("authorizer_appid"));
                return new JSONObject()
                        .fluentPut("authorizer_info", new JSONObject().fluentPut("nick_name", "account " + authorizer))
                        .fluentPut("authorization_info", new JSONObject().fluentPut("authorizer_appid", authorizer)
                                .fluentPut("func_info", new JSONArray()));
            case "/sns/oauth2/access_token":
                checkSecret(req, req.param("appid"), req.param("secret"));
                return userToken(req, req.param("code"));
            case "/sns/oauth2/component/access_token":
                authorizedBy(req, componentOf(req), req.param("appid"));
                return userToken(req, req.param("code"));
            case "/sns/jscode2session":
                checkSecret(req, req.param("appid"), req.param("secret"));
                return new JSONObject().fluentPut("openid", openIdFor(req.app, req.param("js_code")))
                        .fluentPut("session_key", newId(""));
            case "/sns/userinfo":
                String[] user = userTokens.get(String.valueOf(req.param("access_token")));
                if (user == null || !user[1].equals(req.param("openid"))) {
                    throw new ApiError(40003, "invalid openid or user access_token");
                }
                req.app = user[0];
                return new JSONObject().fluentPut("openid", user[1]).fluentPut("nickname", "user " + user[1].substring(0, 8));
            case "/cgi-bin/template/api_set_industry":
                int[] ids = {industryId(req.param("industry_id1")), industryId(req.param("industry_id2"))};
                industries.put(appOf(req), ids);
                return ok();
            case "/cgi-bin/template/get_industry":
                int[] set = industries.get(appOf(req));
                if (set == null) {
                    throw new ApiError(46004, "industry not set");
                }
                return new JSONObject().fluentPut("primary_industry", industry(set[0]))
                        .fluentPut("secondary_industry", industry(set[1]));
            case "/cgi-bin/template/api_add_template":
                return addTemplate(templates, appOf(req), req.param("template_id_short"));
            case "/cgi-bin/template/get_all_private_template":
                return new JSONObject().fluentPut("template_list", templateList(templates, appOf(req), 0, MAX_PRIVATE_TEMPLATES));
            case "/cgi-bin/template/del_private_template":
                templateOf(templates, appOf(req), req.param("template_id"));
                templates.get(req.app).remove(req.param("template_id"));
                return ok();
            case "/cgi-bin/message/template/send":
                return deliver(req, templates, ok().fluentPut("msgid", msgIds.incrementAndGet()));
            case "/cgi-bin/wxopen/template/library/get":
                appOf(req);
                String title = XCX_LIBRARY.get(req.param("id"));
                if (title == null) {
                    throw new ApiError(40037, "invalid template id");
                }
                return ok().fluentPut("id", req.param("id")).fluentPut("title", title);
            case "/cgi-bin/wxopen/template/add":
                appOf(req);
                if (!XCX_LIBRARY.containsKey(req.param("id"))) {
                    throw new ApiError(40037, "invalid template id");
                }
                String templateId = newId("");
                xcxTemplates.computeIfAbsent(req.app, k -> new LinkedHashMap<>()).put(templateId, XCX_LIBRARY.get(req.param("id")));
                return ok().fluentPut("template_id", templateId);
            case "/cgi-bin/wxopen/template/list":
                return ok().fluentPut("list", templateList(xcxTemplates, appOf(req),
                        req.body.getIntValue("offset"), req.body.getIntValue("count")));
            case "/cgi-bin/message/wxopen/template/send":
                return deliver(req, xcxTemplates, ok());
            case "/cgi-bin/menu/create":
                appOf(req);
                if (!(req.body.get("button") instanceof JSONArray)) {
                    throw new ApiError(40016, "invalid button size");
                }
                menus.put(req.app, req.body);
                return ok();
            case "/stub/push_verify_ticket":
                return pushVerifyTicket(req);
            case "/stub/authorize":
                String component = preAuthCodes.remove(String.valueOf(req.param("pre_auth_code")));
                if (component == null || StringUtils.isBlank(req.param("authorizer_appid"))) {
                    throw new ApiError(61001, "invalid pre_auth_code or authorizer appid");
                }
                req.app = req.param("authorizer_appid");
                String authCode = newId("authcode@@@");
                authCodes.put(authCode, new String[]{component, req.app});
                return new JSONObject().fluentPut("authorization_code", authCode).fluentPut("expires_in", 3600);
            default:
                throw new ApiError(404, "no such api: " + req.path);
        }
    }

    private void checkSecret(Request req, String appId, String secret) {
        req.app = appId;
        if (!secrets.containsKey(appId)) {
            throw new ApiError(40013, "invalid appid");
        }
        if (!secrets.get(appId).equals(secret)) {
            throw new ApiError(40125, "invalid appsecret");
        }
    }

    private String appOf(Request req) {
        req.app = accessTokens.get(String.valueOf(req.param("access_token")));
        if (req.app == null) {
            throw new ApiError(40001, "invalid credential, access_token is invalid or not latest");
        }
        return req.app;
    }

    /** The component of the component_access_token, which must be the component_appid given. */
    private String componentOf(Request req) {
        req.app = componentTokens.get(String.valueOf(req.param("component_access_token")));
        if (req.app == null || !req.app.equals(req.param("component_appid"))) {
            throw new ApiError(40001, "invalid credential, component_access_token is invalid or not latest");
        }
        return req.app;
    }

    private String authorizedBy(Request req, String component, String authorizer) {
        if (!component.equals(authorizations.get(String.valueOf(authorizer)))) {
            throw new ApiError(61003, "component is not authorized by this account");
        }
        req.app = authorizer;
        return authorizer;
    }

    private String newId(String prefix) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private String issue(Map<String, String> issued, String owner) {
        String id = newId("");
        issued.put(id, owner);
        return id;
    }

    private JSONObject queryAuth(Request req) {
        String component = componentOf(req);
        String[] grant = authCodes.remove(String.valueOf(req.param("authorization_code")));
        if (grant == null || !grant[0].equals(component)) {
            throw new ApiError(61010, "invalid or used authorization code");
        }
        authorizations.put(grant[1], component);
        req.app = grant[1];
        return new JSONObject().fluentPut("authorization_info", authorizerTokens(grant[1])
                .fluentPut("authorizer_appid", grant[1]).fluentPut("func_info", new JSONArray()));
    }

    private JSONObject refreshAuthorizerToken(Request req) {
        String authorizer = authorizedBy(req, componentOf(req), req.param("authorizer_appid"));
        if (!refreshTokens.get(authorizer).equals(req.param("authorizer_refresh_token"))) {
            throw new ApiError(61023, "refresh_token is invalid");
        }
        return authorizerTokens(authorizer);
    }

    /** A new access token and a new refresh token for the authorizer; the old refresh token stops working. */
    private JSONObject authorizerTokens(String authorizer) {
        String refreshToken = newId("refreshtoken@@@");
        refreshTokens.put(authorizer, refreshToken);
        return new JSONObject().fluentPut("authorizer_access_token", issue(accessTokens, authorizer))
                .fluentPut("expires_in", 7200).fluentPut("authorizer_refresh_token", refreshToken);
    }

    /** The openid of the code's user in the app: the same code gives the same user. */
    private String openIdFor(String appId, String code) {
        if (StringUtils.isBlank(code)) {
            throw new ApiError(40029, "invalid code");
        }
        String openId = "o" + sha1(appId + ":" + code).substring(0, 27);
        openIds.computeIfAbsent(appId, k -> ConcurrentHashMap.newKeySet()).add(openId);
        return openId;
    }

    private JSONObject userToken(Request req, String code) {
        String openId = openIdFor(req.app, code);
        String token = newId("");
        userTokens.put(token, new String[]{req.app, openId});
        // The scope is always snsapi_base here, whereas WeChat reports the scope the user actually
        // granted.
        return new JSONObject().fluentPut("access_token", token).fluentPut("expires_in", 7200)
                .fluentPut("refresh_token", newId("")).fluentPut("openid", openId).fluentPut("scope", "snsapi_base");
    }

    private static int industryId(String id) {
        int value = id == null || !id.matches("\\d+") ? 0 : Integer.parseInt(id);
        if (value < 1 || value > INDUSTRIES.length) {
            throw new ApiError(40102, "invalid industry id");
        }
        return value;
    }

    private static JSONObject industry(int id) {
        String[] classes = INDUSTRIES[id - 1].split("_");
        return new JSONObject().fluentPut("first_class", classes[0]).fluentPut("second_class", classes[1]);
    }

    private JSONObject addTemplate(Map<String, Map<String, String>> all, String appId, String title) {
        Map<String, String> own = all.computeIfAbsent(appId, k -> new LinkedHashMap<>());
        if (own.size() >= MAX_PRIVATE_TEMPLATES) {
            throw new ApiError(45026, "template num exceeds limit");
        }
        String templateId = newId("");
        own.put(templateId, title);
        return ok().fluentPut("template_id", templateId);
    }

    private static JSONArray templateList(Map<String, Map<String, String>> all, String appId, int offset, int count) {
        JSONArray list = new JSONArray();
        all.getOrDefault(appId, Collections.emptyMap()).entrySet().stream().skip(offset).limit(count)
                .forEach(t -> list.add(new JSONObject().fluentPut("template_id", t.getKey()).fluentPut("title", t.getValue())));
        return list;
    }

    private static String templateOf(Map<String, Map<String, String>> all, String appId, String templateId) {
        String title = all.getOrDefault(appId, Collections.emptyMap()).get(String.valueOf(templateId));
        if (title == null) {
            throw new ApiError(40037, "invalid template_id");
        }
        return title;
    }

    /** Checks the template and the user (and a mini-program's form id), then keeps the message. */
    private JSONObject deliver(Request req, Map<String, Map<String, String>> all, JSONObject answer) {
        String title = templateOf(all, appOf(req), req.param("template_id"));
        if (!openIds.getOrDefault(req.app, Collections.emptySet()).contains(String.valueOf(req.param("touser")))) {
            throw new ApiError(40003, "invalid openid");
        }
        if (all == xcxTemplates && StringUtils.isBlank(req.param("form_id"))) {
            throw new ApiError(41028, "invalid form_id");
        }
        delivered.add(new JSONObject(req.body).fluentPut("app", req.app).fluentPut("title", title)
                .fluentPut("msgid", answer.get("msgid")));
        return answer;
    }

    private byte[] wxaCode(Request req) {
        appOf(req);
        int width = req.body.containsKey("width") ? req.body.getIntValue("width") : 430;
        // The answer is a blank white square of the requested width, not a scannable mini-program
        // code as WeChat returns.
        BufferedImage image = new BufferedImage(width, width, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, width);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }

    /**
     * Issues a new verify ticket and returns what WeChat would post to the component: the
     * signature, timestamp, nonce and XML body, encrypted by the published message-encryption scheme.
     */
    private JSONObject pushVerifyTicket(Request req) {
        String component = req.app = req.param("component_appid");
        if (!secrets.containsKey(component)) {
            throw new ApiError(40013, "invalid appid");
        }
        String ticket = newId("ticket@@@");
        verifyTickets.put(component, ticket);
        String timestamp = Long.toString(System.currentTimeMillis() / 1000);
        String message = "<xml><AppId><![CDATA[" + component + "]]></AppId><CreateTime>" + timestamp
                + "</CreateTime><InfoType><![CDATA[component_verify_ticket]]></InfoType><ComponentVerifyTicket><![CDATA["
                + ticket + "]]></ComponentVerifyTicket></xml>";
        String encrypt = encrypt(req.param("aes_key"), component, message);
        String nonce = Long.toString(random.nextInt(Integer.MAX_VALUE));
        String[] parts = {req.param("token"), timestamp, nonce, encrypt};
        Arrays.sort(parts);
        return new JSONObject().fluentPut("msg_signature", sha1(String.join("", parts)))
                .fluentPut("timestamp", timestamp).fluentPut("nonce", nonce)
                .fluentPut("body", "<xml><AppId><![CDATA[" + component + "]]></AppId><Encrypt><![CDATA["
                        + encrypt + "]]></Encrypt></xml>");
    }

    private String encrypt(String aesKey, String appId, String message) {
        byte[] key = Base64.getDecoder().decode(aesKey + "=");
        byte[] text = message.getBytes(StandardCharsets.UTF_8);
        byte[] id = appId.getBytes(StandardCharsets.UTF_8);
        int length = 16 + 4 + text.length + id.length;
        int pad = 32 - length % 32;
        ByteBuffer plain = ByteBuffer.allocate(length + pad);
        byte[] head = new byte[16];
        random.nextBytes(head);
        plain.put(head).putInt(text.length).put(text).put(id);
        while (plain.hasRemaining()) {
            plain.put((byte) pad);
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(key, 16)));
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain.array()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
