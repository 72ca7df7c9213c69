// Stand-in for rxandroidble2's RxBleConnection: a real radio is not here, so reads, writes and
// notifications go to the device stand-in (standin.device.SatelliteMessenger). Like a radio, it
// answers on its own thread, here the main looper.
package com.polidea.rxandroidble2;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Arrays;
import java.util.UUID;

import standin.device.SatelliteMessenger;

public class RxBleConnection {

    public enum RxBleConnectionState {
        CONNECTING, CONNECTED, DISCONNECTED
    }

    /**
     * Gets one true per written batch and releases the next batch when it passes one on.
     */
    public interface WriteOperationAckStrategy extends ObservableTransformer<Boolean, Boolean> {
    }

    private final SatelliteMessenger messenger;

    RxBleConnection(SatelliteMessenger messenger) {
        this.messenger = messenger;
    }

    public Observable<Observable<byte[]>> setupNotification(UUID characteristicUuid, NotificationSetupMode mode) {
        return Observable.just(messenger.notifications(characteristicUuid));
    }

    public Single<byte[]> readCharacteristic(UUID characteristicUuid) {
        return Single.fromCallable(() -> messenger.read(characteristicUuid))
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    public Single<byte[]> writeCharacteristic(UUID characteristicUuid, byte[] data) {
        return Single.fromCallable(() -> {
            messenger.write(characteristicUuid, data);
            return data;
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    public LongWriteOperationBuilder createNewLongWriteBuilder() {
        return new LongWriteOperationBuilder();
    }

    public class LongWriteOperationBuilder {

        private UUID characteristicUuid;
        private byte[] bytes;
        private int maxBatchSize;
        private WriteOperationAckStrategy ackStrategy = acks -> acks;

        public LongWriteOperationBuilder setCharacteristicUuid(UUID characteristicUuid) {
            this.characteristicUuid = characteristicUuid;
            return this;
        }

        public LongWriteOperationBuilder setBytes(byte[] bytes) {
            this.bytes = bytes;
            return this;
        }

        public LongWriteOperationBuilder setMaxBatchSize(int maxBatchSize) {
            this.maxBatchSize = maxBatchSize;
            return this;
        }

        public LongWriteOperationBuilder setWriteOperationAckStrategy(WriteOperationAckStrategy ackStrategy) {
            this.ackStrategy = ackStrategy;
            return this;
        }

        /**
         * Writes the bytes in batches of at most maxBatchSize, in order, then emits them whole.
         */
        public Observable<byte[]> build() {
            UUID uuid = characteristicUuid;
            byte[] data = bytes;
            int batch = maxBatchSize;
            return Observable.range(0, (data.length + batch - 1) / batch)
                    .map(i -> {
                        messenger.write(uuid, Arrays.copyOfRange(data, i * batch, Math.min(data.length, (i + 1) * batch)));
                        return true;
                    })
                    .compose(ackStrategy)
                    .ignoreElements()
                    .andThen(Observable.just(data))
                    .subscribeOn(AndroidSchedulers.mainThread());
        }
    }
}
