package dm.sql;

import dm.jdbc.dataConvertion.Convertion;
import dm.jdbc.dbaccess.DBError;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * INTERVAL year-month类型对象
 */
public class DmdbIntervalYM {
    /**
     * INTERVAL, a sign, the quoted value ('y-m', 'y' or 'm', which may carry the sign instead),
     * then YEAR or MONTH with an optional precision, and TO MONTH after a YEAR that has 'y-m'.
     */
    private static final Pattern LITERAL = Pattern.compile(
            "INTERVAL\\s*([+-]?)\\s*'\\s*([+-]?)(\\d+)(?:-(\\d+))?\\s*'\\s*(YEAR|MONTH)(?:\\s*\\(\\s*\\d+\\s*\\))?(\\s+TO\\s+MONTH)?");

    private byte qualifier;
    private int loadPrec;
    private int years = 0;
    private int months = 0;
    private int precForSvr = 0; // (qualifier << 8) + (loadPrec << 4)

    /**
     * The leading precision given here overrides the one written in the literal. The sign applies
     * to both fields.
     */
    public DmdbIntervalYM(String str, int loadPre) throws SQLException {
        loadPrec = loadPre;
        // Null is matched as empty text and so refused. The text is upper-cased and trimmed, so
        // "interval '1-2' year to month" is accepted.
        Matcher m = LITERAL.matcher(str == null ? "" : str.toUpperCase().trim());
        // Also refused with 6005: a sign both before and inside the quotes, 'y-m' without TO
        // MONTH, TO MONTH without 'y-m', and MONTH TO MONTH.
        if (!m.matches() || (m.group(1).length() > 0 && m.group(2).length() > 0)
                || (m.group(4) == null) != (m.group(6) == null) || (m.group(6) != null && m.group(5).equals("MONTH"))) {
            DBError.throwSQLException(6005);
        }
        // At most one sign group is non-empty here, so the joined text is "-" exactly when the
        // value is negative.
        int sign = (m.group(1) + m.group(2)).equals("-") ? -1 : 1;
        // More digits than an int holds throws NumberFormatException, not SQLException.
        int first = sign * Integer.parseInt(m.group(3));
        if (m.group(6) != null) {
            qualifier = DmdbIntervalDT.QUA_YM;
            years = first;
            months = sign * Integer.parseInt(m.group(4));
        } else if (m.group(5).equals("YEAR")) {
            qualifier = DmdbIntervalDT.QUA_Y;
            years = first;
        } else {
            qualifier = DmdbIntervalDT.QUA_MO;
            months = first;
        }
        // loadPrec must be 0 to 15 to stay in bits 4 to 7, where Convertion.bytesToInterYM reads
        // it.
        precForSvr = (qualifier << 8) + (loadPrec << 4);
    }

    /**
     * Reads years, months and the packed precision, 4 bytes each, as Convertion.InterYMToByteArray
     * writes them.
     */
    public DmdbIntervalYM(byte[] interval, int loadPre) {
        years = Convertion.getInt(interval, 0);
        months = Convertion.getInt(interval, 4);
        precForSvr = Convertion.getInt(interval, 8);
        // The qualifier is taken from bits 8 and up; the leading precision comes from loadPre, not
        // from the bytes.
        qualifier = (byte) (precForSvr >> 8);
        loadPrec = loadPre;
    }

    public int getYear() {
        return years;
    }

    public int getMonth() {
        return months;
    }

    public int getPrecForSvr() {
        return precForSvr;
    }

    /**
     * The literal, with the sign before the quote as DmdbIntervalDT prints it.
     */
    public final String toString() {
        // Only magnitudes are printed: years -1 and months -2 with TO MONTH print INTERVAL -'1-2'
        // YEAR(p) TO MONTH.
        String value = Math.abs(years) + "-" + Math.abs(months);
        if (qualifier == DmdbIntervalDT.QUA_Y)
            value = String.valueOf(Math.abs(years));
        else if (qualifier == DmdbIntervalDT.QUA_MO)
            value = String.valueOf(Math.abs(months));
        return "INTERVAL " + (years < 0 || months < 0 ? "-" : "") + "'" + value + "' "
                + (qualifier == DmdbIntervalDT.QUA_MO ? "MONTH(" : "YEAR(") + loadPrec + ")"
                + (qualifier == DmdbIntervalDT.QUA_YM ? " TO MONTH" : "");
    }
}
