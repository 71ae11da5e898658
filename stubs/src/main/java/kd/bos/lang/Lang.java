// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.lang;

/** The languages; name() is the locale key of a multilingual text. */
public enum Lang {
    zh_CN
}
