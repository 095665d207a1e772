/*
 * Parses interval literals such as INTERVAL '1 2:3:4.5' DAY(2) TO SECOND(6) into a 24-byte buffer,
 * and formats such a buffer back into that text. parseIntervDTString upper-cases and checks the
 * literal, and checkSign removes a sign placed before the quotes. One setter per qualifier then
 * stores the quoted fields, and setPrecForSvr derives the precisions, scales the fraction and
 * packs qualifier and precisions into the last int. The getters, getNano and getDTString read from
 * the buffer, not from the public fields, so objects built from bytes and from text format the
 * same way. convertStrToBs instead builds a fresh buffer from the public fields.
 */
package dm.sql;

import dm.jdbc.dataConvertion.Convertion;
import dm.jdbc.dbaccess.DBError;
import dm.jdbc.util.StringUtil;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * INTERVAL day-time类型对象
 */
public class DmdbIntervalDT implements Cloneable {
    /**
     * Qualifier codes kept in the buffer and in qualifier. The parser sets only codes 3 to 12, and
     * getDTString has cases only for those; for any other code it returns just the "INTERVAL "
     * prefix.
     */
    public static final byte QUA_Y = 0;
    public static final byte QUA_YM = 1;
    public static final byte QUA_MO = 2;
    public static final byte QUA_D = 3;
    public static final byte QUA_DH = 4;
    public static final byte QUA_DHM = 5;
    public static final byte QUA_DHMS = 6;
    public static final byte QUA_H = 7;
    public static final byte QUA_HM = 8;
    public static final byte QUA_HMS = 9;
    public static final byte QUA_M = 10;
    public static final byte QUA_MS = 11;
    public static final byte QUA_S = 12;

    /**
     * Layout, four bytes each: day at 0, hour at 4, minute at 8, second at 12, scaled fraction at
     * 16, and the packed qualifier and precisions at 20. getDTType reads the qualifier from byte
     * 21.
     */
    private byte[] dt = new byte[24]; // INTERVAL DT时间类型的字节码
    private byte qualifier;
    /**
     * The defaults 2 and 6 stay in force for objects built from bytes without precisions; parsing
     * always replaces both through setPrecForSvr.
     */
    private int loadPrec = 2;
    /**
     * The two flags become true only in the constructor that takes precisions; getPrec then
     * returns the given values and ignores any written in the literal.
     */
    private boolean isLoadPrecSet = false;
    private int secPrec = 6;
    private boolean isSecPrecSet = false;
    /**
     * Set by checkSign when a minus comes before the first quote. The setters apply it to the
     * leading field only, so a minus before '1 2' stores day -1 and hour 2.
     */
    private boolean m_negative = false;
    /**
     * Filled by the parse setters and setPrecForSvr, and read by convertStrToBs; the byte-array
     * constructors leave them at zero.
     */
    public int days = 0;
    public int hours = 0;
    public int minutes = 0;
    public int seconds = 0;
    public int fraction = 0;
    private String fractionText = "0"; // the fraction of a parsed literal, as "0.digits"

    private int precForSvr = 0; // 存在DT数据中，传给服务器，表示精度信息

    /**
     * Shallow copy plus a separate copy of the buffer, so later changes to one object's bytes do
     * not show in the other.
     */
    public final Object clone() {
        DmdbIntervalDT o = null;
        try {
            o = (DmdbIntervalDT) super.clone();
            if (this.dt != null)
                o.dt = dt.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return o;
    }

    /**
     * Hashes the text built by getDTString.
     */
    public int hashCode() {
        return getDTString().hashCode();
    }

    /**
     * Equal only to another DmdbIntervalDT whose buffer has the same length and identical bytes,
     * including the packed precision int; loadPrec, secPrec and the public fields are not
     * compared.
     */
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (!(o instanceof DmdbIntervalDT))
            return false;
        DmdbIntervalDT tm = (DmdbIntervalDT) o;
        byte[] bs = tm.dt;
        if (dt.length != bs.length)
            return false;
        int len = dt.length;
        for (int i = 0; i < len; i++) {
            if (dt[i] != bs[i])
                return false;
        }
        return true;
    }

    public int getPrecForSvr() {
        return precForSvr;
    }

    public DmdbIntervalDT() {

    }

    /**
     * Keeps the caller's array itself, not a copy, and reads precForSvr from offset 20. loadPrec
     * and secPrec come from the arguments, not from the bytes.
     */
    public DmdbIntervalDT(byte[] interval, int loadPre, int secPre) {
        dt = interval;
        loadPrec = loadPre;
        secPrec = secPre;
        precForSvr = Convertion.getInt(dt, 20);
    }

    /**
     * Like the constructor above, but formatting uses the default precisions 2 and 6.
     */
    public DmdbIntervalDT(byte[] interval) {
        dt = interval;
        precForSvr = Convertion.getInt(dt, 20);
    }

    /**
     * Precisions come from the literal's parentheses, or 9 and 6 when it has none.
     */
    public DmdbIntervalDT(String str) throws SQLException {
        parseIntervDTString(str);
    }

    /**
     * The flags must be set before parsing, because getPrec checks them while parseIntervDTString
     * runs.
     */
    public DmdbIntervalDT(String str, int loadPre, int secPre) throws SQLException {
        loadPrec = loadPre;
        secPrec = secPre;

        isLoadPrecSet = true;
        isSecPrecSet = true;

        parseIntervDTString(str);
    }

    /**
     * Drops the first and last characters, the quotes, and parses the rest; non-digits raise
     * NumberFormatException, not SQLException. Example: "'5'" after a minus gives days -5 in bytes
     * 0 to 3. setHour and setMinute below do the same at offsets 4 and 8.
     */
    private void setDay(String value) {
        qualifier = QUA_D;
        value = value.substring(1, value.length() - 1);
        int i = Integer.parseInt(value);
        if (m_negative)
            i *= -1;
        System.arraycopy(Convertion.IntToByteArray(i), 0, dt, 0, 4);
        days = i;
    }

    private void setHour(String value) {
        qualifier = QUA_H;
        value = value.substring(1, value.length() - 1);
        int i = Integer.parseInt(value);
        if (m_negative)
            i *= -1;
        System.arraycopy(Convertion.IntToByteArray(i), 0, dt, 4, 4);
        hours = i;
    }

    private void setMinute(String value) {
        qualifier = QUA_M;
        value = value.substring(1, value.length() - 1);
        int i = Integer.parseInt(value);
        if (m_negative)
            i *= -1;
        System.arraycopy(Convertion.IntToByteArray(i), 0, dt, 8, 4);
        minutes = i;
    }

    // 秒值、秒精度和秒的小数位值
    private void setSecond(String value) {
        qualifier = QUA_S;
        value = value.substring(1, value.length() - 1);
        // With "12.5" the whole part 12 goes to bytes 12 to 15 and fractionText becomes "0.5".
        // Without a dot fractionText keeps "0", so the fraction stored later is 0.
        String[] list = StringUtil.split(value, ".");
        int i = Integer.parseInt(list[0]);
        if (m_negative)
            i *= -1;
        // The fraction text is kept and scaled in setPrecForSvr, once the second precision is known.
        if (list.length > 1) {
            StringBuffer strNano = new StringBuffer(10);
            strNano.append("0");
            strNano.append(".");
            strNano.append(list[1]);
            fractionText = strNano.toString();
        }

        System.arraycopy(Convertion.IntToByteArray(i), 0, dt, 12, 4);

        seconds = i;
    }

    // 小时 ... 秒 和秒的小数
    private void setHourToSecond(String value) {
        qualifier = QUA_HMS;
        value = value.substring(1, value.length() - 1);
        // Parts are read as hour, minute, second and an optional fraction: '1:2:3.45' stores 1, 2
        // and 3 and sets fractionText to "0.45". Only the hour takes the sign, and fewer than
        // three parts raise ArrayIndexOutOfBoundsException.
        String[] list = StringUtil.split(value, ":.");
        int h = Integer.parseInt(list[0]);
        if (m_negative)
            h *= -1;

        int m = Integer.parseInt(list[1]);
        int s = Integer.parseInt(list[2]);
        if (list.length > 3) {
            StringBuffer strNano = new StringBuffer(10);
            strNano.append("0");
            strNano.append(".");
            strNano.append(list[3]);
            fractionText = strNano.toString();
        }

        System.arraycopy(Convertion.IntToByteArray(h), 0, dt, 4, 4);
        System.arraycopy(Convertion.IntToByteArray(m), 0, dt, 8, 4);
        System.arraycopy(Convertion.IntToByteArray(s), 0, dt, 12, 4);

        hours = h;
        minutes = m;
        seconds = s;
    }

    // 小时 ... 分钟
    private void setHourToMinute(String value) {
        qualifier = QUA_HM;
        value = value.substring(1, value.length() - 1);
        // '1:30' stores hour 1 at offset 4 and minute 30 at offset 8; the second and fraction
        // bytes are not written here.
        String[] list = StringUtil.split(value, ":");
        int h = Integer.parseInt(list[0]);
        if (m_negative)
            h *= -1;

        int m = Integer.parseInt(list[1]);
        System.arraycopy(Convertion.IntToByteArray(h), 0, dt, 4, 4);
        System.arraycopy(Convertion.IntToByteArray(m), 0, dt, 8, 4);

        hours = h;
        minutes = m;
    }

    // 分钟 ... 秒 和秒的小数
    private void setMinuteToSecond(String value) {
        qualifier = QUA_MS;
        value = value.substring(1, value.length() - 1);
        // '5:7.25' gives minute 5, second 7 and fractionText "0.25".
        String[] list = StringUtil.split(value, ":.");
        int m = Integer.parseInt(list[0]);
        if (m_negative)
            m *= -1;

        int s = Integer.parseInt(list[1]);
        if (list.length > 2) {
            StringBuffer strNano = new StringBuffer(10);
            strNano.append("0");
            strNano.append(".");
            strNano.append(list[2]);
            fractionText = strNano.toString();
        }

        System.arraycopy(Convertion.IntToByteArray(m), 0, dt, 8, 4);
        System.arraycopy(Convertion.IntToByteArray(s), 0, dt, 12, 4);

        minutes = m;
        seconds = s;
    }

    // 天 ... 小时
    private void setDayToHour(String value) {
        qualifier = QUA_DH;
        value = value.substring(1, value.length() - 1);
        // Day and hour are separated by a space inside the quotes, as in '3 12'.
        String[] list = StringUtil.split(value, " ");
        int d = Integer.parseInt(list[0]);
        if (m_negative)
            d *= -1;

        int h = Integer.parseInt(list[1]);
        System.arraycopy(Convertion.IntToByteArray(d), 0, dt, 0, 4);
        System.arraycopy(Convertion.IntToByteArray(h), 0, dt, 4, 4);

        days = d;
        hours = h;
    }

    // 参考setDayToHour
    private void setDayToMinute(String value) {
        qualifier = QUA_DHM;
        value = value.substring(1, value.length() - 1);
        // Colon and space both separate parts, so '3 12:30' reads day 3, hour 12, minute 30.
        String[] list = StringUtil.split(value, ": ");
        int d = Integer.parseInt(list[0]);
        if (m_negative)
            d *= -1;

        int h = Integer.parseInt(list[1]);
        int m = Integer.parseInt(list[2]);
        System.arraycopy(Convertion.IntToByteArray(d), 0, dt, 0, 4);
        System.arraycopy(Convertion.IntToByteArray(h), 0, dt, 4, 4);
        System.arraycopy(Convertion.IntToByteArray(m), 0, dt, 8, 4);

        days = d;
        hours = h;
        minutes = m;
    }

    // 参考setDayToHour
    private void setDayToSecond(String value) {
        qualifier = QUA_DHMS;
        value = value.substring(1, value.length() - 1);
        // '3 12:30:15.5' reads day 3, hour 12, minute 30, second 15 and fraction text "0.5".
        String[] list = StringUtil.split(value, ": .");
        int d = Integer.parseInt(list[0]);
        if (m_negative)
            d *= -1;

        int h = Integer.parseInt(list[1]);
        int m = Integer.parseInt(list[2]);
        int s = Integer.parseInt(list[3]);
        if (list.length > 4) {
            StringBuffer strNano = new StringBuffer(10);
            strNano.append("0");
            strNano.append(".");
            strNano.append(list[4]);
            fractionText = strNano.toString();
        }

        System.arraycopy(Convertion.IntToByteArray(d), 0, dt, 0, 4);
        System.arraycopy(Convertion.IntToByteArray(h), 0, dt, 4, 4);
        System.arraycopy(Convertion.IntToByteArray(m), 0, dt, 8, 4);
        System.arraycopy(Convertion.IntToByteArray(s), 0, dt, 12, 4);

        days = d;
        hours = h;
        minutes = m;
        seconds = s;
    }

    /**
     * Each getter copies four bytes from its offset and decodes them with Convertion, so results
     * follow the buffer even after clear() or changes to the public fields.
     */
    public final int getDay() {
        byte[] bs = new byte[4];
        System.arraycopy(dt, 0, bs, 0, 4);
        return Convertion.fourByteToInt(bs);
    }

    public final int getHour() {
        byte[] bs = new byte[4];
        System.arraycopy(dt, 4, bs, 0, 4);
        return Convertion.fourByteToInt(bs);
    }

    public final int getMinute() {
        byte[] bs = new byte[4];
        System.arraycopy(dt, 8, bs, 0, 4);
        return Convertion.fourByteToInt(bs);
    }

    public final int getSecond() {
        byte[] bs = new byte[4];
        System.arraycopy(dt, 12, bs, 0, 4);
        return Convertion.fourByteToInt(bs);
    }

    /**
     * Formats the fraction as exactly secPrec digits with left zero padding, keeping any minus
     * sign in front. With secPrec 6 and a stored 5000, "000000" plus "5000" has its first 4
     * characters removed, giving "005000". If the stored value has more digits than secPrec, only
     * its first secPrec digits are kept. With secPrec 0 there are no digits, and it is "0".
     */
    public final String getNano() {
        if (secPrec == 0)
            return "0";
        boolean neg = false;
        byte[] bs = new byte[4];
        System.arraycopy(dt, 16, bs, 0, 4);
        int tmp = Convertion.fourByteToInt(bs);

        String nano = String.valueOf(tmp);

        if (nano.startsWith("-")) {
            nano = nano.substring(1, nano.length());
            neg = true;
        }

        String base = "";
        for (int i = 0; i < secPrec; i++) {
            base += "0";
        }
        if (nano.length() > secPrec) {
            nano = nano.substring(0, secPrec);
        }
        String ret = base + nano;

        if (neg) {
            return "-" + ret.substring(nano.length(), ret.length());
        } else {
            return ret.substring(nano.length(), ret.length());
        }

    }

    /**
     * Also overwrites the cached qualifier field with the code found at byte 21.
     */
    public final byte getDTType() {
        qualifier = dt[21];
        return qualifier;
    }

    public final int getSecPrec() {
        return secPrec;
    }

    public final int getLoadPrec() {
        return loadPrec;
    }

    public final byte[] getByteArrayValue() {
        return dt;
    }

    /**
     * Integer.MIN_VALUE stays negative, because its negation overflows back to itself.
     */
    public final int abs(int i) {

        if (i < 0)
            i = -i;
        return i;
    }

    /**
     * Puts absolute field values inside the quotes, with one minus before the opening quote when
     * any field, or the fraction for kinds with seconds, is negative. Example: day -1, hour 2,
     * minute 3, second 4, stored fraction 500, loadPrec 2 and secPrec 6 give INTERVAL -'1
     * 2:3:4.000500' DAY(2) TO SECOND(6).
     */
    public final String getDTString() {
        String interval = "INTERVAL ";

        qualifier = getDTType();
        // 根据qualifier的值返回间隔对象
        switch (qualifier) {
        case QUA_D:
            int d = getDay();
            String dStr = String.valueOf(abs(d));
            if (d < 0)
                interval += "-";
            interval += "'" + dStr + "' DAY(" + loadPrec + ")";
            break;
        case QUA_DH:
            d = getDay();
            int h = getHour();
            dStr = String.valueOf(abs(d));
            String hStr = String.valueOf(abs(h));
            if (d < 0 || h < 0)
                interval += "-";
            interval += "'" + dStr + " " + hStr + "' DAY(" + loadPrec + ") TO HOUR";
            break;
        case QUA_DHM:
            d = getDay();
            h = getHour();
            int m = getMinute();
            dStr = String.valueOf(abs(d));
            hStr = String.valueOf(abs(h));
            String mStr = String.valueOf(abs(m));
            if (d < 0 || h < 0 || m < 0)
                interval += "-";
            interval += "'" + dStr + " " + hStr + ":" + mStr + "' DAY(" + loadPrec + ") TO MINUTE";
            break;
        case QUA_DHMS:
            d = getDay();
            h = getHour();
            m = getMinute();
            int s = getSecond();
            String nStr = getNano();
            // Parsing getNano's text to n is how a negative fraction is detected; its minus is
            // then cut from nStr because it already sits before the quote. With secPrec 0 getNano
            // gives "0", so the text ends in ".0".
            int n = Integer.parseInt(nStr);
            dStr = String.valueOf(abs(d));
            hStr = String.valueOf(abs(h));
            mStr = String.valueOf(abs(m));
            String sStr = String.valueOf(abs(s));
            if (d < 0 || h < 0 || m < 0 || s < 0 || n < 0) {
                interval += "-";
                if (n < 0)
                    nStr = nStr.substring(1);
            }
            interval += "'" + dStr + " " + hStr + ":" + mStr + ":" + sStr + "." + nStr + "' DAY("
                    + loadPrec + ") TO SECOND(" + secPrec + ")";
            break;
        case QUA_H:
            h = getHour();
            hStr = String.valueOf(abs(h));
            if (h < 0)
                interval += "-";
            interval += "'" + hStr + "' HOUR(" + loadPrec + ")";
            break;
        case QUA_HM:
            h = getHour();
            m = getMinute();
            hStr = String.valueOf(abs(h));
            mStr = String.valueOf(abs(m));
            if (h < 0 || m < 0)
                interval += "-";
            interval += "'" + hStr + ":" + mStr + "' HOUR(" + loadPrec + ") TO MINUTE";
            break;
        case QUA_HMS:
            h = getHour();
            m = getMinute();
            s = getSecond();
            nStr = getNano();
            n = Integer.parseInt(nStr);
            hStr = String.valueOf(abs(h));
            mStr = String.valueOf(abs(m));
            sStr = String.valueOf(abs(s));
            if (h < 0 || m < 0 || s < 0 || n < 0) {
                interval += "-";
                if (n < 0)
                    nStr = nStr.substring(1);
            }
            interval += "'" + hStr + ":" + mStr + ":" + sStr + "." + nStr + "' HOUR(" + loadPrec
                    + ") TO SECOND(" + secPrec + ")";
            break;
        case QUA_M:
            mStr = String.valueOf(getMinute());
            interval += "'" + mStr + "' MINUTE(" + loadPrec + ")";
            break;
        case QUA_MS:
            m = getMinute();
            s = getSecond();
            nStr = getNano();
            n = Integer.parseInt(nStr);
            mStr = String.valueOf(abs(m));
            sStr = String.valueOf(abs(s));
            if (m < 0 || s < 0 || n < 0) {
                interval += "-";
                if (n < 0)
                    nStr = nStr.substring(1);
            }
            interval += "'" + mStr + ":" + sStr + "." + nStr + "' MINUTE(" + loadPrec + ") TO SECOND("
                    + secPrec + ")";
            break;
        case QUA_S:
            s = getSecond();
            nStr = getNano();
            n = Integer.parseInt(nStr);
            sStr = String.valueOf(abs(s));
            if (s < 0 || n < 0) {
                interval += "-";
                if (n < 0)
                    nStr = nStr.substring(1);
            }
            // The lone SECOND form puts both precisions in one pair of parentheses, the same form
            // parseIntervDTString splits at the comma.
            interval += "'" + sStr + "." + nStr + "' SECOND(" + loadPrec + "," + secPrec + ")";
            break;
        }
        return interval;
    }

    public final String toString() {
        return getDTString();
    }

    /**
     * Builds a new buffer from the public fields, not from dt, and writes prec as the int at
     * offset 20. dt and qualifier are left unchanged.
     */
    public byte[] convertStrToBs(int prec) {
        byte[] bs = new byte[24];
        System.arraycopy(Convertion.IntToByteArray(days), 0, bs, 0, 4);
        System.arraycopy(Convertion.IntToByteArray(hours), 0, bs, 4, 4);
        System.arraycopy(Convertion.IntToByteArray(minutes), 0, bs, 8, 4);
        System.arraycopy(Convertion.IntToByteArray(seconds), 0, bs, 12, 4);
        System.arraycopy(Convertion.IntToByteArray(fraction), 0, bs, 16, 4);
        System.arraycopy(Convertion.IntToByteArray(prec), 0, bs, 20, 4);

        return bs;
    }

    /**
     * Resets only the public fields; dt, qualifier and the precisions keep their values, so the
     * getters and getDTString are unaffected.
     */
    public void clear() {
        days = 0;
        hours = 0;
        minutes = 0;
        seconds = 0;
        fraction = 0;
    }

    // 返回精度信息
    private int getPrec(String str, boolean isLeadPrec) throws SQLException {
        if (isLeadPrec) {
            if (isLoadPrecSet) {
                return loadPrec;
            }
        } else {
            if (isSecPrecSet) {
                return secPrec;
            }
        }

        int leftBtId = -1;
        int rightBtId = -1;
        int prec = 0;

        leftBtId = str.indexOf("(");
        // Only the first "(" and first ")" count, so any later parenthesised text in the same
        // substring is ignored.
        rightBtId = str.indexOf(")");

        if (rightBtId == -1 && leftBtId == -1) {
            prec = isLeadPrec ? 9 : 6;
        } else if ((rightBtId != -1) && (leftBtId != -1) && (rightBtId > leftBtId + 1)) {
            String strPrec = str.substring(leftBtId + 1, rightBtId).trim();
            prec = Integer.parseInt(strPrec);
        } else {
            DBError.throwSQLException(6005);
        }

        return prec;
    }

    /**
     * Must run after a setter, because it uses the qualifier and fractionText that the setter
     * left.
     */
    private void setPrecForSvr(String leadPrec, String secPrec) throws SQLException {
        loadPrec = getPrec(leadPrec, true);
        this.secPrec = getPrec(secPrec, false);
        // The fraction is scaled exactly by secPrec and truncated rather than rounded. With
        // secPrec 6, "12.5" stores 500000; with secPrec 3, ".1239" stores 123.
        fraction = new BigDecimal(fractionText).movePointRight(this.secPrec).intValue(); // 将小数转换为整数，根据秒精度截取有效位小数
        Convertion.setInt(dt, 16, fraction);

        // qualifier占4位；loadPrec占4位；secPrec占4位
        precForSvr = (qualifier << 8) + (loadPrec << 4) + this.secPrec;
        Convertion.setInt(dt, 20, precForSvr);
    }

    /**
     * Needs two quote characters at different positions, or error 6005. A minus or plus counts
     * only if it comes before the first quote; once found, every such character in the string
     * becomes a space. Having both signs is error 6005.
     */
    private String checkSign(String str) throws SQLException {
        int qindex = str.indexOf("'");
        int qlindex = str.lastIndexOf("'");
        if (qindex == qlindex || qindex == -1) {
            DBError.throwSQLException(6005);
        }

        //设置负号
        int signIndex = str.lastIndexOf("-",qindex);
        if (signIndex != -1){
            this.m_negative = true;
            str = str.replace('-', ' ');
        }

        //设置正号
        int signIndex2 = str.lastIndexOf("+",qindex);
        if ((signIndex != -1 && signIndex2 != -1)){
            DBError.throwSQLException(6005);
        }
        if((signIndex2 != -1)){
            m_negative = false;
            str = str.replace('+', ' ');
        }
        
        return str;
    }

    private void parseIntervDTString(String str) throws SQLException {
        if (str == null) {
            DBError.throwSQLException(6005);
        }

        // Upper-casing lets the keyword searches below match any case. The split only checks for
        // at least three tokens with INTERVAL first.
        str = str.toUpperCase().trim();
        String[] subStr = str.split(" ");
        if (subStr.length < 3 || !subStr[0].equalsIgnoreCase("INTERVAL")) {
            DBError.throwSQLException(6005);
        }
        
        //判断是否有负号
        str = checkSign(str);


        String strLeadPrec = "";
        String strSecPrec = "";

        int leadPrecIndex = 0;
        int secPrecIndex = 0;
        int toIndex = 0;
        // The value runs from this first space to the unit keyword, so for INTERVAL '5' DAY it is
        // "'5'" once trimmed.
        int valueIndex = str.indexOf(" "); //INTERVAL之后的值的起始索引

        String strvalue = null;

        // Keywords are tried in the order DAY, HOUR, MINUTE, SECOND, and the first one found picks
        // the leading field. So DAY TO HOUR is handled here even though HOUR also appears in it.
        if ((leadPrecIndex = str.indexOf("DAY")) != -1) {
            toIndex = str.indexOf("TO", leadPrecIndex);

            strvalue = str.substring(valueIndex, leadPrecIndex).trim();
            if (toIndex == -1) {
                strLeadPrec = str.substring(leadPrecIndex).trim();

                setDay(strvalue);
            } else {
                strLeadPrec = str.substring(leadPrecIndex, toIndex).trim();

                // After TO, the end unit is the first of HOUR, MINUTE, SECOND found, and only
                // SECOND brings its own precision text.
                if (str.indexOf("HOUR", toIndex) != -1)
                {
                    setDayToHour(strvalue);
                } else if (str.indexOf("MINUTE", toIndex) != -1) {
                    setDayToMinute(strvalue);
                } else if ((secPrecIndex = str.indexOf("SECOND", toIndex)) != -1) {
                    strSecPrec = str.substring(secPrecIndex);
                    setDayToSecond(strvalue);
                } else {
                    DBError.throwSQLException(6005);
                }
            }

            // Runs after the setter, so qualifier and fractionText are final. For kinds without
            // seconds strSecPrec is empty, so the seconds precision is 6 unless the constructor
            // set it.
            setPrecForSvr(strLeadPrec, strSecPrec);
            return;
        }

        if ((leadPrecIndex = str.indexOf("HOUR")) != -1) {
            toIndex = str.indexOf("TO", leadPrecIndex);
            strvalue = str.substring(valueIndex, leadPrecIndex).trim();
            if (toIndex == -1) {
                strLeadPrec = str.substring(leadPrecIndex);

                setHour(strvalue);
            } else {
                strLeadPrec = str.substring(leadPrecIndex, toIndex);

                if (str.indexOf("MINUTE", toIndex) != -1) {
                    setHourToMinute(strvalue);
                } else if ((secPrecIndex = str.indexOf("SECOND", toIndex)) != -1) {
                    strSecPrec = str.substring(secPrecIndex);

                    setHourToSecond(strvalue);
                } else {
                    DBError.throwSQLException(6005);
                }
            }

            setPrecForSvr(strLeadPrec, strSecPrec);
            return;
        }

        if ((leadPrecIndex = str.indexOf("MINUTE")) != -1) {
            toIndex = str.indexOf("TO", leadPrecIndex);
            strvalue = str.substring(valueIndex, leadPrecIndex).trim();
            if (toIndex == -1) {
                strLeadPrec = str.substring(leadPrecIndex);

                setMinute(strvalue);
            } else {
                strLeadPrec = str.substring(leadPrecIndex, toIndex);

                if ((secPrecIndex = str.indexOf("SECOND", toIndex)) != -1) {
                    strSecPrec = str.substring(secPrecIndex);

                    setMinuteToSecond(strvalue);
                } else {
                    DBError.throwSQLException(6005);
                }
            }

            setPrecForSvr(strLeadPrec, strSecPrec);
            return;
        }

        // A lone SECOND may carry both precisions, as in SECOND(2,3). The text is split at the
        // comma into "SECOND(2)" and "(3)", so getPrec reads 2 and 3; without a comma the seconds
        // precision falls back to 6.
        if ((leadPrecIndex = str.indexOf("SECOND")) != -1) {
            strvalue = str.substring(valueIndex, leadPrecIndex).trim();

            setSecond(strvalue);
            strvalue = str.substring(leadPrecIndex).trim();

            int commaIndex = strvalue.indexOf(",");
            if (commaIndex == -1) {
                strLeadPrec = strvalue;
            } else {
                strLeadPrec = strvalue.substring(0, commaIndex).trim() + ")"; // 去掉尾部空格
                strSecPrec = "(" + strvalue.substring(commaIndex + 1).trim();
            }

            setPrecForSvr(strLeadPrec, strSecPrec);
            return;
        }

        // Reached when none of the four unit keywords appears.
        DBError.throwSQLException(6005);
    }
}
