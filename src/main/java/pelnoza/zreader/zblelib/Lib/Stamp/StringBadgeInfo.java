/*
 * Holds a badge code string, possibly null, that only the constructor sets; only classes in the
 * same package can construct it.
 */
package pelnoza.zreader.zblelib.Lib.Stamp;

public class StringBadgeInfo implements BadgeInfo {
    private String 		code = null;

    StringBadgeInfo(String code) {
        this.code = code;
    }

    public String GetCode() {
        return code;
    }
}
