/*
 * Gives each vendor the four-digit string toString returns; IdZucchetti returns an empty string,
 * making custom codes four characters shorter.
 */
package pelnoza.zreader.zblelib.Lib.Stamp;

public enum CodeVendor {

    IdBorsetti("0001"),
    IdEniGL("0002"),
    IdOltreMare("0003"),
    IdZucchetti("");

    private final String value;

    private CodeVendor(String value) {
        this.value = value;
    }

    @Override
    public String toString(){
        return value;
    }

}
