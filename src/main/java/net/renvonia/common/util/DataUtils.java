/*
 * Static, stateless helpers for byte-level protocol and unit work. They convert hex text to and
 * from byte arrays, pack and unpack BCD, compute an XOR checksum, and read or write single bits.
 * They also widen signed values to unsigned, convert dotted IPv4 text to and from an int, round
 * decimals, convert temperature and speed, and detect duplicates. ipToInt and intToIp undo each
 * other for octets 0 to 255, as do bin2bcd and bcd2bin for 0 to 99.
 */
package net.renvonia.common.util;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;

public class DataUtils {
    /**
     * @return 返回的是16进制字符串
     */
    public static String bytesToHexString(byte[] bytes) {
        // A null input returns null while an empty array returns an empty string, so callers can
        // tell the two apart.
        if(bytes == null){
            return null;
        }else if(bytes.length == 0){
            return "";
        }else{
            StringBuffer buf = new StringBuffer(bytes.length);
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xFF turns a negative byte into 0..255, so -1 gives "ff" instead of
                // "ffffffff".
                String str = Integer.toHexString(bytes[i] & 0xFF);
                // Single digits get a leading zero so every byte takes exactly two characters;
                // 0x0A gives "0A" and the output is twice the input length.
                if (str.length() < 2) {
                    buf.append(0);
                }
                buf.append(str.toUpperCase());
            }
            return buf.toString();
        }
    }

    /**
     * 字符串转换成二进制报文  0~9,a~f,A~F
     * @return buffer of binary
     */
    public static byte[] StringToBytes(String hexStr) {
        // Upper-casing first lets the range checks below handle only '0'-'9' and 'A'-'F'; trimming
        // drops outer whitespace before the length check.
        hexStr = hexStr.toUpperCase().trim();
        byte[] buf;

        if (hexStr.length() % 2 != 0) {
            return null;
        }

        buf = new byte[hexStr.length() / 2];

        // id advances twice per byte, here and in charAt(++id), so it is odd when the byte is
        // stored and id / 2 is its index; "1F" gives hi 16 plus lo 15, storing 31 at index 0.
        for (int id = 0; id < hexStr.length(); id++) {
            int value = 0;

            int hi = hexStr.charAt(id);
            if (hi >= 0x30 && hi <= 0x39) {
                hi -= 0x30;
            } else if (hi >= 0x41 && hi <= 0x46) {  /* 'A'-- 'F' */
                hi -= 0x41;
                hi += 10;
            } else {
                // Any non-hex character returns null for the whole input rather than a partial
                // array.
                return null;
            }

            hi *= 16;

            int lo = hexStr.charAt(++id);
            if (lo >= 0x30 && lo <= 0x39) {
                lo -= 0x30;
            } else if (lo >= 0x41 && lo <= 0x46) {
                lo -= 0x41;
                lo += 10;
            } else {
                return null;
            }

            value += (hi + lo);
            // Values above 127 wrap to negative bytes, so "FF" becomes -1.
            buf[id / 2] = (byte) (value);
        }

        return buf;
    }

    /**
     * 保留几位小数，四舍五入
     */
    public static float float2Decimal(float value, int num){
        int decnum = num;
        // A num of 0 is replaced by 1, so the result keeps one decimal place; 2.46 with num 0
        // gives 2.5.
        if(num == 0){
            decnum = 1;
        }
        // The BigDecimal holds the float's exact binary value, and HALF_UP rounds it to decnum
        // places with ties going away from zero.
        BigDecimal bigDecimal = new BigDecimal(value);
        return bigDecimal.setScale(decnum,BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * 保留几位小数，四舍五入
     */
    public static double double2Decimal(double value, int num){
        int decnum = num;
        // Same rule as float2Decimal: num 0 keeps one decimal place.
        if(num == 0){
            decnum = 1;
        }
        BigDecimal bigDecimal = new BigDecimal(value);
        return bigDecimal.setScale(decnum,BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    //IP地址转换成int
    public static int ipToInt(String ipAddress) {
        String[] ipArr = ipAddress.split("\\.");

        int ip = 0;
        for (int i = 0; i < ipArr.length; i++)
            ip = ip | Integer.parseInt(ipArr[i]) << (i * 8);

        return ip;
    }

    //int转换为IP地址
    public static String intToIp(int i) {
        String[] ipArr = new String[4];

        for (int k = 0; k < 4; k++) {

            // 左移k*8位，再和操作，目的就是获得这8位。
            int temp = (255 << (k * 8) & i);

            ipArr[k] = String.valueOf(temp >>> (k * 8));

        }
        return String.join(".",ipArr);
    }

    /**
     * The set drops duplicates, so its size falls below the array length exactly when a value
     * repeats; null or empty input gives false.
     */
    public static boolean checkIsRepeat(int[] values){
        boolean isRepeat = false;
        HashSet<Integer> set = new HashSet<>();
        if(values != null && values.length != 0) {
            for (int i = 0; i < values.length; i++) {
                set.add(values[i]);
            }

            if(set.size() != values.length){
                isRepeat = true;
            }
        }
        return isRepeat;
    }

    /**
     * Same check for a list, judging duplicates by the elements' equals and hashCode.
     */
    public static  boolean checkIsRepeat(List values){
        boolean isRepeat = false;

        if(values != null && !values.isEmpty()) {
            HashSet set = new HashSet<>(values);
            if(set.size() != values.size()){
                isRepeat = true;
            }
        }
        return isRepeat;
    }

    /**
     * bcd码转换，4个bit位
     */
    public static byte [] str2Bcd(String str){
        int len = str.length();
        // 奇数长度时前补0
        if (len % 2 != 0) {
            // Odd length gets a leading "0" so digits pair from the right; "123" becomes "0123"
            // and packs to {0x01, 0x23}.
            str = "0" + str;
            len = str.length();
        }
        byte[] digest;
        int j = len >= 2 ? len / 2 : len;
        digest = new byte[j];
        int i, p, q;
        // Each pair at 2*i and 2*i+1 becomes one byte, which assumes one byte per character as
        // with ASCII digits and letters.
        byte[] buffer = str.getBytes();
        for (i = 0; i <(str.length() / 2); i++) {
            if (buffer[2 * i] >= '0' && buffer[2 * i] <= '9') {
                p = buffer[2 * i] - '0';
            } else if (buffer[2 * i] >= 'a' && buffer[2 * i] <= 'z') {
                p = buffer[2 * i] - 'a' + 10;
            } else {
                p = buffer[2 * i] - 'A' + 10;
            }
            if (buffer[2 * i + 1] >= '0' && buffer[2 * i + 1] <= '9') {
                q = buffer[2 * i + 1] - '0';
            } else if (buffer[2 * i + 1] >= 'a' && buffer[2 * i + 1] <= 'z') {
                q = buffer[2 * i + 1] - 'a' + 10;
            } else {
                q = buffer[2 * i + 1] - 'A' + 10;
            }
            // The first character of each pair is the high nibble.
            digest[i] = (byte) ((p << 4) + q);
        }
        return digest;
    }

    /**
     * bin码转bcd码，4个bit位表示一位十进制
     */
    public static int bin2bcd(int val){
        // Tens go to the high nibble and units to the low one; 45 gives (4<<4)|5 = 0x45.
        return (val / 10 << 4) | (val % 10);
    }

    /**
     * xor检验码计算
     * @param bXorBegin 开始的字节值
     * @param pData 需计算的buffer
     * @param length 需计算的长度
     */
    public static byte check(byte bXorBegin, byte[] pData, int length) {
        // Starting from bXorBegin, passing 0 yields the plain XOR of pData's first length bytes;
        // length must not exceed pData.length.
        byte bCheck = bXorBegin;

        for (int i = 0; i < length; i++) {
            bCheck = (byte) (bCheck ^ pData[i]);//数据异或运算
        }

        return bCheck;
    }

    /**
     * 华氏度转摄氏度
     */
    public static float getCentigrade(float huaCelsius) {
        // 212 gives (212-32)/1.8 = 100.
        return (float) ((huaCelsius - 32) / 1.8);
    }

    /**
     * 摄氏度转华氏度
     */
    public static float getHuaCelsius(float centigrade) {
        return (float) (centigrade * 1.8 + 32);

    }

    /**
     * 公里转英里
     */
    public static short KMP2MPH(short kmp) {
        // Rounds to the nearest whole unit; 100 gives 62.
        return (short) Math.round(kmp / 1.6093);
    }

    /**
     * 英里转公里
     */
    public static short MPH2KMP(short mph) {
        // 100 gives round(160.93) = 161.
        return (short) Math.round(mph * 1.6093);
    }

    /**
     * bcd码转bin码
     */
    public static int bcd2bin(int val) {
        // Undoes bin2bcd: 0x45 gives 4*10+5 = 45.
        return (val >> 4 & 0x0f) * 10 + (val & 0x0f);
    }

    /**
     * 获取byte中第几位的值
     * @param offset 0--7
     * @return 0或1
     */
    public static byte getBitValue(byte value, byte offset) {
        // The sign-extended shift is harmless because the mask keeps only the addressed bit; value
        // 4, offset 2 gives 1.
        return (byte) ((value >> offset) & 0x01);
    }

    /**
     * 获取int中第几位的值
     * @param offset 0--31
     * @return 0或1
     */
    public static byte getBitValue(int value, byte offset) {
        return (byte) ((value >> offset) & 0x01);
    }

    /**
     * 获取short中第几位的值
     * @param offset 0--15
     */
    public static byte getBitValue(short value, byte offset) {
        return (byte) ((value >> offset) & 0x01);
    }

    public static int getUnsignedByte(byte value) {
        // Masking after widening strips sign extension, so -1 becomes 255.
        return value & 0xFF;
    }

    public static long getUnsignedInt(int value) {
        // The long mask keeps all 32 bits, so -1 becomes 4294967295.
        return value & 0xFFFFFFFFL;
    }

    public static int getUnsignedShort(short data) {
        // -1 becomes 65535.
        return data & 0xFFFF;
    }

    /**
     * 将某个int的第N位设置为1或0
     * @param offset 0--31
     * @param setVal 0或1
     */
    public static int setBitValue(int value, byte offset, byte setVal) {
        // Any setVal other than 0 or 1 returns value unchanged; value 0b1010, offset 0, setVal 1
        // gives 0b1011.
        if (0 == setVal) {
            value = value & ~(0x01 << offset);
        } else if (1 == setVal) {
            value = value | (0x01 << offset);
        }
        return value;
    }

    /**
     * 将某个short的第N位设置为1或0
     * @param value 被设置的值
     * @param offset 0--15
     * @param setVal 0或1
     */
    public static short setBitValue(short value, byte offset, byte setVal) {
        if (0 == setVal) {
            // The mask is built as an int and cast back to short, so only offsets 0 to 15 can
            // change the result.
            value = (short) (value & ~(0x01 << offset));
        } else if (1 == setVal) {
            value = (short) (value | (0x01 << offset));
        }
        return value;
    }
}
