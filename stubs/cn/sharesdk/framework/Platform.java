/*
 * Stand-in for ShareSDK's share platform (see cn.sharesdk.onekeyshare.OnekeyShare).
 */
package cn.sharesdk.framework;

public abstract class Platform {
    public abstract String getName();

    public static class ShareParams {
    }
}
