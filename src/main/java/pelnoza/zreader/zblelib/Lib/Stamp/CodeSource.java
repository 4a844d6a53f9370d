/*
 * Gives each code source the single digit toString returns, which SetCustomCode places first in a
 * custom code.
 */
package pelnoza.zreader.zblelib.Lib.Stamp;

public enum CodeSource {
    IdAndroid("0"),
    IdEntro("5"),
    IdZucchetti("8"),
    IdCustom("9");

    private final String value;

    private CodeSource(String value) {
        this.value = value;
    }

    @Override
    public String toString(){
        return value;
    }

}
