/*
 * Declares a final class with one static method that takes nothing and does nothing.
 */
package site.melvitro.core;

public final class u5c0fu5077u4f60u6765u5566 {
    public static void 小偷你来啦() {}
}
