package jp.obririx.peerlink.ble;

import java.io.Closeable;
import java.util.Map;
import java.util.UUID;

/**
 * ピア間のコネクションソケット.
 *
 * <ul>
 *  <li>接続処理・切断処理・送受信処理を一括して担当する.</li>
 * </ul>
 *
 */
public abstract class BluetoothLowEnergySocket implements Closeable {

    /**
     * ソケット状態.
     *
     */
    public static enum State {
        /** 開かれた状態. */
        OPEN,
        /** 接続中. */
        CONNECTING,
        /** 接続確立. */
        ESTABLISHED,
        /** 切断中. */
        CLOSING,
        /** 閉じられた状態. */
        CLOSED
    }

    /**
     * 通信相手の情報.
     *
     */
    public static class PeerInfo {
        /** ソケットUUID. */
        private UUID mUuid;

        /** 機器ID. */
        private String mId;

        /** IPアドレス等. */
        private Map mAttribute;


        /**
         * コンストラクタ.
         *
         * @param uuid ソケットUUID
         * @param id 機器ID
         * @param attribute IPアドレス等の情報
         */
        public PeerInfo(UUID uuid, String id, Map attribute) {
            mUuid = uuid;
            mId = id;
            mAttribute = attribute;
        }

        /**
         * UUIDを取得する.
         *
         * @return UUID
         */
        public UUID getUuid() {
            return mUuid;
        }

        /**
         * 機器IDを取得する.
         *
         * @return 機器ID
         */
        public String getId() {
            return mId;
        }

        /**
         * IPアドレス等の属性を取得する.
         *
         * @return IPアドレス等の属性
         */
        public Map getAttribute() {
            return mAttribute;
        }

        /* (非 Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            // Any other type goes to Object.equals, which is identity, so it always yields false
            // for a non-PeerInfo.
            boolean result = false;

            if (obj != null) {
                if (!(obj instanceof PeerInfo)) {
                    result = super.equals(obj);
                } else {
                    PeerInfo tmp = (PeerInfo)obj;
                    // Every field is compared null-safely. The attribute maps are compared by
                    // content via Map.equals, not by reference.
                    if ((((mUuid == null) ? (tmp.mUuid == null) : mUuid.equals(tmp.mUuid))) &&
                            (((mId == null) ? (tmp.mId == null) : mId.equals(tmp.mId))) &&
                            (((mAttribute == null) ? (tmp.mAttribute == null) : mAttribute.equals(tmp.mAttribute)))) {
                        result = true;
                    }
                }
            }

            return result;
        }

        /* (非 Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            // The sum of the component hashes, with null counting as 0. Equal PeerInfos therefore
            // hash equally, which keeps this consistent with equals().
            return (((mUuid == null) ? 0 : mUuid.hashCode())) +
                    (((mId == null) ? 0 : mId.hashCode())) +
                    ((mAttribute != null) ? mAttribute.hashCode() : 0);
        }
    }

    /**
     * リソース解放.
     */
    public void destruct() {
        // Releasing resources means an immediate abort, not an orderly close().
        abort();
    }

    /**
     * 通信相手情報を取得する.
     *
     * @return 通信相手情報
     */
    public abstract PeerInfo getPeerInfo();

    /**
     * ソケットを閉じる.
     */
    @Override
    public abstract void close();

    /**
     * 接続する.
     *
     * @return 成否 (true:成功, false:失敗)
     */
    public boolean connect() {
        // The default is failure; only a subclass for the connecting role overrides this.
        return false;
    }

    /**
     * クライアントからの疎通要求を受け入れる.
     *
     * @return 成否 (true:成功, false:失敗)
     */
    public boolean accept() {
        // The default is failure; only a subclass for the accepting role overrides this.
        return false;
    }

    /**
     * ソケット状態を取得する.
     *
     * @return ソケットの状態 (OPEN/CONNECTING/ESTABLISHED/CLOSING/CLOSED)
     */
    public abstract State getState();

    /**
     * データを送信する.
     *
     * @param data データ
     * @return 成否 (true:成功, false:失敗)
     */
    public abstract boolean send(byte[] data);

    /**
     * データを受信する.
     *
     * @return データ
     */
    public abstract byte[] recv();

    /**
     * 即座にソケットを閉じる.
     *
     */
    protected abstract void abort();
}
