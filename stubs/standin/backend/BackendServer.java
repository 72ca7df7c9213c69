// Stand-in for the messaging backend the app's REST client (Api210) talks to, with the satellite
// gateway the device stand-in uses (SatelliteGateway). Accounts, verification codes, links to
// devices and messages live in memory. Verification codes go to the console, standing for the SMS
// gateway; sent SMS and e-mail are printed there too. Run alone: BackendServer <port>.
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pritenia.core.message.MessageType;
import pritenia.rest.core.RestCode;
import pritenia.rest.service.model.AuthenticateResponse;
import pritenia.rest.service.model.DeviceAndAPIKeyResponse;
import pritenia.rest.service.model.DeviceInfoResponse;
import pritenia.rest.service.model.EscalationContact;
import pritenia.rest.service.model.MOMessageListResponse;
import pritenia.rest.service.model.MOMessageRequest;
import pritenia.rest.service.model.MTMessageListResponse;
import pritenia.rest.service.model.MessageProperties;
import pritenia.rest.service.model.RestAuthenticationMessageRequest;
import pritenia.rest.service.model.ZoleoSignupRequest;
import pritenia.zoleo.AuthResponseCode;
import pritenia.zoleo.Bearer;
import standin.DeviceKeys;

public class BackendServer {

    /** One messaging account, and the device linked to it (if any). */
    static final class Account {
        final String deviceId = UUID.randomUUID().toString();
        final String apiKey = UUID.randomUUID().toString().replace("-", "");
        String phone;
        String friendlyName;
        String imei;
        EscalationContact[] sosContacts = new EscalationContact[0];
        EscalationContact[] checkInContacts = new EscalationContact[0];
        final List<MOMessageListResponse> mo = new ArrayList<>();
        final List<MTMessageListResponse> mt = new ArrayList<>();
    }

    private static final Gson GSON = new Gson();
    private static final Pattern MESSAGE_ID_BELOW = Pattern.compile("MessageId lt (\\d+)");

    final Map<String, Account> accounts = new HashMap<>();
    /** The latest code sent to each phone and not yet used, whichever request sent it. */
    private final Map<String, String> pendingCodes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** Server ids fall as messages arrive, so the newest message has the smallest id. */
    private long nextServerId = 9_000_000_000L;
    final SatelliteGateway gateway = new SatelliteGateway(this);

    private HttpServer server;
    private ExecutorService executor;

    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer();
        backend.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        backend.server.createContext("/", backend::exchange);
        backend.executor = Executors.newCachedThreadPool();
        backend.server.setExecutor(backend.executor);
        backend.server.start();
        return backend;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8210;
        start(port);
        System.out.println("Backend stand-in listening on http://localhost:" + port + "/");
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The last verification code texted to phoneNumber and not yet used, or null. */
    public synchronized String lastSmsCode(String phoneNumber) {
        return pendingCodes.get(address(phoneNumber));
    }

    /** Sets the account's SOS and check-in contacts, as the web portal would. */
    public synchronized void setEscalationContacts(String deviceId, EscalationContact[] sos, EscalationContact[] checkIn) {
        Account account = accounts.get(deviceId);
        account.sosContacts = sos;
        account.checkInContacts = checkIn;
    }

    // =============================== HTTP ================================
    private static final class Reply {
        final int code;
        final byte[] body;
        final String type;

        Reply(int code, byte[] body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }
    }

    private static Reply empty(int code) {
        return new Reply(code, new byte[0], null);
    }

    private static Reply json(int code, Object body) {
        String text = body instanceof String ? (String) body : GSON.toJson(body);
        return new Reply(code, text.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                reply = route(exchange, exchange.getRequestURI().getPath().substring(1).split("/"), body);
            }
        } catch (JsonParseException | IllegalArgumentException | NullPointerException | ClassCastException e) {
            reply = empty(400);
        }
        if (reply.type != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
        }
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(HttpExchange exchange, String[] path, byte[] body) {
        String method = exchange.getRequestMethod();
        String text = new String(body, StandardCharsets.UTF_8);
        String resource = path[0] + "/" + path.length + " " + method;
        switch (resource) {
            case "zoleosignup/1 POST":
                return signup(exchange, GSON.fromJson(text, ZoleoSignupRequest.class));
            case "sbd/3 POST":
                return path[2].equals("mo") && gateway.receive(path[1], body) ? empty(200) : empty(400);
            case "sbd/3 GET":
                return path[2].equals("mt") ? new Reply(200, gateway.fetch(path[1]), "application/octet-stream") : empty(404);
            default:
                break;
        }

        Account caller = caller(exchange);
        if (caller == null) {
            return empty(401);
        }
        // Every other resource names the account in its path or body; it must be the caller's.
        String deviceId = path[0].equals("zoleounlink") ? GSON.fromJson(text, JsonObject.class).get("deviceId").getAsString()
                : path.length > 1 ? path[1] : caller.deviceId;
        if (!deviceId.equals(caller.deviceId)) {
            return empty(401);
        }
        switch (resource) {
            case "login/2 POST":
                return login(caller, GSON.fromJson(text, RestAuthenticationMessageRequest.class));
            case "devices/3 GET":
                if (!path[2].equals("momessages")) {
                    return empty(404);
                }
                Matcher below = MESSAGE_ID_BELOW.matcher(Objects.toString(query(exchange, "$filter"), ""));
                return json(200, newerThan(caller.mo, below.find() ? Long.parseLong(below.group(1)) : 0, MOMessageListResponse::getServerMessageId));
            case "devices/3 POST":
                return path[2].equals("momessages") ? sendMessages(caller, GSON.fromJson(text, MOMessageRequest[].class)) : empty(404);
            case "zoleo/4 GET":
                return path[2].equals("mtmessages") ? json(200, newerThan(caller.mt, Long.parseLong(path[3]), MTMessageListResponse::getServerMessageId)) : empty(404);
            case "zoleocontactslookup/1 POST":
                return contactsLookup(GSON.fromJson(text, String[].class));
            case "zoleo/4 DELETE":
                if (!path[2].equals("messages")) {
                    return empty(404);
                }
                caller.mo.removeIf(m -> sameAddress(destination(m), path[3]));
                caller.mt.removeIf(m -> sameAddress(m.getSender(), path[3]));
                return empty(202);
            case "devices/4 DELETE":
                boolean removed = path[2].equals("momessages") ? caller.mo.removeIf(m -> m.getServerMessageId().equals(path[3]))
                        : path[2].equals("mtmessages") && caller.mt.removeIf(m -> m.getServerMessageId().equals(path[3]));
                return empty(removed ? 204 : 404);
            case "zoleo/2 GET":
                return json(200, new DeviceInfoResponse(caller.sosContacts, caller.checkInContacts, caller.imei,
                        deviceSms(caller.imei), deviceEmail(caller.imei), caller.friendlyName));
            case "devices/2 PATCH":
                caller.friendlyName = GSON.fromJson(text, JsonObject.class).get("FriendlyName").getAsString();
                return empty(204);
            case "devices/2 DELETE":
                accounts.remove(caller.deviceId);
                return empty(204);
            case "zoleoforecast/4 GET":
                return json(200, new Forecast(Double.parseDouble(path[2]), Double.parseDouble(path[3]),
                        query(exchange, "language"), System.currentTimeMillis()).toResponse());
            case "zoleounlink/1 POST":
                caller.imei = null;
                return empty(204);
            default:
                return empty(404);
        }
    }

    private static String query(HttpExchange exchange, String name) {
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8).equals(name) && nameValue.length == 2) {
                    return URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    /** The account whose device id and api key the Basic authorization header carries. */
    private Account caller(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        Account account = accounts.get(credentials[0]);
        return account != null && credentials.length == 2 && account.apiKey.equals(credentials[1]) ? account : null;
    }

    // =============================== Accounts ================================
    /**
     * One resource, four requests: no code asks for a code, a code verifies it (a device id makes
     * either a change of that account's number).
     */
    private Reply signup(HttpExchange exchange, ZoleoSignupRequest request) {
        String phone = address(request.getPhone());
        if (request.getDeviceId() != null) {
            Account caller = caller(exchange);
            if (caller == null || !caller.deviceId.equals(request.getDeviceId())) {
                return empty(401);
            }
        }
        if (request.getVerificationCode() == null) {
            if (accountByAddress(phone) != null) {
                return json(400, RestCode.RESPONSE_905);
            }
            String code = String.format(Locale.US, "%06d", random.nextInt(1_000_000));
            pendingCodes.put(phone, code);
            System.out.println("SMS to " + phone + ": your verification code is " + code);
            return empty(200);
        }

        if (!request.getVerificationCode().equals(pendingCodes.get(phone))) {
            return empty(400);
        }
        Account account = request.getDeviceId() == null ? new Account() : accounts.get(request.getDeviceId());
        pendingCodes.remove(phone);
        account.phone = phone;
        account.friendlyName = request.getFriendlyName();
        accounts.put(account.deviceId, account);
        return json(200, new DeviceAndAPIKeyResponse(account.deviceId, account.apiKey));
    }

    /**
     * Checks the device's sealed "imei|deviceId|seconds", links that device to the account and
     * seals "imei|deviceId|email|sms" for the device in return.
     */
    private Reply login(Account account, RestAuthenticationMessageRequest request) {
        String[] fields;
        try {
            byte[] plain = DeviceKeys.decrypt(Base64.getDecoder().decode(request.getIv()),
                    Base64.getDecoder().decode(request.getDeviceEncryptedPayload()));
            fields = new String(plain, StandardCharsets.UTF_8).split("\\|");
        } catch (IllegalArgumentException e) {
            return json(200, new AuthenticateResponse("", "", AuthResponseCode.DECRYPTION_FAILED));
        }
        if (fields.length != 3 || !fields[1].equals(account.deviceId)) {
            return json(200, new AuthenticateResponse("", "", AuthResponseCode.DEVICE_MISMATCH));
        }
        link(account, fields[0]);
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        String sealed = account.imei + "|" + account.deviceId + "|" + deviceEmail(account.imei) + "|" + deviceSms(account.imei);
        return json(200, new AuthenticateResponse(Base64.getEncoder().encodeToString(iv),
                Base64.getEncoder().encodeToString(DeviceKeys.encrypt(iv, sealed.getBytes(StandardCharsets.UTF_8))), AuthResponseCode.SUCCESSFUL));
    }

    /** A device belongs to one account at a time. */
    void link(Account account, String imei) {
        for (Account other : accounts.values()) {
            if (imei.equals(other.imei)) {
                other.imei = null;
            }
        }
        account.imei = imei;
    }

    static String deviceEmail(String imei) {
        return imei == null ? null : imei + "@satellite.example";
    }

    static String deviceSms(String imei) {
        return imei == null ? null : "+1555" + imei.substring(Math.max(0, imei.length() - 7));
    }

    /** Phone numbers compare by their digits, e-mail addresses without case. */
    static String address(String address) {
        return address.contains("@") ? address.toLowerCase(Locale.US) : "+" + address.replaceAll("\\D", "");
    }

    static boolean sameAddress(String a, String b) {
        return a != null && b != null && address(a).equals(address(b));
    }

    Account accountByAddress(String address) {
        for (Account account : accounts.values()) {
            if (sameAddress(account.phone, address)) {
                return account;
            }
        }
        return null;
    }

    Account accountByImei(String imei) {
        for (Account account : accounts.values()) {
            if (imei.equals(account.imei)) {
                return account;
            }
        }
        return null;
    }

    private Reply contactsLookup(String[] numbers) {
        JsonObject found = new JsonObject();
        for (String number : numbers) {
            found.addProperty(number, accountByAddress(number) != null);
        }
        return json(200, found.toString());
    }

    // =============================== Messages ================================
    private Reply sendMessages(Account sender, MOMessageRequest[] messages) {
        for (MOMessageRequest message : messages) {
            if (!acceptable(sender, message)) {
                return empty(400);
            }
        }
        for (MOMessageRequest message : messages) {
            accept(sender, message, Bearer.HTTP);
        }
        return empty(202);
    }

    /**
     * Checked for the whole batch before any is carried out. SMS and e-mail leave from the linked
     * device's address, so they need a linked device; a timestamp that is no number throws, which
     * answers 400.
     */
    boolean acceptable(Account sender, MOMessageRequest message) {
        String type = message.getMessageType();
        if (type == null) {
            return false;
        }
        MessageProperties properties = message.getProperties();
        if (properties != null && properties.getTimestamp() != null) {
            Long.parseLong(properties.getTimestamp());
        }
        switch (type) {
            case MessageType.REST_APP2APPMESSAGE:
                return properties != null && properties.getDestinations() != null;
            case MessageType.REST_DELIVERY_RECEIPT:
                return properties != null && properties.getSender() != null;
            case MessageType.REST_SMSEMAIL:
                return sender.imei != null && message.getRecipients() != null;
            default:
                return true;
        }
    }

    /**
     * Stores the message among the sender's MO messages and carries it out: app-to-app messages
     * and their delivery receipts reach the other account (its REST list and its device), SMS
     * and e-mail go to the gateways (the console). The sender hears back when an app-to-app
     * recipient has no account, or an SMS recipient has one.
     */
    void accept(Account sender, MOMessageRequest message, String bearer) {
        MessageProperties properties = message.getProperties() != null ? message.getProperties() : new MessageProperties();
        properties.setBearer(bearer);
        long now = System.currentTimeMillis();
        long sent = properties.getTimestamp() != null ? Long.parseLong(properties.getTimestamp()) : now;
        switch (message.getMessageType()) {
            case MessageType.REST_APP2APPMESSAGE: {
                Account recipient = accountByAddress(properties.getDestinations());
                if (recipient != null) {
                    MessageProperties delivered = new MessageProperties(properties.getFragmentNumber(), properties.getTotalFragments(),
                            properties.getDestinations(), sender.phone, properties.getTimestamp(), properties.getLatitude(), properties.getLongitude());
                    if (delivered.getLatitude() == null && message.getPosition() != null) {
                        delivered.setLatitude(String.valueOf(message.getPosition().getLatitude()));
                        delivered.setLongitude(String.valueOf(message.getPosition().getLongitude()));
                    }
                    addMT(recipient, message.getMessageText(), MessageType.REST_APP2APPMESSAGE, sender.phone, delivered, sent);
                    gateway.appToApp(recipient, sender.phone, message.getMessageText(), delivered, sent);
                } else {
                    // From the number without an account, to the sender as its app named itself.
                    MessageProperties receipt = new MessageProperties(null, null, properties.getSender(), properties.getDestinations(), properties.getTimestamp(), null, null);
                    receipt.setCode("1");
                    addMT(sender, null, MessageType.REST_APP2APP_CONVERSATION_RECEIPT, properties.getDestinations(), receipt, now);
                    gateway.unknownRecipient(sender, properties.getDestinations(), sent);
                }
                break;
            }
            case MessageType.REST_DELIVERY_RECEIPT: {
                // A receipt is addressed as the message it confirms: its sender is told.
                Account original = accountByAddress(properties.getSender());
                if (original != null) {
                    MessageProperties receipt = new MessageProperties(null, null, properties.getDestinations(), properties.getSender(), properties.getTimestamp(), null, null);
                    addMT(original, null, MessageType.REST_DELIVERY_RECEIPT, sender.phone, receipt, now);
                    gateway.deliveryReceipt(original, sender.phone, sent);
                }
                break;
            }
            case MessageType.REST_SMSEMAIL: {
                String recipients = message.getRecipients();
                String from = recipients.contains("@") ? deviceEmail(sender.imei) : deviceSms(sender.imei);
                System.out.println((recipients.contains("@") ? "E-mail" : "SMS") + " from " + from + " to " + recipients + ": " + message.getMessageText());
                if (!recipients.contains("@") && accountByAddress(recipients) != null) {
                    MessageProperties receipt = new MessageProperties(null, null, recipients, sender.phone, String.valueOf(sent), null, null);
                    addMT(sender, null, MessageType.REST_SMS_KNOWN_RECIPIENT, recipients, receipt, now);
                    gateway.smsRecipientHasAccount(sender, recipients, sent);
                }
                break;
            }
            default:
                break;
        }
        sender.mo.add(new MOMessageListResponse(String.valueOf(nextServerId--), message.getMessageType(), message.getRecipients(),
                message.getMessageText(), 0, utc(now), message.getDateTimeUTC(), null, message.getEmergencyState(), properties, null, message.getPosition()));
    }

    private void addMT(Account account, String text, String type, String senderAddress, MessageProperties properties, long sent) {
        account.mt.add(new MTMessageListResponse(String.valueOf(nextServerId--), text, type, senderAddress, utc(sent), properties));
    }

    private static String destination(MOMessageListResponse message) {
        return message.getRecipients() != null ? message.getRecipients()
                : message.getProperties() != null ? message.getProperties().getDestinations() : null;
    }

    /** Newest first (server ids fall as messages arrive): those newer than the given id, or all for 0. */
    private static <T> List<T> newerThan(List<T> messages, long newestServerMessageId, Function<T, String> serverId) {
        List<T> list = new ArrayList<>();
        for (T message : messages) {
            if (newestServerMessageId == 0 || Long.parseLong(serverId.apply(message)) < newestServerMessageId) {
                list.add(message);
            }
        }
        list.sort(Comparator.comparing(m -> Long.parseLong(serverId.apply(m))));
        return list;
    }

    static String utc(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }
}
