/*
 * Maps the lpdid XML root with Simple XML: the element's text content fills value, which getValue
 * returns.
 */
package ru.welsavia.admodule.parse;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * The ad server's answer to getid: {@code <lpdid>value</lpdid>}.
 */
@Root(name = "lpdid")
public class Lpdid {

    @Text
    String value;

    public String getValue() {
        return value;
    }
}
