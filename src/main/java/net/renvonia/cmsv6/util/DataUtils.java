/*
 * Static helpers for byte-level work: hex and BCD conversion, dotted IPv4 packing, reading and
 * writing single bits, XOR checksums, duplicate checks, half-up rounding, and temperature and
 * speed unit conversion. The methods share no state and none calls another, so each can be changed
 * on its own.
 */
package net.renvonia.cmsv6.util;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DataUtils {
    /**
     * Each byte is masked to 0..255 and written as two uppercase hex digits, so {0x0A, (byte)
     * 0xFF} becomes "0AFF". Null gives null, and an empty array gives an empty string.
     */
    public static String bytesToHexString(byte[] src){
        if (src == null) return null;
        if (src.length == 0) return "";
        StringBuffer stringBuilder = new StringBuffer(src.length);
        String hv;
        for (int i = 0; i < src.length; i++) {
            hv = Integer.toHexString(src[i] & 0XFF);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv.toUpperCase());
        }
        return stringBuilder.toString();
    }

    /**
     * Parses pairs of hex digits after upper-casing and trimming, so "0aff" gives {0x0A, (byte)
     * 0xFF}. An odd length or any non-hex character returns null.
     */
    public static byte[] StringToBytes(String src){
        src = src.toUpperCase().trim();

        if(src.length() % 2 != 0) return null;

        byte[] returnByte = new byte[src.length() / 2];

        for(int i = 0; i < src.length(); i ++){
            int high = src.charAt(i);
            if(high >= '0' && high <= '9'){
                high -= '0';
            } else if(high >= 'A' && high <= 'F') {
                // Subtracting 'A' - 10 maps 'A'..'F' to 10..15.
                high -= 'A' - 10;
            } else 	return null;

            high *= 16;
            // The pre-increment takes the low digit at the next position, so the loop moves two
            // characters per byte and i / 2 below is that byte's index.
            int low = src.charAt(++i);

            if(low >= '0' && low <= '9'){
                low -= '0';
            } else if(low >= 'A' && low <= 'F') {
                low -= 'A' - 10;
            } else 	return null;

            int data = high + low;

            returnByte[i / 2] = (byte)data;
        }
        return returnByte;
    }

    /**
     * Rounds half up to the given number of places through a BigDecimal built from the float's
     * exact value; 0 places is treated as 1, so float2Decimal(2.46f, 0) gives 2.5.
     */
    public static float float2Decimal(float source, int decimal){

        if(decimal == 0) decimal = 1;
        BigDecimal bd0 = new BigDecimal(source);
        return bd0.setScale(decimal, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    public static double double2Decimal(double source, int decimal){

        if(decimal == 0) decimal = 1;
        BigDecimal bd = new BigDecimal(source);
        return bd.setScale(decimal, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public static int ipToInt(String ip){
        int result = 0;

        String[] ipAddressInArray = ip.split("\\.");

        for (int i = 0; i < ipAddressInArray.length; i++) {
            int num = Integer.parseInt(ipAddressInArray[i]);
            result |= num << (8 * i);
        }

        return result;
    }

    public static String intToIp(int ip){

        String[] ipInArray = new String[4];
        // 1111 1111 << 24
        // 1111 1111 << 16
        for (int i = 0; i < 4; i++) {
            int idx = i * 8;
            // Shift binds tighter than &, so this keeps byte i and moves it down to the bottom;
            // the unsigned shift keeps the top octet in 0..255 even when the int is negative.
            int num = (ip & 0xFF << idx) >>> idx;
            ipInArray[i] = String.valueOf(num);
        }
        return String.join(".", ipInArray);
    }

    /**
     * Returns true when some value occurs more than once, found by comparing the size of a HashSet
     * of the values with the array length. Null or empty input gives false.
     */
    public static boolean checkIsRepeat(int[] nums){

        boolean isRepeat = false;
        HashSet<Integer> set = new HashSet<>();

        if(nums == null || nums.length == 0){
            return isRepeat;
        }

        for(int i = 0; i < nums.length; i++){
            set.add(nums[i]);
        }

        if(set.size() != nums.length){
            isRepeat = true;
        }

        return isRepeat;
    }

    public static boolean checkIsRepeat(List nums){

        if(nums != null && !nums.isEmpty()){
            Set<Object> set = new HashSet<>(nums);
            return set.size() != nums.size();
        }
        else{
            return false;
        }
    }

    /**
     * 字符串转化为BCD压缩格式
     * @param value 字符串
     * @return BCD压缩格式数据
     */
    public static byte[] str2Bcd(String value){

        // An odd-length string is padded with a leading "0", so "123" packs as 0x01, 0x23.
        int len = value.length();

        if(len % 2 != 0){
            value = "0" + value;
            len = value.length();
        }

        byte[] value1 = new byte[len];
        byte[] rtn = new byte[len >= 2 ? len / 2 : len];

        int i;

        value1 = value.getBytes();
        for(i = 0; i < value.length() / 2; i ++){

            // Each character pair becomes one byte with the first character as the high nibble.
            // Lowercase and uppercase letters both count up from 10, so "1a" and "1A" both pack to
            // 0x1A.
            int high;
            if(value1[i * 2] >= '0' && value1[i * 2] <= '9'){
                high = value1[i * 2] - '0';
            } else if((value1[i * 2] >= 'a') && (value1[i * 2] <= 'z')){
                high = value1[i * 2] - 'a';
                high += 10;
            } else {
                high = value1[i * 2] - 'A';
                high += 10;
            }

            int low;
            if(value1[i * 2 + 1] >= '0' && value1[i * 2 + 1] <= '9'){
                low = value1[i * 2 + 1] - '0';
            } else if((value1[i * 2 + 1] >= 'a') && (value1[i * 2 + 1] <= 'z')) {
                low = value1[i * 2 + 1] - 'a';
                low += 10;
            } else {
                low = value1[i * 2 + 1] - 'A';
                low += 10;
            }

            rtn[i] = (byte) ((high << 4) + low);
        }

        return rtn;
    }

    /**
     * 二进制转BCD码
     * @param binary 二进制
     * @return BCD码
     */
    public static int bin2bcd(int binary){
        // Puts the tens in the high nibble and the units in the low nibble, so 45 becomes 0x45.
        int ten = binary / 10;
        ten = ten << 4;
        return ten | binary % 10;
    }

    /**
     * BCD码转二进制
     * @param bcd BCD码
     * @return bcd数据转二进制数据
     */
    public static int bcd2bin(int bcd) {
        // Reverses that on the low byte: 0x45 gives 4 * 10 + 5 = 45.
        return (bcd >> 4 & 0x0f) * 10 + (bcd & 0x0f);
    }

    /**
     * Shifts the requested bit down to position 0 and masks it, so the result is 0 or 1; for
     * example, bit 2 of 0x05 gives 1.
     */
    public static byte getBitValue(byte binary, byte bits){

        binary = (byte)(binary >> bits);
        binary = (byte)(binary & 0x01);

        return binary;
    }

    public static byte getBitValue(short binary, byte bits){

        binary = (short)(binary >> bits);
        binary = (short)(binary & 0x01);

        return (byte)binary;
    }

    public static byte getBitValue(int binary, byte bits){

        binary = binary >> bits;
        binary = binary & 0x01;

        return (byte)binary;
    }

    /**
     * XORs the first len bytes into the starting value, so passing the previous result continues a
     * checksum across several buffers. A len greater than data.length throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte check(byte check, byte data[], int len){

        int i;

        for(i = 0; i < len; i ++){
            check ^= data[i];
        }
        return check;
    }

    /**
     * Fahrenheit to Celsius, so 212 gives 100; getHuaCelsius below does the reverse.
     */
    public static float getCentigrade(float huaCentigrade){

        return (float)((huaCentigrade - 32) / 1.8);
    }

    public static float getHuaCelsius(float Celsius){

        return (float)((Celsius * 1.8) + 32);
    }

    public static int getUnsignedByte(byte data){      //将data字节型数据转换为0~255 (0xFF 即BYTE)。
        return data&0xFF;

    }

    public static long getUnsignedInt(int data){     //将int数据转换为0~4294967295 (0xFFFFFFFF即DWORD)。
        return data&0xFFFFFFFFl;
    }

    public static int getUnsignedShort(short data){      //将short数据转换为0~65535 (0xFFFF 即 WORD)。
        return data&0xFFFF;
    }

    /**
     * 设置相应位的值
     * @param data 数据
     * @param bits 想要设置的第几位
     * @param binary 设置二进制为
     * @return 返回新的值
     */
    public static int setBitValue(int data, final byte bits, final byte binary){

        int data1;

        // A binary of 0 clears the bit and 1 sets it, so setBitValue(0x0F, 2, 0) gives 0x0B. Any
        // other value returns data unchanged.
        if(binary == 0){
            data1 = ~(1 << bits);
            data = data & data1;
        } else if(1 == binary){
            data1 = 1 << bits;
            data = data | data1;
        }

        return data;
    }

    /**
     * Works in int and then narrows to short, so setting bit 15 of 0 gives -32768.
     */
    public static short setBitValue(short data, final byte bits, final byte binary){

        int data1;

        if(binary == 0){
            data1 = ~(1 << bits);
            data1 = data & data1;
        } else if(1 == binary){
            data1 = 1 << bits;
            data1 = data | data1;
        } else return data;

        return (short)data1;
    }

     /**
     * 将大单位（英制）转为小单位
     * @param dataConv
     *         转换前的数据
     * @return
     *         转换后的数据
     */
    public static short MPH2KMP(short dataConv){     //mile per hour 英里每小时

        // Multiplies by 1.6093 km per mile and rounds to the nearest whole number, so 60 becomes
        // 97. KMP2MPH divides instead, so 100 becomes 62.
        return (short)Math.round(dataConv * 1.6093);
    }

    /**
     * 将小单位（公制）转为大单位
     * @param dataConv
     *        转换前的数据
     * @return
     *        转换后的数据
     */
    public static short KMP2MPH(short dataConv){       //公里每小时, km per h

        return (short)Math.round(dataConv / 1.6093);
    }

}
