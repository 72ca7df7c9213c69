/*
 * Static entry points that turn app requests into BLE messages for the paired device and write
 * them through the shared BLEManager instance, nearly all to the service TX characteristic.
 * Message-queue sends encode an MO object's map with MessagePack, then BLEUtils.generateBLEMessage
 * frames the bytes with a queue opcode and a BLE message id. Other commands either take bytes from
 * a request object's getBLEMessage or go through sendData with a short raw payload and no message
 * id. Version getters read a device information characteristic instead of writing. Firmware chunks
 * are read from an app asset and written to the firmware TX characteristic with a cancellable
 * write. Some methods read shared static state in SettingsPrefs and UnreadLEDUtils.
 */
package pritenia.ble.api;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import pritenia.ble.BLEManager;
import pritenia.ble.FWUpgradeUtils;
import pritenia.ble.UnreadLEDUtils;
import pritenia.comms.messagepack.M2MMessageType;
import pritenia.comms.messagepack.MessagePackUtil;
import pritenia.comms.sbd.AppToAppMO;
import pritenia.comms.sbd.AuthMO;
import pritenia.comms.sbd.CheckInContactsMO;
import pritenia.comms.sbd.EmailMO;
import pritenia.comms.sbd.SMSMO;
import pritenia.comms.sbd.SOSContactsMO;
import pritenia.comms.sbd.UnlinkMO;
import pritenia.comms.sbd.WeatherMO;
import pritenia.core.ByteUtils;
import pritenia.core.L;
import pritenia.core.Prefs;
import pritenia.core.SettingsPrefs;
import pritenia.core.message.MODeletionModel;
import pritenia.core.message.MessageModel;
import pritenia.core.message.MessageType;

public class BLEApi {

    private final static String TAG = BLEApi.class.getSimpleName();

    /**
     * Sends the stored app id and messaging account device id to the device as the current auth
     * details. The null checks only log: the request is still built and written with whatever
     * value is null.
     */
    public static void setCurrentUserData(Context context) {

        L.v(TAG, "setCurrentUserData");

        if (SettingsPrefs.myAppId == null){
            L.e(TAG, "myAppId is null!!!!!!!!!!!!!");
        }

        if (SettingsPrefs.messagingAccountDeviceId == null){
            L.e(TAG, "messagingAccountDeviceId is null!!!!!!!!!!!!!");
        }

        // create request
        SetCurrentAuthDetailsRequest request =
                new SetCurrentAuthDetailsRequest(SettingsPrefs.myAppId, SettingsPrefs.messagingAccountDeviceId);

        // write message to BLE device
        BLEManager.getInstance(context).writeLongToCharacteristic(BLECharacteristic.BLE_SERVICE_TX_UUID, request.getBLEMessage());
    }

    /**
     * Queues an auth MO built from the same two SettingsPrefs values, MessagePack-encoded and
     * framed with the auth queue opcode. The caller must supply bleMessageId, unlike
     * sendUnlinkMoMessage, which draws its own.
     */
    public static void sendAuthMoMessage(Context context, byte[] bleMessageId) {
        byte[] encoded = MessagePackUtil.encode( new AuthMO(SettingsPrefs.messagingAccountDeviceId, SettingsPrefs.myAppId).toMap() );

        byte[] fastMessageBytes = BLEUtils.generateBLEMessage(BLEApiOpCode.OPCODE_MO_QUEUE_AUTH_REQUEST, encoded, bleMessageId);
        BLEManager.getInstance(context).writeLongToCharacteristic(BLECharacteristic.BLE_SERVICE_TX_UUID, fastMessageBytes);
    }

    /**
     * Picks the MO class and queue opcode from the model's message type, frames the encoded map
     * with the caller's bleMessageId and writes it. APP2APP, SMS, EMAIL and DELIVERY_RECEIPT go to
     * the "other" queue. GEOS is encoded as an EmailMO but sent with the GEOS queue opcode.
     */
    public static void sendMOMessage(Context context,  MessageModel messageModel, byte[] bleMessageId) {

        int messageType = messageModel.getMessageType();

        byte[] encoded;
        // Stays null for an unrecognised type, so the write at the end is skipped and the default
        // branch only logs.
        byte[] fastMessageBytes = null;

        switch (messageType) {
            case MessageType.APP2APP:

                L.i(TAG, "Converting message model to APP2APP MO");

                // Unlike the SMS and EMAIL forms, this one carries the sender, the position and
                // the model's segment number and total.
                final AppToAppMO appToAppMO = new AppToAppMO (
                        M2MMessageType.APP2APPMESSAGE_MO,
                        messageModel.getTextAsString(),
                        messageModel.getSender(),
                        messageModel.getRecipients(),
                        messageModel.getTimestamp(),
                        messageModel.getLatitude(),
                        messageModel.getLongitude(),
                        messageModel.getSegmentNo(),
                        messageModel.getTotalSegments());

                encoded = MessagePackUtil.encode( appToAppMO.toMap());
                fastMessageBytes = BLEUtils.generateBLEMessage(BLEApiOpCode.OPCODE_MO_QUEUE_OTHER_REQUEST, encoded, bleMessageId);

                break;

            case MessageType.SMS:

                L.i(TAG, "Converting message model to SMS MO");

                final SMSMO smsMo = new SMSMO(
                        messageModel.getTextAsString(),
                        messageModel.getRecipients(),
                        messageModel.getTimestamp());

                // SMS takes its position through setters after construction, while the EMAIL and
                // GEOS forms send no position at all.
                smsMo.setLatitude(messageModel.getLatitude());
                smsMo.setLongitude(messageModel.getLongitude());

                encoded = MessagePackUtil.encode( smsMo.toMap() );
                fastMessageBytes = BLEUtils.generateBLEMessage(BLEApiOpCode.OPCODE_MO_QUEUE_OTHER_REQUEST, encoded, bleMessageId);

                break;

            case MessageType.EMAIL:

                L.i(TAG, "Converting message model to EMAIL MO");

                final EmailMO emailMo = new EmailMO(
                        messageModel.getTextAsString(),
                        messageModel.getRecipients(),
                        messageModel.getTimestamp());

                encoded = MessagePackUtil.encode( emailMo.toMap() );
                fastMessageBytes = BLEUtils.generateBLEMessage(BLEApiOpCode.OPCODE_MO_QUEUE_OTHER_REQUEST, encoded, bleMessageId);

                break;

            case MessageType.GEOS:

                L.i(TAG, "Converting GEOS message model to EMAIL MO");

                // GEOS reuses the email MO shape; only the opcode below makes the device queue it
                // as GEOS.
                final EmailMO geosMo = new EmailMO (
                        messageModel.getTextAsString(),
                        messageModel.getRecipients(),
                        messageModel.getTimestamp());

                encoded = MessagePackUtil.encode( geosMo.toMap() );
                fastMessageBytes = BLEUtils.generateBLEMessage(BLEApiOpCode.OPCODE_MO_QUEUE_GEOS_REQUEST, encoded, bleMessageId);

                break;

            case MessageType.DELIVERY_RECEIPT:

                L.i(TAG, "Converting message model to DELIVERY_RECEIPT MO");

                // A delivery receipt is the app-to-app MO with DELIVERY_RECEIPT_MO as its M2M type
                // and the same fields as APP2APP.
                final AppToAppMO delReceiptMO = new AppToAppMO (
                        M2MMessageType.DELIVERY_RECEIPT_MO,
                        messageModel.getTextAsString(),
                        messageModel.getSender(),
                        messageModel.getRecipients(),
                        messageModel.getTimestamp(),
                        messageModel.getLatitude(),
                        messageModel.getLongitude(),
                        messageModel.getSegmentNo(),
                        messageModel.getTotalSegments());

                encoded = MessagePackUtil.encode( delReceiptMO.toMap());
                fastMessageBytes = BLEUtils.generateBLEMessage(BLEApiOpCode.OPCODE_MO_QUEUE_OTHER_REQUEST, encoded, bleMessageId);

                break;

            default: L.e(TAG, "Unknown message type: " + messageType);
        }

        // write message to BLE device
        if (fastMessageBytes != null){
            BLEManager.getInstance(context).writeLongToCharacteristic(BLECharacteristic.BLE_SERVICE_TX_UUID, fastMessageBytes);
        }
    }

    /**
     * Queues a weather MO built from the position and weather string, framed with the weather
     * queue opcode and the caller's bleMessageId.
     */
    public static void sendWeatherMOMessage(Context context, byte[] bleMessageId, double lat, double lon, String weatherString) {

        WeatherMO weatherMO = new WeatherMO(lat,lon,weatherString);

        byte[] encoded = MessagePackUtil.encode( weatherMO.toMap() );
        byte[] fastMessageBytes = BLEUtils.generateBLEMessage(BLEApiOpCode.OPCODE_MO_QUEUE_WEATHER_REQUEST, encoded, bleMessageId);

        BLEManager.getInstance(context).writeLongToCharacteristic(BLECharacteristic.BLE_SERVICE_TX_UUID, fastMessageBytes);
    }

    /**
     * Deletes one MT message by accession id; the request object's getBLEMessage does the framing,
     * as for the other request classes below.
     */
    public static void deleteMTMessage(Context context, int accessionId){
        DeleteMTMessageByAccessionIdRequest request = new DeleteMTMessageByAccessionIdRequest(accessionId);

        BLEManager.getInstance(context).writeLongToCharacteristic(BLECharacteristic.BLE_SERVICE_TX_UUID, request.getBLEMessage());
    }

    /**
     * Deletes one MO message, identified by its accession id together with its queue type.
     */
    public static void deleteMOMessage(Context context, int accessionId, int messageQueueType){
        DeleteMOMessageByAccessionIdRequest request = new DeleteMOMessageByAccessionIdRequest(accessionId, messageQueueType);

        BLEManager.getInstance(context).writeLongToCharacteristic(BLECharacteristic.BLE_SERVICE_TX_UUID, request.getBLEMessage());
    }

    /**
     * Batch form of the delete: one request carries every MODeletionModel in the list, so a single
     * write covers all of them.
     */
    public static void deleteMOMessage(Context context, ArrayList<MODeletionModel> MODeletionModels){
        DeleteMOMessagesByAccessionIdRequest request = new DeleteMOMessagesByAccessionIdRequest(MODeletionModels);

        BLEManager.getInstance(context).writeLongToCharacteristic(BLECharacteristic.BLE_SERVICE_TX_UUID, request.getBLEMessage());
    }

    public static void clearLAU(Context context){
        ClearLAURequest request = new ClearLAURequest();

        BLEManager.getInstance(context).writeLongToCharacteristic(BLECharacteristic.BLE_SERVICE_TX_UUID, request.getBLEMessage());
    }

    /**
     * Sends an unlink MO naming the connected device IMEI from SettingsPrefs. There is no message
     * id parameter; the id comes from BLEManager.getNextBLEMessageId using a fresh Prefs.
     */
    public static void sendUnlinkMoMessage(Context context) {

        UnlinkMO unLinkMO = new UnlinkMO(SettingsPrefs.getMyConnectedZoleoIMEI());
        byte[] encoded = MessagePackUtil.encode(unLinkMO.toMap());

        byte[] fastMessageBytes = BLEUtils.generateBLEMessage(BLEApiOpCode.OPCODE_MO_QUEUE_OTHER_REQUEST,
                encoded , BLEManager.getInstance(context).getNextBLEMessageId( new Prefs(context) ));
        BLEManager.getInstance(context).writeLongToCharacteristic(BLECharacteristic.BLE_SERVICE_TX_UUID,
                fastMessageBytes);
    }

    /**
     * Only starts a read of the firmware information characteristic; the method is void, so the
     * value does not come back from this call.
     */
    public static void getFWVersion(Context context) {
        BLEManager
                .getInstance(context)
                .readCharacteristic(BLECharacteristic.DEVICE_FW_INFORMATION_UUID);
    }

    public static void getHWVersion(Context context) {
        BLEManager
                .getInstance(context)
                .readCharacteristic(BLECharacteristic.DEVICE_HW_INFORMATION_UUID);
    }

    public static void getRAPowerConfig(Context context) {
        GetRAPowerConfigRequest request = new GetRAPowerConfigRequest();
        BLEManager.getInstance(context).writeLongToCharacteristic(BLECharacteristic.BLE_SERVICE_TX_UUID, request.getBLEMessage());
    }

    public static void setRAPowerConfig(Context context, int powerMode) {
        SetRAPowerConfigRequest request = new SetRAPowerConfigRequest(powerMode);
        BLEManager.getInstance(context).writeLongToCharacteristic(BLECharacteristic.BLE_SERVICE_TX_UUID, request.getBLEMessage());
    }

    /**
     * The payload is two bytes, a fixed 0x01 followed by the level cast to a byte, so only the low
     * 8 bits are sent: 300 becomes 44. No message id is attached.
     */
    public static void setLEDBrightness(Context context, int brightnessLevel) {
        BLEApi.sendData(BLECharacteristic.BLE_SERVICE_TX_UUID,
                context,
                BLEApiOpCode.OPCODE_LED_BRIGHTNESS_REQUEST,
                new byte[]{0x01, (byte)brightnessLevel},
                null);
    }

    /**
     * Same two-byte shape as the brightness request, with the mode in the second byte.
     */
    public static void setMessageIndicatorMode(Context context, int mode) {
        BLEApi.sendData(BLECharacteristic.BLE_SERVICE_TX_UUID,
                context,
                BLEApiOpCode.OPCODE_MESSAGE_INDICATOR_MODE_REQUEST,
                new byte[]{0x01, (byte)mode},
                null);
    }

    public static void getNextRACycle(Context context) {
        GetNextRACycleRequest request = new GetNextRACycleRequest();
        BLEManager.getInstance(context).writeLongToCharacteristic(BLECharacteristic.BLE_SERVICE_TX_UUID, request.getBLEMessage());
    }

    /**
     * Writes the mark-read request only once the bulk MT has been received. Before that it sets
     * UnreadLEDUtils.clearUnreadLEDRequested and writes nothing, so the request stays pending in
     * that flag.
     */
    public static void clearUnreadMessageLED(Context context) {
        if (UnreadLEDUtils.bulkMTReceived){
            L.v(TAG, "Clear unread LED requested, BULK MT received so sending BLE API request");
            MarkMessageReadRequest request = new MarkMessageReadRequest();
            BLEManager.getInstance(context).writeLongToCharacteristic(BLECharacteristic.BLE_SERVICE_TX_UUID, request.getBLEMessage());
        }
        else{
            L.v(TAG, "Clear unread LED requested but BULK MT not yet received");
            UnreadLEDUtils.clearUnreadLEDRequested = true;
        }
    }

    public static void sosControlRequest(Context context, int mode) {
        SetSOSControlRequest request = new SetSOSControlRequest(mode);
        BLEManager.getInstance(context).writeLongToCharacteristic(BLECharacteristic.BLE_SERVICE_TX_UUID, request.getBLEMessage());
    }

    public static void sendBatteryLevel(Context context, int batteryPercent) {
        SendBatteryLevel request = new SendBatteryLevel(batteryPercent);
        BLEManager.getInstance(context).writeLongToCharacteristic(BLECharacteristic.BLE_SERVICE_TX_UUID, request.getBLEMessage());
    }

    /**
     * Sends the SOS contact MO to the "other" queue. SOSContactsMO is built with no arguments, so
     * its contents come from inside that class.
     */
    public static void sendSOSContactMOMessage(Context context, byte[] bleMessageId) {
        SOSContactsMO sosMO = new SOSContactsMO();
        byte[] encoded = MessagePackUtil.encode( sosMO.toMap() );
        byte[] fastMessageBytes = BLEUtils.generateBLEMessage(BLEApiOpCode.OPCODE_MO_QUEUE_OTHER_REQUEST, encoded, bleMessageId);
        BLEManager.getInstance(context).writeLongToCharacteristic(BLECharacteristic.BLE_SERVICE_TX_UUID, fastMessageBytes);
    }

    public static void mailboxCheck(Context context) {
        MailboxCheckRequest request = new MailboxCheckRequest();
        BLEManager.getInstance(context).writeLongToCharacteristic(BLECharacteristic.BLE_SERVICE_TX_UUID, request.getBLEMessage());
    }

    public static void sendCheckInRequest(Context context) {
        CheckInRequest request = new CheckInRequest();
        BLEManager.getInstance(context).writeLongToCharacteristic(BLECharacteristic.BLE_SERVICE_TX_UUID, request.getBLEMessage());
    }

    public static void setCheckInEmbedLocation(Context context, boolean flag) {
        SetCheckInEmbedLocationRequest request = new SetCheckInEmbedLocationRequest(flag);
        BLEManager.getInstance(context).writeLongToCharacteristic(BLECharacteristic.BLE_SERVICE_TX_UUID, request.getBLEMessage());
    }

    public static void getEmbedLocationForCheckinConfig(Context context) {
        GetEmbedLocationWithCheckinConfigRequest request = new GetEmbedLocationWithCheckinConfigRequest();
        BLEManager.getInstance(context).writeLongToCharacteristic(BLECharacteristic.BLE_SERVICE_TX_UUID, request.getBLEMessage());
    }

    /**
     * The check-in contacts MO is stamped with the wall-clock time in milliseconds at the moment
     * of sending.
     */
    public static void sendCheckinContactMOMessage(Context context, byte[] bleMessageId) {
        CheckInContactsMO checkinContactMO = new CheckInContactsMO(System.currentTimeMillis());
        byte[] encoded = MessagePackUtil.encode( checkinContactMO.toMap() );
        byte[] fastMessageBytes = BLEUtils.generateBLEMessage(BLEApiOpCode.OPCODE_MO_QUEUE_OTHER_REQUEST, encoded, bleMessageId);
        BLEManager.getInstance(context).writeLongToCharacteristic(BLECharacteristic.BLE_SERVICE_TX_UUID, fastMessageBytes);
    }

    public static void setVolumeLevel(Context context, int level) {
        SetVolumeLevelRequest request = new SetVolumeLevelRequest(level);
        BLEManager.getInstance(context).writeLongToCharacteristic(BLECharacteristic.BLE_SERVICE_TX_UUID, request.getBLEMessage());
    }

    /**
     * Bulk configuration and find-me requests both carry four zero bytes as payload and no message
     * id.
     */
    public static void getBulkConfig(Context context) {
        BLEApi.sendData(BLECharacteristic.BLE_SERVICE_TX_UUID,
                context,
                BLEApiOpCode.OPCODE_BULK_CONFIGURATION_REQUEST,
                new byte[]{0, 0, 0, 0},
                null);
    }

    public static void findMeRequest(Context context) {
        BLEApi.sendData(BLECharacteristic.BLE_SERVICE_TX_UUID,
                context,
                BLEApiOpCode.OPCODE_FINDME_REQUEST,
                new byte[]{0, 0, 0, 0},
                null);
    }

    public static void sendPowerOffRequest(Context context, boolean shippingMode) {
        // the magic bytes ask for shipping mode, zeros for a plain power off
        BLEApi.sendData(BLECharacteristic.BLE_SERVICE_TX_UUID,
                context,
                BLEApiOpCode.OPCODE_POWEROFF_REQUEST,
                shippingMode ? new byte[]{(byte)0xDC, (byte)0xA7, (byte)0x54, (byte)0x97} : new byte[]{0, 0, 0, 0},
                null);
    }

    /**
     * The payload is one chip byte, then the size as four bytes, then the version in UTF-8. size
     * is narrowed to int before conversion, so only its low 32 bits are sent. An empty version is
     * passed to concatByteArrays as null rather than as a zero-length array.
     */
    public static void fwUpgradeRequest(Context context, int chip, long size, String version) {
        final byte[] chipArr = new byte[]{(byte)chip};
        final byte[] sizeArr = ByteUtils.intToByteArray((int)size, 4);
        final byte[] versionArr = version.equals("")? null: version.getBytes(StandardCharsets.UTF_8);
        final byte[] fwUpgradeRequest = ByteUtils.concatByteArrays(chipArr, sizeArr, versionArr);

        BLEApi.sendData(BLECharacteristic.BLE_SERVICE_TX_UUID,
                context,
                BLEApiOpCode.OPCODE_FW_UPGRADE_REQUEST,
                fwUpgradeRequest,
                null);
    }

    /**
     * Sends chunk nextChunkIndex of the firmware asset image. ISO-8859-1 maps each byte to one
     * char and back, so char counts in skip and read equal byte offsets, and new String plus
     * getBytes restores the original bytes. With a CHUNK_SIZE of 200, index 3 skips 600 bytes and
     * sends bytes 600 to 799. If the skip reaches the end, read returns -1 and nothing is sent.
     */
    public static void sendNextFWUpgradeChunk(Context context, int nextChunkIndex) {
        // read file from assets, send at appropriate index
        BufferedReader br = null;

        try {
            L.d(TAG, "Starting write of FW image");

            // The first name in the asset listing is used. An empty folder throws
            // ArrayIndexOutOfBoundsException, which is not an IOException and so escapes the catch
            // below.
            InputStream is = context.getAssets().open(FWUpgradeUtils.FW_IMAGE_ASSET_PATH + "/" +context.getAssets().list(FWUpgradeUtils.FW_IMAGE_ASSET_PATH)[0]);
            br = new BufferedReader(new InputStreamReader(is, StandardCharsets.ISO_8859_1));
            // The offset is computed in int arithmetic. skip may stop short of the target, and the
            // logged skippedBytes shows where it actually reached.
            long skippedBytes = br.skip(nextChunkIndex * FWUpgradeUtils.CHUNK_SIZE);
            L.d(TAG, "Skipping to chunk: " + nextChunkIndex  + ", reached pos: " + skippedBytes);

            // The buffer is the whole image when the image is smaller than one chunk, otherwise
            // one chunk; a single read fills at most this much.
            char [] buffer = new char[FWUpgradeUtils.fwImageSize < FWUpgradeUtils.CHUNK_SIZE ? (int)FWUpgradeUtils.fwImageSize : FWUpgradeUtils.CHUNK_SIZE];
            int read;
            if ((read = br.read(buffer, 0, buffer.length)) != -1) {
                // A read shorter than CHUNK_SIZE, as for the final chunk, is trimmed to the count
                // actually read so no trailing zero chars are sent.
                if (read != FWUpgradeUtils.CHUNK_SIZE && read > 0) {
                    buffer = Arrays.copyOfRange(buffer, 0, read);
                }

                sendFWUpgradeChunk(context, nextChunkIndex, new String(buffer).getBytes(StandardCharsets.ISO_8859_1));
            }

            L.d(TAG, "Write completed, reached end of chunk");
        } catch (IOException e) {
            L.e(TAG, "File reading error 1: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // br wraps the asset stream, so closing it also closes is. It stays null if listing or
            // opening the asset failed.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    L.e(TAG, "File reading error 2: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Frames the chunk with its number via BLEUtils.generateFWChunk and writes it to the firmware
     * TX characteristic with the cancellable write, not the service TX used elsewhere.
     */
    private static void sendFWUpgradeChunk(Context context, int chunkNumber, byte[] chunk) {
        final byte[] bleFWChunk = BLEUtils.generateFWChunk(chunkNumber, chunk);

        BLEManager
                .getInstance(context)
                .writeLongFWUpdateCancellable(BLECharacteristic.BLE_FW_TX_UUID, bleFWChunk);
    }

    /**
     * The payload is the app id in UTF-8 followed by bootHash as four bytes. There is no separator
     * or length field; the hash is simply the last four bytes.
     */
    public static void getEncryptedAuthRequest(Context context, String myAppIdString, int bootHash) {
        byte[] appId = myAppIdString.getBytes(StandardCharsets.UTF_8);
        byte[] hash = ByteUtils.intToByteArray(bootHash, 4);
        byte[] payload = ByteUtils.concatByteArrays(appId, hash);
        BLEApi.sendData(BLECharacteristic.BLE_SERVICE_TX_UUID,
                context,
                BLEApiOpCode.OPCODE_GETFWENCRYPTEDAUTHDATATOSEND_REQUEST,
                payload,
                null);
    }

    /**
     * Sends pass followed directly by requestPayload as one payload under the encrypted auth
     * response opcode.
     */
    public static void sendEncryptedAuthResponse(Context context, byte[] pass, byte[] requestPayload) {
        byte[] payload = ByteUtils.concatByteArrays(pass, requestPayload);
        BLEApi.sendData(BLECharacteristic.BLE_SERVICE_TX_UUID,
                context,
                BLEApiOpCode.OPCODE_GIVEFWENCRYPTEDAUTHDATARESPONSE_REQUEST,
                payload,
                null);
    }

    /**
     * Shared by the raw-payload requests: frames msg with opCode and bleMessageId, which is null
     * in every call in this class, then writes the result to charsUUID.
     */
    public static void sendData(String charsUUID, Context context, byte opCode, byte[] msg, byte[] bleMessageId) {
        BLEManager.getInstance(context).writeLongToCharacteristic(charsUUID, BLEUtils.generateBLEMessage(opCode, msg, bleMessageId));
    }

}
