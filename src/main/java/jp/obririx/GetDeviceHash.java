/*
 * Derives a device identifier: getMacAddress maps each network interface name to its
 * colon-separated hardware address, getMacAddressStringOS6 picks wlan0 or else eth0, and get
 * appends that to Build.SERIAL and returns its HMAC-MD5 under the caller's salt as lowercase hex.
 * mStringBuilder is a single static buffer shared by getMacAddressStringOS6 and getMacString; the
 * former clears it only after getMacAddress has returned, so its own result is not mixed with MAC
 * strings.
 */
package jp.obririx;

import android.content.Context;
import android.os.Build;

import java.net.NetworkInterface;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GetDeviceHash {

    private static final String ALGORITHM = "HmacMD5";
    private static StringBuilder mStringBuilder = new StringBuilder();

    static public String getMacAddressStringOS6(){

        Map<String, String> macs = getMacAddress();

        mStringBuilder.setLength(0);
        String wlan0 = "";
        String eth0 = "";

        if (macs != null) {
            // HashMap order is unspecified, so the loop stops at wlan0 and only remembers eth0 as
            // a fallback; wlan0 wins whenever it has a non-empty address.
            for ( Map.Entry<String, String> e : macs.entrySet() ) {
                if (e.getKey().equals("wlan0")) {
                    wlan0 = e.getValue();
                    break;
                }
                if (e.getKey().equals("eth0")) {
                    eth0 = e.getValue();
                }
            }
        }

        // Interfaces without a readable hardware address map to null
        if (wlan0 != null && !wlan0.isEmpty()) {
            mStringBuilder.append(wlan0);
        } else if (eth0 != null && !eth0.isEmpty()) {
            mStringBuilder.append(eth0);
        }

        return mStringBuilder.toString();
    }

    static public Map<String,String> getMacAddress() {
        HashMap<String,String> macs = new HashMap<String,String>();

        try {
            String name;
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                name = intf.getName();
                if (name == null) {
                    continue;
                }
                byte[] raw = intf.getHardwareAddress();
                if (raw == null) {
                    macs.put(name, null);
                    continue;
                }
                String mac = getMacString( raw );
                macs.put(name, mac);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while listing interfaces makes the whole result null, which the caller
            // treats as no MAC.
            macs = null;
        }

        return macs;
    }

    static private String getMacString(byte[] raw) {

        mStringBuilder.setLength(0);
        for (int i=0;i<raw.length;i++) {
            // Formatter adds 256 to negative bytes, so 0xFF prints as FF; e.g. bytes 0A, FF, 01
            // become "0A:FF:01".
            mStringBuilder.append(String.format("%02X", raw[i]));
            if (i < (raw.length-1)) {
                mStringBuilder.append(":");
            }
        }
        return mStringBuilder.toString();
    }

    private String raw2str(byte[] raw) {

        String hex = new String();
        for (int i=0; i<raw.length; i++) {
            // Lowercase and without separators, so the 16-byte HMAC-MD5 becomes 32 characters.
            hex += String.format( "%02x", raw[i] );
        }

        return hex;
    }

    private String getHashStr(String message, String salt){

        // The salt bytes, in the platform default charset, form the HMAC key.
        SecretKeySpec secretKeySpec = new SecretKeySpec(salt.getBytes(), ALGORITHM);
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(secretKeySpec);
            byte[] result = mac.doFinal(message.getBytes());

            return raw2str(result);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        // Reached only when the algorithm or key is rejected; the empty string is then returned in
        // place of a hash.
        return "";
    }

    /**
     * The result is the HMAC-MD5, keyed by salt, of Build.SERIAL followed by the MAC string, or of
     * the serial alone when no MAC was found.
     */
    public String get(Context act, String salt) {

        String macString = getMacAddressStringOS6();
        String retStr;

        if(!macString.isEmpty()) {
            retStr = Build.SERIAL+macString;
        } else {
            retStr = Build.SERIAL;
        }

        return getHashStr(retStr, salt);

    }
}
