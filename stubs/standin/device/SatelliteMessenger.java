// Stand-in for the satellite messenger device, the far end of the app's Bluetooth LE link (the real
// device and its radio are not here). It advertises under its IMEI while the phone's Bluetooth is
// on, serves its version, battery and power-state characteristics, and speaks the app's framed
// protocol: it reassembles each request written to TX and answers on RX with the response op code
// and a payload computed from the request and its own state. What it would send or fetch over
// satellite goes to the backend stand-in's satellite gateway (sbd/{imei}/mo and sbd/{imei}/mt) at
// the app's REST base URL. Link authentication uses standin.DeviceKeys.
package standin.device;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import pritenia.comms.messagepack.MessagePackUtil;
import pritenia.core.ByteUtils;
import pritenia.core.L;
import pritenia.core.Prefs;
import pritenia.zoleo.R;
import standin.DeviceKeys;

public class SatelliteMessenger {

    private static final String TAG = "SatelliteMessenger";

    /**
     * The address, IMEI and signal strength are fixed values in this stub. A real device has its
     * own address and IMEI, and its received signal strength is measured and changes with distance
     * and surroundings.
     */
    public static final String MAC_ADDRESS = "D4:CA:6E:30:04:34";
    public static final String IMEI = "300434063090180";
    public static final int RSSI = -62;

    private static final UUID RX = UUID.fromString("2738CAC5-A508-82B7-8C48-4356F52C4720");
    private static final UUID TX = UUID.fromString("C90DD4E3-D699-3C92-B64A-0B0BC6287E7B");
    private static final UUID FW_TX = UUID.fromString("FAB54B58-C9A3-51B8-EB49-3EEC92CADDC9");
    private static final UUID BATTERY = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");
    private static final UUID POWER_STATE = UUID.fromString("00002A1A-0000-1000-8000-00805F9B34FB");
    private static final UUID TEMPERATURE = UUID.fromString("00002A6E-0000-1000-8000-00805F9B34FB");
    private static final UUID FW_VERSION = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
    private static final UUID HW_VERSION = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");

    private static final int FW_CHUNK_SIZE = 3096;
    /** The application slot an image is saved to. */
    private static final int FW_SLOT_SIZE = 64 * 1024;
    private static final int MO_SLOTS = 10;
    /** Type key 41 of the check-in MO the device writes itself; the app never writes one. */
    private static final int CHECKIN_MO = 19;
    private static final long RESTART_MS = 3000L;
    private static final long SOS_STEP_MS = 10000L;
    private static final byte[] SHIPPING_MODE = {(byte) 0xDC, (byte) 0xA7, (byte) 0x54, (byte) 0x97};

    private static SatelliteMessenger instance;

    private final Context context;
    private final Handler radio = new Handler(Looper.getMainLooper());
    private final ExecutorService satellite = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "satellite");
        thread.setDaemon(true);
        return thread;
    });
    private final OkHttpClient http = new OkHttpClient();
    private final PublishSubject<Map.Entry<UUID, byte[]>> updates = PublishSubject.create();
    private final List<Runnable> waiting = new ArrayList<>();

    private boolean on = true;
    private Runnable link;

    private String fwVersion = "1.8-0";
    private final String hwVersion = "2.1";
    private int battery = 87;

    // the request being reassembled from TX writes
    private byte rxOp;
    private byte rxMessageId;
    private int rxLength;
    private byte rxSeq;
    private final ByteArrayOutputStream rxPayload = new ByteArrayOutputStream();

    // the linked account and the one the app says is using the device now
    private String linkedDeviceId;
    private String email;
    private String sms;
    private String currentAppId;
    private String authDeviceId;

    private int volume = 2;
    private int led = 1;
    private int indicator = 1;
    private int raMode;
    private boolean embedLocation;
    private byte[] moExpiration = new byte[8];

    private int sosState;
    private final int[] sosTimes = new int[5];
    private final Runnable sosStep = this::sosStep;

    private int nextAccession = 1001;
    private final Map<Integer, Mo> mos = new LinkedHashMap<>();
    private final Map<Integer, byte[]> mts = new LinkedHashMap<>();
    private int lastContact;

    private ByteArrayOutputStream fwImage;
    private int fwSize;
    private int fwChunk;
    private String fwNewVersion;

    private static class Mo {
        final byte op;
        final byte[] body;
        boolean sending;

        Mo(byte op, byte[] body) {
            this.op = op;
            this.body = body;
        }
    }

    private SatelliteMessenger(Context context) {
        this.context = context;
    }

    public static synchronized SatelliteMessenger get(Context context) {
        if (instance == null) {
            instance = new SatelliteMessenger(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isAdvertising() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return on && link == null && adapter != null && adapter.isEnabled();
    }

    /**
     * The battery drains or charges: the device notifies its level and power state.
     */
    public void setBattery(int percent) {
        battery = percent;
        notify(BATTERY, read(BATTERY));
        notify(POWER_STATE, read(POWER_STATE));
    }

    /**
     * The device leaves the phone's reach, which ends the link, and is back in reach after ms.
     */
    public void outOfReach(long ms) {
        switchOff();
        radio.postDelayed(this::switchOn, ms);
    }

    public void whenAdvertising(Runnable connect) {
        waiting.add(connect);
    }

    /**
     * Opens the link; onDrop runs if the device ends it.
     */
    public boolean open(Runnable onDrop) {
        if (!isAdvertising()) return false;
        L.d(TAG, "link open");
        link = onDrop;
        rxPayload.reset();
        rxLength = -1;
        return true;
    }

    public void close() {
        L.d(TAG, "link closed by the app");
        link = null;
        fwImage = null;
    }

    public Observable<byte[]> notifications(UUID uuid) {
        return updates.filter(update -> update.getKey().equals(uuid))
                .map(Map.Entry::getValue)
                .doOnSubscribe(d -> radio.post(() -> notifying(uuid)));
    }

    public byte[] read(UUID uuid) {
        if (FW_VERSION.equals(uuid)) return fwVersion.getBytes(StandardCharsets.UTF_8);
        if (HW_VERSION.equals(uuid)) return hwVersion.getBytes(StandardCharsets.UTF_8);
        if (BATTERY.equals(uuid)) return new byte[]{(byte) battery};
        // 2-bit fields from the low bits: present, discharging, not charging, level good or low
        if (POWER_STATE.equals(uuid)) return new byte[]{(byte) ((battery <= 10 ? 3 : 2) << 6 | 2 << 4 | 3 << 2 | 3)};
        if (TEMPERATURE.equals(uuid)) return new byte[]{(byte) 0x66, (byte) 0x08};
        throw new IllegalArgumentException("No readable characteristic " + uuid);
    }

    public void write(UUID uuid, byte[] packet) {
        if (FW_TX.equals(uuid)) {
            firmwarePiece(packet);
        } else if (TX.equals(uuid) && packet.length >= 2) {
            boolean mo = packet[0] == 3 || packet[0] == 4 || packet[0] == 17 || packet[0] == -128;
            if (packet[1] == 0 && packet.length >= 6) {
                rxOp = packet[0];
                rxLength = le(packet, 2);
                rxMessageId = mo ? packet[6] : 0;
                rxSeq = 1;
                rxPayload.reset();
            } else if (packet[0] == rxOp && packet[1] == rxSeq && rxLength > 0) {
                rxSeq++;
                int skip = mo ? 3 : 2;
                rxPayload.write(packet, skip, packet.length - skip);
            } else {
                push(5, 23);
                return;
            }
            if (rxPayload.size() == rxLength) {
                rxLength = -1;
                request(rxOp, rxMessageId, rxPayload.toByteArray());
            }
        }
    }

    private void notifying(UUID uuid) {
        if (RX.equals(uuid)) {
            // the device asks who is using it, reports its modem, asks for the phone's battery and
            // reports its configuration
            push(30, 0);
            push(15, modem(false));
            push(19, 0);
            push(23, bulkConfig());
        } else if (BATTERY.equals(uuid) || POWER_STATE.equals(uuid) || TEMPERATURE.equals(uuid)) {
            notify(uuid, read(uuid));
        }
    }

    private void request(byte op, byte messageId, byte[] p) {
        L.d(TAG, "request op " + (op & 0xFF) + ", " + p.length + " bytes");
        switch (op) {
            case 3: case 4: case 17: case -128:
                int accession = nextAccession++;
                mos.put(accession, new Mo(op, p));
                push(3, cat(new byte[]{0, op, messageId}, le(accession), new byte[]{(byte) Math.max(0, MO_SLOTS - mos.size())}));
                session();
                break;
            case -127:
                firmwareRequest(p);
                break;
            case -126:
                int appIdLength = p[0] & 0xFF;
                currentAppId = new String(p, 1, appIdLength, StandardCharsets.UTF_8);
                String deviceId = new String(p, 2 + appIdLength, p[1 + appIdLength] & 0xFF, StandardCharsets.UTF_8);
                if (linkedDeviceId != null && linkedDeviceId.equals(deviceId)) {
                    push(2, cat(new byte[]{0}, authMt(0)));
                } else {
                    push(2, 19);
                }
                break;
            case -125:
                int mt = le(p, 0);
                push(10, cat(new byte[]{(byte) (mts.remove(mt) != null ? 0 : 3)}, le(mt)));
                break;
            case -124:
                byte[] statuses = new byte[0];
                for (int i = 0; i + 5 <= p.length; i += 5) {
                    Mo removed = mos.remove(le(p, i));
                    statuses = cat(statuses, new byte[]{(byte) (removed != null ? 0 : 3)}, Arrays.copyOfRange(p, i, i + 4));
                }
                push(8, statuses);
                break;
            case -123:
                push(12, 0);
                session();
                break;
            case -121:
                linkedDeviceId = null;
                email = null;
                sms = null;
                push(14, 0);
                break;
            case -120:
                int modem = modem(false);
                if (p[0] == 1) raMode = p[1];
                push(16, 0, raMode);
                if (modem(false) != modem) push(15, modem(false));
                break;
            case -118:
                push(6, 0);
                break;
            case -117:
                L.d(TAG, "phone battery " + p[0] + "%");
                break;
            case -116:
                sosControl(p[0]);
                break;
            case -115:
                if (sosState != 0) {
                    push(21, 31);
                } else {
                    push(21, 0);
                    checkIn();
                }
                break;
            case -114:
                if (p[0] == 1) embedLocation = p[1] == 1;
                push(22, 0, embedLocation ? 1 : 0);
                break;
            case -113:
                push(23, bulkConfig());
                break;
            case -112:
                if (p[0] == 1) volume = p[1];
                push(26, 0, volume);
                break;
            case -111:
                push(27, sosState == 0 ? 32 : 33);
                break;
            case -110:
                // once off it stays off: nothing here presses its power button
                if (Arrays.equals(p, SHIPPING_MODE)) {
                    push(28, 45);
                    radio.post(this::switchOff);
                } else if (sosState != 0) {
                    push(28, 35);
                } else {
                    push(28, 34);
                    radio.post(this::switchOff);
                }
                break;
            case -109:
                // the MO expiration and the stale MO purging period, two int32 as the app writes them
                if (p[0] == 1) moExpiration = Arrays.copyOfRange(p, 1, 9);
                push(29, cat(new byte[]{0}, moExpiration));
                break;
            case -108:
                if (p[0] == 1) led = p[1];
                push(31, 0, led);
                break;
            case -107:
                if (p[0] == 1) indicator = p[1];
                push(32, 0, indicator);
                break;
            case -106:
                // UTF-8 deviceId, then the phone's GMT seconds
                authDeviceId = new String(p, 0, p.length - 4, StandardCharsets.UTF_8);
                byte[] iv = new byte[16];
                new SecureRandom().nextBytes(iv);
                byte[] sealed = DeviceKeys.encrypt(iv, (IMEI + "|" + authDeviceId + "|" + le(p, p.length - 4)).getBytes(StandardCharsets.UTF_8));
                push(33, cat(new byte[]{0}, iv, sealed));
                break;
            case -105:
                String[] fields;
                try {
                    fields = new String(DeviceKeys.decrypt(Arrays.copyOfRange(p, 0, 16), Arrays.copyOfRange(p, 16, p.length)),
                            StandardCharsets.UTF_8).split("\\|");
                } catch (IllegalArgumentException e) {
                    fields = new String[0];
                }
                if (fields.length == 4 && fields[0].equals(IMEI) && fields[1].equals(authDeviceId)) {
                    link(authDeviceId, fields[2], fields[3]);
                    push(2, cat(new byte[]{0}, authMt(0)));
                } else {
                    push(2, cat(new byte[]{0}, authMt(1)));
                }
                break;
            default:
                push(6, 21);
                break;
        }
    }

    private void link(String deviceId, String email, String sms) {
        linkedDeviceId = deviceId;
        this.email = email;
        this.sms = sms;
    }

    private byte[] authMt(int result) {
        Map<Integer, Object> map = new HashMap<>();
        map.put(41, 66);
        map.put(89, email);
        map.put(90, ByteUtils.phoneNumberToBCD(sms));
        map.put(65, ByteUtils.phoneNumberToBCD(currentAppId));
        map.put(72, result);
        return MessagePackUtil.encode(map);
    }

    private void checkIn() {
        Map<Integer, Object> map = new HashMap<>();
        map.put(41, CHECKIN_MO);
        map.put(64, ByteUtils.phoneNumberToBCD(currentAppId));
        map.put(85, System.currentTimeMillis());
        if (embedLocation) {
            // no fix: 400/400 tells the app the position could not be determined
            map.put(6, 400f);
            map.put(7, 400f);
        }
        mos.put(nextAccession++, new Mo((byte) 24, MessagePackUtil.encode(map)));
        session();
    }

    /**
     * One satellite session: hands the queued MOs to the gateway, fetches what the backend holds
     * for this IMEI, then gives the app every MT the device holds and ends the bulk with op 13.
     */
    private void session() {
        Map<Integer, Mo> outgoing = new LinkedHashMap<>();
        for (Map.Entry<Integer, Mo> mo : mos.entrySet()) {
            if (!mo.getValue().sending) {
                mo.getValue().sending = true;
                outgoing.put(mo.getKey(), mo.getValue());
            }
        }
        String gateway = baseUrl() + "sbd/" + IMEI + "/";
        push(15, modem(true));
        satellite.execute(() -> {
            List<Integer> sent = new ArrayList<>();
            for (Map.Entry<Integer, Mo> mo : outgoing.entrySet()) {
                if (post(gateway + "mo", mo.getValue().body)) sent.add(mo.getKey());
            }
            List<byte[]> fetched = fetch(gateway + "mt");
            radio.post(() -> landed(outgoing, sent, fetched));
        });
    }

    private void landed(Map<Integer, Mo> outgoing, List<Integer> sent, List<byte[]> fetched) {
        for (Mo mo : outgoing.values()) mo.sending = false;
        for (int accession : sent) {
            Mo mo = mos.remove(accession);
            if (mo == null) continue;
            if (mo.op == 3) authDeviceId = (String) MessagePackUtil.decode(mo.body).get(84);
            if (mo.op == 24) {
                push(24, cat(new byte[]{16}, le(accession), mo.body));
            } else {
                push(7, cat(new byte[]{16}, le(accession)));
            }
        }
        for (byte[] mt : fetched != null ? fetched : new ArrayList<byte[]>()) {
            Map<Integer, Object> map = MessagePackUtil.decode(mt);
            if (map != null && Integer.valueOf(66).equals(map.get(41))) {
                // the link made over satellite: the device keeps it and tells the app
                if (Integer.valueOf(0).equals(map.get(72))) {
                    link(authDeviceId, (String) map.get(89), ByteUtils.bcdToPhoneNumber((byte[]) map.get(90)));
                }
                push(2, cat(new byte[]{0}, mt));
            } else {
                mts.put(nextAccession++, mt);
            }
        }
        for (Map.Entry<Integer, byte[]> mt : mts.entrySet()) {
            push(1, cat(new byte[]{0}, le(mt.getKey()), mt.getValue()));
        }
        push(13, 0);
        if (fetched != null) lastContact = now();
        push(25, cat(new byte[]{0}, le(lastContact), le(mos.size()), le(0)));
        push(15, modem(false));
    }

    /**
     * Op 15: RSSI in bits 0-3, the modem in bit 4; outside always-on mode (4) it is on only
     * during a session.
     */
    private int modem(boolean session) {
        return (session || raMode == 4 ? 0x10 : 0) | 5;
    }

    private byte[] bulkConfig() {
        return cat(new byte[]{0, (byte) raMode, (byte) (embedLocation ? 1 : 0), (byte) volume,
                (byte) Math.max(0, MO_SLOTS - mos.size())}, nextRACycle(), le(now()), new byte[]{1, (byte) led, (byte) indicator});
    }

    private void sosControl(int mode) {
        int now = now();
        if (mode == 1 && sosState == 0) {
            Arrays.fill(sosTimes, 0);
            sosTimes[1] = now;
            sos(1);
            radio.postDelayed(sosStep, SOS_STEP_MS);
        } else if (mode == 0 && sosState == 1) {
            radio.removeCallbacks(sosStep);
            sos(0);
        } else if (mode == 0 && (sosState == 2 || sosState == 3)) {
            radio.removeCallbacks(sosStep);
            sosTimes[4] = now;
            sos(4);
            radio.postDelayed(sosStep, SOS_STEP_MS);
        } else {
            sos(sosState);
        }
    }

    /**
     * Pending becomes sending, then active once the alert is out; cancelling becomes inactive once
     * the cancel is.
     */
    private void sosStep() {
        if (sosState == 1 || sosState == 2) {
            sosTimes[sosState + 1] = now();
            sos(sosState + 1);
            if (sosState == 2) radio.postDelayed(sosStep, SOS_STEP_MS);
        } else if (sosState == 4) {
            sos(0);
        }
    }

    /**
     * Op 20: the state, then the timestamps of the states so far, latest first.
     */
    private void sos(int state) {
        sosState = state;
        byte[] payload = {(byte) state};
        for (int i = state; i >= 1; i--) payload = cat(payload, le(sosTimes[i]));
        push(20, payload);
    }

    private void firmwareRequest(byte[] p) {
        if (p[0] == 0) {
            if (fwImage != null) {
                push(60, 10);
                return;
            }
            fwSize = le(p, 1);
            if (fwSize == 0 || fwSize > FW_SLOT_SIZE) {
                // nothing to save (invalid data), or more than the slot holds (image too large)
                push(60, fwSize == 0 ? 2 : 7);
                return;
            }
            fwImage = new ByteArrayOutputStream();
            fwChunk = 0;
            fwNewVersion = new String(p, 5, p.length - 5, StandardCharsets.UTF_8);
            push(60, 0, 0);
        } else if (fwImage != null) {
            fwImage = null;
            push(60, 3);
        } else {
            push(60, 11);
        }
    }

    /**
     * A piece is [counter, chunk index, up to 18 image bytes]. Each full chunk asks for the next;
     * the whole image is checked (its bytes add up to 0, mod 256) and saved, then the device
     * restarts into the new version.
     */
    private void firmwarePiece(byte[] piece) {
        if (fwImage == null || piece.length < 2 || (piece[1] & 0xFF) != (fwChunk & 0xFF)) return;
        fwImage.write(piece, 2, piece.length - 2);
        if (fwImage.size() == Math.min(fwSize, (fwChunk + 1) * FW_CHUNK_SIZE)) {
            fwChunk++;
            if (fwImage.size() < fwSize) {
                push(60, 0, fwChunk & 0xFF);
            } else {
                int sum = 0;
                for (byte b : fwImage.toByteArray()) sum += b;
                fwImage = null;
                if ((sum & 0xFF) != 0) {
                    push(60, 2);
                    return;
                }
                push(60, 4);
                push(60, 6);
                radio.post(() -> {
                    switchOff();
                    fwVersion = fwNewVersion;
                    radio.postDelayed(this::switchOn, RESTART_MS);
                });
            }
        }
    }

    private void switchOff() {
        on = false;
        Runnable onDrop = link;
        link = null;
        if (onDrop != null) onDrop.run();
    }

    private void switchOn() {
        on = true;
        List<Runnable> connects = new ArrayList<>(waiting);
        waiting.clear();
        for (Runnable connect : connects) connect.run();
    }

    private void push(int op, int... payload) {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) bytes[i] = (byte) payload[i];
        push(op, bytes);
    }

    /**
     * Frames a response as the app parses it: a 20-byte start packet [op, 0, length], then
     * [op, sequence, up to 18 payload bytes] packets.
     */
    private void push(int op, byte[] payload) {
        L.d(TAG, "response op " + op + ", " + payload.length + " bytes");
        byte[] start = new byte[20];
        start[0] = (byte) op;
        System.arraycopy(le(payload.length), 0, start, 2, 4);
        notify(RX, start);
        for (int i = 0, seq = 1; i < payload.length; i += 18, seq++) {
            notify(RX, cat(new byte[]{(byte) op, (byte) seq}, Arrays.copyOfRange(payload, i, Math.min(payload.length, i + 18))));
        }
    }

    private void notify(UUID uuid, byte[] value) {
        radio.post(() -> {
            if (link != null) updates.onNext(new AbstractMap.SimpleEntry<>(uuid, value));
        });
    }

    private String baseUrl() {
        boolean prod = new Prefs(context).getBoolean("useProdRESTAPI", true);
        return context.getString(prod ? R.string.rest_base_url_prod : R.string.rest_base_url_dev);
    }

    private boolean post(String url, byte[] body) {
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse("application/octet-stream"), body)).build();
        // once the gateway has answered, the message has left the device, whatever the backend made of it
        try (Response response = http.newCall(request).execute()) {
            return true;
        } catch (IOException e) {
            L.e(TAG, "satellite send failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * The pending MT maps, each as [int32 little-endian length][MessagePack bytes]; null when the
     * gateway cannot be reached.
     */
    private List<byte[]> fetch(String url) {
        try (Response response = http.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) return null;
            byte[] all = response.body().bytes();
            List<byte[]> maps = new ArrayList<>();
            for (int i = 0; i + 4 <= all.length; i += 4 + le(all, i)) {
                maps.add(Arrays.copyOfRange(all, i + 4, i + 4 + le(all, i)));
            }
            return maps;
        } catch (IOException e) {
            L.e(TAG, "satellite receive failed: " + e.getMessage());
            return null;
        }
    }

    private static byte[] nextRACycle() {
        Calendar next = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        next.add(Calendar.MINUTE, 10);
        return new byte[]{(byte) next.get(Calendar.HOUR_OF_DAY), (byte) next.get(Calendar.MINUTE), (byte) next.get(Calendar.SECOND)};
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private static byte[] le(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    private static int le(byte[] bytes, int offset) {
        return ByteBuffer.wrap(bytes, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }
}
